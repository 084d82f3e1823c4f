/*
 * Looks up face data for a timeline built from clips laid end to end, loading each clip's face
 * template lazily from a file next to its video. getFaceSet(List, long) first searches
 * _WrapperList for a wrapper whose time range holds the requested time. On a miss,
 * loadFacialTemplate finds the covering clip, reads its template and caches a wrapper for that
 * clip's range, and the face set is then taken from the template through FaceToolSets. Cached
 * ranges are not rebuilt when a different clip list is passed; only loadFacialTemplate(List)
 * clears them.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;

import com.duanqu.qupai.project.Clip;

import java.util.ArrayList;
import java.util.List;

public class FacesAnalysis_impl implements FacialAnalysis {
  public static final String TAG = "FacesAnalysis_impl";

  private List<FacesWrapper> _WrapperList;

  private FaceToolSets _Tools;

  public FacesAnalysis_impl(){
    _Tools  = new FaceToolSets();
    _WrapperList = new ArrayList<>();
  }

  private FacesWrapper findTemplateWrapper(long nano){
    if (_WrapperList.size() == 0){
      return null;
    }
    for (FacesWrapper mWrapper : _WrapperList){
      // Ranges are half-open, so a time equal to finishTimeNano belongs to the next clip's
      // wrapper; the first match in insertion order wins.
      if (nano >= mWrapper.startTimeNano && nano < mWrapper.finishTimeNano){
        return mWrapper;
      }
    }
    return null;
  }


  private FacesWrapper findTemplateWrapper(String file){
    if (_WrapperList.size() == 0){
      return null;
    }
    for (FacesWrapper mWrapper : _WrapperList){
      // Matches by exact video file name; file must be non-null because equals is called on it.
      if (file.equals(mWrapper.videoFile)){
        return mWrapper;
      }
    }
    return null;
  }


  /**
   * Picks the clip whose range, with clips laid end to end from a running offset, contains the
   * given time.
   */
  private FaceTemplate loadFacialTemplate(long startTimeNano,List<Clip> list){
    FaceTemplate mTemplate = null;
    Clip mClip = null;
    long start = 0;
    for (Clip mSrcClip : list){
      // Example: with durations of 2 s and 3 s, a time of 2.5 s fails 2.5 < 0+2 and moves start to
      // 2. It then passes 2.5 < 2+3, so the second clip is chosen and its template is read from
      // its video path plus ".faceA".
      if (startTimeNano < start + mSrcClip.getDurationNano()){
          mTemplate = readFacialTemplate(mSrcClip.videoFile + ".faceA");
          mClip = mSrcClip;
          break;
      }
      start += mSrcClip.getDurationNano();
    }
    if (mClip == null){
      return null;
    }

    // Returns null when no clip matches or the list is empty. The wrapper spans the clip's range
    // on the timeline, and it is added even when the template is null.
    FacesWrapper mWrapper = new FacesWrapper(mClip.videoFile,start,start + mClip.getDurationNano(),new Matrix());
    mWrapper.faceTemplate = mTemplate;
    _WrapperList.add(mWrapper);
    return mTemplate;
  }


  private void loadFacialTemplate(List<Clip> list){
    long start = 0;
    // Discards every cached wrapper and rebuilds one per clip with consecutive ranges; no template
    // is read or assigned here.
    _WrapperList.clear();

    for (Clip mClip : list){
      FacesWrapper mWrapper = new FacesWrapper(mClip.videoFile,start,start + mClip.getDurationNano(),new Matrix());
      _WrapperList.add(mWrapper);
      start += mClip.getDurationNano();
    }

  }

  private FaceTemplate readFacialTemplate(String path){
    return _Tools.readFaceTemplate(path);
  }



  @Override
  public boolean finish() {
    return false;
  }

  @Override
  public FaceSet getFaceSet(long time) {
    return null;
  }

  public FaceSet getFaceSet(List<Clip> list, long time) {
    FacesWrapper mTemplateWrapper = findTemplateWrapper(time);
    FaceSet mFaceSet = null;
    if (mTemplateWrapper == null){
      // A time past the end of all clips finds no clip, so nothing is cached and null is returned
      // on every such call.
      FaceTemplate mTemplate = loadFacialTemplate(time,list);
      if (mTemplate != null)
        mFaceSet = _Tools.findFaceSet(mTemplate,time);
    }
    else {
      // A cached wrapper whose template failed to load yields null without reading the file again.
      if (mTemplateWrapper.faceTemplate != null)
        mFaceSet = _Tools.findFaceSet(mTemplateWrapper.faceTemplate,time);
    }

    return mFaceSet;
  }

  @Override
  public boolean haveFace(long time, int beginIndex, int endIndex) {
    return false;
  }

  @Override
  public Face getFace(long time, int index) {
    return null;
  }


}
