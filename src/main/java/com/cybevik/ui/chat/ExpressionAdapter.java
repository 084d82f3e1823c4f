/*
 * Feeds a grid of expression strings from its own items list rather than the list handed to
 * ArrayAdapter. getCount, getItem and getView all read that list, so only strings added through
 * addExpressions are shown.
 */
package com.cybevik.ui.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cybevik.R;

import java.util.ArrayList;
import java.util.List;

public class ExpressionAdapter extends ArrayAdapter {
	public List<String> items = new ArrayList<String>();

	/**
	 * The objects list passed to super is never read by the overridden methods below.
	 */
	public ExpressionAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}

	public String getExpression(int position) {
		return items != null ? items.get(position) : null;
	}

	/**
	 * Appends in order, keeping duplicates. It does not call notifyDataSetChanged, so the caller
	 * must do so for the grid to refresh.
	 */
	public void addExpressions(List<String> items) {
		for (String item : items) {
			this.items.add(item);
		}
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getExpression(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * View.setBackground needs API 16, hence the target annotation.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.row_expression, null);
		}
		TextView iv_expression = (TextView)convertView.findViewById(R.id.iv_expression);
		String expression = items.get(position);
		// Position 8 shows the delete drawable as background instead of its expression text.
		// Each branch resets what the other sets, so recycled views show no earlier text or background.
		if (position == 8) {
			iv_expression.setText("");
			iv_expression.setBackground(getContext().getResources().getDrawable(R.drawable.del_btn_nor));
		} else {
			iv_expression.setBackground(null);
			iv_expression.setText(expression);
		}
		return convertView;
	}

}
