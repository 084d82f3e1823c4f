/*
 * Abstract base for asset downloads, with every operation given a do-nothing default so subclasses
 * override only what they need. It defines the download status codes and the listener interfaces
 * used to report category, item and resource downloads. Progress listeners are keyed by an int,
 * and resource and decompress listeners by a long resource key.
 */
package com.duanqu.qupai.asset;

import android.content.Context;
import android.view.View;

import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;

import java.util.List;
import java.util.Set;

public abstract class DownloadManager {

    /**
     * Status codes, with not-downloaded 0, completed 1, running 2 and uncompleted 3; the numbers
     * are not in workflow order.
     */
    public static final int DOWNLOAD_COMPLETED = 1;

    public static final int DOWNLOAD_UNCOMPLETED = 3;

    public static final int DOWNLOAD_RUNNING = 2;

    public static final int DOWNLOAD_NOT = 0;

    /**
     * The base versions of register and unregister store nothing, so listeners get no callbacks
     * unless a subclass keeps them.
     */
    public void registProgressListener(int key, ProgressListener listener) {
    }

    public void unRegistProgressListener(int key) {
    }
    
    public void unRegistResourceDecompressListener(long key){
    	
    }
    
    public void registResourceDecompressListener(long key, ResourceDecompressListener listener) {
    	
    }

    public void unRegistItemCompletedListener(int key) {
    }

    public void registItemCompletedListener(int key, OnItemDownloadCompleted listener) {
    }

    /**
     * Defaults report that nothing is downloading, while isStopped below reports true.
     */
    public boolean isCategoryDownloading(int categoryId) {
        return false;
    }
    
    public Set<Integer> getDownloadCategoryIds(){
    	// The base returns null rather than an empty set, so callers must check for null.
    	return null;
    }


    /**
     * The base does nothing, so no listener is ever notified unless a subclass overrides this.
     */
    public void downloadPasterCategory(List<ResourceItem> items, DIYOverlaySpecies species, Context context, String prefix) {

    }

    public void downloadResourcesItem(Context context, ResourceItem item, View view, String prefixPath, ResourceDownloadListener listener,ProgressListener downloadProgressListener,ResourceDecompressListener decompressListener) {

    }
    
    public boolean isStopped(){
    	return true;
    }
    
    public void registResourceDownloadProgressListener(long key,ProgressListener lis){
    	
    }
    
    public void unRegistResourceDownloadProgressListener(long key){
    	
    }
    
    public boolean isResourceDownloading(long resourceId){
    	return false;
    }
    
    public void setResourcesListener(ResourceDownloadListener listener) {

    }
    
    public void setListener(DownloadCategoryListener l) {

    }



    public interface DownloadListener {
        void onDownloadCompleted(DIYOverlaySpecies diyOverlaySpecies, boolean isCanceled);

        void onDownloadFailed(DIYOverlaySpecies diyOverlaySpecies);
    }

    public interface OnItemDownloadCompleted {
        /**
         * percent reports progress across the category, and isCanceled marks a stopped download.
         */
        void onItemDownloadCompleted(ResourceItem item, int percent, boolean isCanceled);
    }

    public interface DownloadCategoryListener {
        void onDownloadCompleted(DIYOverlaySpecies diyOverlaySpecies, boolean isCanceled);

        void onDownloadFailed(DIYOverlaySpecies diyOverlaySpecies);

        void onDownloadStart(DIYOverlaySpecies diyOverlaySpecies);
    }

    public interface ResourceDownloadListener {
        void onDownloadStart(ResourceItem item);
        void onDownloadCompleted(ResourceItem item);
        void onDownloadFailed(ResourceItem item);
    }
 

    public interface ProgressListener {
        /**
         * progress is measured against max, for example 50 of 200 bytes.
         */
        public void onProgressUpdate(int progress, int max);
    }
    
    public interface ResourceDecompressListener {
    	public void onResourceDecompressFailed(long resourceId);
        public void onResourceDecompressStart(long resourceId);
        public void onResourceDecompressCompleted(long resourceId);
    }
}
