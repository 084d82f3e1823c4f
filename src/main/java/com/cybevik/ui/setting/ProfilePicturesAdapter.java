/*
 * Feeds a ListView from an in-memory list of pictures. addPictures and addPictureList append to
 * the list and clear empties it, and each one calls notifyDataSetChanged so the list redraws.
 * getView then loads each picture's image at screen width through ImageUtils2's sized url, and
 * shows a like count only when it is above zero. The other fields are only stored by the
 * constructor and setters; nothing in the shown methods reads them.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.ContactBase;
import com.cybevik.ui.base.image.SmartImageView;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one profile, one row each under the profile header (ProfileUI's PicturesListView,
 * ProfileFragmentUI's SetPicturesListView).
 */
public class ProfilePicturesAdapter extends BaseAdapter {
	private Context context;
	private ListView listView;
	private ContactBase contact;
	private String showId;
	private boolean hasHeader;
	private boolean editable;
	/**
	 * Row order is insertion order, and the position the ListView passes in indexes straight into
	 * this list.
	 */
	private List<ContactBase.Picture> pictures = new ArrayList<ContactBase.Picture>();

	public ProfilePicturesAdapter(ListView listView, Context context, ContactBase contact) {
		this.listView = listView;
		this.context = context;
		this.contact = contact;
	}

	public void setContact(ContactBase contact) {
		this.contact = contact;
	}

	public void setShowId(String showId) {
		this.showId = showId;
	}

	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void clear() {
		pictures.clear();
		notifyDataSetChanged();
	}

	public void addPictures(ContactBase.Picture[] more) {
		for (ContactBase.Picture picture : more) {
			pictures.add(picture);
		}
		notifyDataSetChanged();
	}

	public void addPictureList(List<ContactBase.Picture> more) {
		pictures.addAll(more);
		notifyDataSetChanged();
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
		// The picture's own id becomes the row id, so the id stays with the picture wherever its
		// row sits.
		return pictures.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so every field below must be set each time, or an old
		// picture's values would show through.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.pictures_gridview_item, parent, false);
		}
		ContactBase.Picture picture = pictures.get(position);
		SmartImageView image = (SmartImageView) convertView.findViewById(R.id.image);
		// The image is fetched at the full screen width: on a 1080-pixel screen the url gets
		// "!1080" appended, unless it is empty or already names a size.
		image.setImageUrl(ImageUtils2.getSizedImageUrl(picture.url, ScreenUtils.getScreenWidth(context)),
				R.drawable.chat_pic_loading);
		TextView like = (TextView) convertView.findViewById(R.id.like);
		// With zero likes the label is GONE rather than INVISIBLE, so the row takes no space for
		// it.
		like.setVisibility(picture.likeCount > 0 ? View.VISIBLE : View.GONE);
		like.setText(picture.likeCount + context.getString(R.string.like_count));
		return convertView;
	}
}
