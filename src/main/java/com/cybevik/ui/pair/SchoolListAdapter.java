/*
 * Backs a list of schools shown by name and skips any school whose id is already in the caller's
 * selected-id list. Rows are appended through addSchools, which refreshes the view, and removed
 * through clearSchools, which does not, so callers notify after clearing.
 */
package com.cybevik.ui.pair;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.School;

import java.util.ArrayList;
import java.util.List;

public class SchoolListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
    protected List<School> schools;
    /**
     * Held by reference, not copied. It may be null, in which case nothing is filtered.
     */
    private List<Integer> selectedIds;
	
	public SchoolListAdapter(Context context, List<Integer> selectedIds) {
		this.inflater  = LayoutInflater.from(context);
		this.schools   = new ArrayList<School>();
        this.selectedIds = selectedIds;
	}

	public void clearSchools() {
		if (schools != null) 
			schools.clear();
	}
	
	public void addSchools(School[] sc) {
		for (School s : sc) {
            if (selectedIds != null) {
                // For ids [5, 9], schools with id 5 or 9 are skipped and all others are appended
                // in array order.
                if (selectedIds.contains(s.id)) {
                    continue;
                }
            }
			schools.add(s);
        }
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return schools.size();
	}

	@Override
	public Object getItem(int position) {
		return schools.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SchoolViewHolder holder;
		if (convertView == null){
			convertView = inflater.inflate(R.layout.search_school_item, parent, false);
			holder = new SchoolViewHolder();
			holder.nameText = (TextView)convertView.findViewById(R.id.school);
			convertView.setTag(holder);
		}else{
			holder = (SchoolViewHolder)convertView.getTag();
		}
		School tmp = (School)getItem(position);
		holder.nameText.setText(tmp.getName());
		return convertView;
	}
	
	static class SchoolViewHolder{
		TextView nameText;
	}

}
