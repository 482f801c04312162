/*
 * Shows permission entries from the list given to the constructor, one row each, using the
 * history_item layout. Each row puts the entry's name in the title view and its value in the
 * description view. Recycled rows reuse a ViewHolder kept as the view's tag.
 */
package com.bravidor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravidor.dating.R;
import com.bravidor.model.ShowPermissionModel;

import java.util.ArrayList;

public class PermissionAdapter extends BaseAdapter {

	Context context;
	/**
	 * Stored by reference, so changes to the caller's list appear after notifyDataSetChanged.
	 */
	ArrayList<ShowPermissionModel> permissions;
	LayoutInflater inflater;
	public PermissionAdapter(Context context, ArrayList<ShowPermissionModel> list) {
		this.permissions = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return permissions.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the permission model at that index.
		return permissions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final ViewHolder holder;  

		if (convertView == null) {  
			// Inflated only when no recycled view is offered. Otherwise the holder comes back from
			// the tag.
			convertView = inflater.inflate(R.layout.history_item, null);  

			holder = new ViewHolder();  
			holder.nameView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.descView = (TextView) convertView.findViewById(R.id.tvDesc);
			convertView.setTag(holder);  

		}else{  
			holder=(ViewHolder)convertView.getTag();  
		}

		// Both texts are set on every bind, so recycled rows never keep old values.
		holder.nameView.setText(permissions.get(position).getPerName());
		holder.descView.setText(permissions.get(position).getPerValue());
		return convertView;  
	}

	public class ViewHolder {  
		TextView nameView;  
		TextView descView;  

	}  

}
