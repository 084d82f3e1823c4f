/*
 * Backs a grid of ContactBase.Picture items. Each cell is inflated once with a holder, its image
 * is loaded through ImageUtils2's loader, and its like count is shown only when positive.
 * addPicture puts a picture first, addPictures appends, and removeAt deletes one; each of these
 * calls notifyDataSetChanged.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.ScreenUtils;
import com.cybevik.model.ContactBase;
import com.cybevik.ui.base.image.SmartImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class PicturesGridViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	public List<ContactBase.Picture> pictures;
	private DisplayImageOptions displayOptions;

	public PicturesGridViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		pictures = new ArrayList<ContactBase.Picture>();
		this.context = context;
	}

	/**
	 * Replaces the list without notifying the grid.
	 */
	public void clear() {
		pictures = new ArrayList<ContactBase.Picture>();
	}

	/**
	 * An index outside the list throws IndexOutOfBoundsException before any notification.
	 */
	public void removeAt(int p){
		pictures.remove(p);
		this.notifyDataSetChanged();
	}
	
	/**
	 * New pictures go to the front so the newest shows first; on an empty list the plain add gives
	 * the same result.
	 */
	public void addPicture(ContactBase.Picture picture) {
		if(pictures.size() > 0)
		{
			pictures.add(0,picture);
		}else
		{
		 pictures.add(picture);
		}
		notifyDataSetChanged();
	}
	/**
	 * Appends "!400" to the picture URL, asks getSizedImageUrl for size 200, and loads the result
	 * into the holder's image view with the shared options.
	 */
	public void loadPicture(ViewHolder holder, RelativeLayout parent,
			ContactBase.Picture model) {
		int width = ScreenUtils.getScreenWidth(context) / 2 - 20;
		int layoutChildsCount = parent.getChildCount();
		String url = model.url;
		Log.d("PicturesGridViewAdapter", ",Images count: " + model
				+ ", layout child count:" + layoutChildsCount);
		ImageUtils2.initImageLoader(context).displayImage(
				ImageUtils2.getSizedImageUrl(url + "!400", 200),
				holder.image, getDisplayOptions());
		Log.d("PicturesGridViewAdapter", "display  a large image with url"
				+ url);
	}

	public void addPictures(ContactBase.Picture[] pictures) {
		for (ContactBase.Picture picture : pictures) {
			this.pictures.add(picture);
		}
		notifyDataSetChanged();
	}

	/**
	 * Built once on first use. Loading, an empty URI and a failure all show the same placeholder,
	 * and images are cached in memory and on disk with no fade.
	 */
	public DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.chat_pic_loading)
					.showImageForEmptyUri(R.drawable.chat_pic_loading)
					.showImageOnFail(R.drawable.chat_pic_loading)
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}
		return displayOptions;
	}

	class ViewHolder {
		SmartImageView image;
		RelativeLayout imageLayout;
		TextView likeCount;
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactBase.Picture picture = pictures.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.pictures_gridview_item, null);
			holder = new ViewHolder();
			holder.image = (SmartImageView) convertView.findViewById(R.id.image);
			holder.imageLayout = (RelativeLayout) convertView
					.findViewById(R.id.image_layout);
			holder.likeCount = (TextView) convertView.findViewById(R.id.like);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null picture or URL skips the load.
		if (picture != null && picture.url != null) {
			loadPicture(holder, holder.imageLayout, picture);
		}
		// A count of 3 shows "3" followed by the like_count string, while zero or less hides the
		// label with GONE so it takes no space.
		if (picture != null && picture.likeCount > 0) {
			holder.likeCount.setVisibility(View.VISIBLE);

			holder.likeCount.setText(picture.likeCount
					+ context.getResources().getString(R.string.like_count));
		} else {
			holder.likeCount.setVisibility(View.GONE);
		}
		return convertView;
	}
}
