/*
 * Adapts a list of strings to list rows, each inflated from the search_user_item layout with the
 * default avatar image and the string as its text. setItems swaps the list and clear empties it;
 * both notify the view so it redraws.
 */
package com.cybevik.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevik.R;

import java.util.ArrayList;

class AvatarTextAdapter extends BaseAdapter {
	
	ArrayList<String> items;
	Context context;
	
	AvatarTextAdapter(ArrayList<String> i, Context c) {
		this.items = i;
		this.context = c;
	}
	
	public void clear() {
		// Replaces the list with an empty one and refreshes the list view.
		items = new ArrayList<String>();
		notifyDataSetChanged();
	}
	
	public void setItems(ArrayList<String> i) {
		items = i;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so no row view is ever
		// reused.
		View view = inflator.inflate(R.layout.search_user_item, null);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView text = (TextView) view.findViewById(R.id.text);
		
		image.setImageResource(R.drawable.default_avatar);
		text.setText(items.get(position));
		
		return view;
	}

}
