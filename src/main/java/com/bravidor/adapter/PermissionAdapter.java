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

/**
 * Shows one row per permission as name and value, using the history_item layout.
 */
public class PermissionAdapter extends BaseAdapter {

	Context context;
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
	public Object getItem(int arg0) {
		return permissions.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final ViewHolder holder;  

		if (arg1 == null) {  
			arg1 = inflater.inflate(R.layout.history_item, null);  

			holder = new ViewHolder();  
			holder.nameView = (TextView) arg1.findViewById(R.id.tvTitle);
			holder.descView = (TextView) arg1.findViewById(R.id.tvDesc);
			arg1.setTag(holder);  

		}else{  
			holder=(ViewHolder)arg1.getTag();  
		}

		// Both text views are set on every bind so recycled rows show the current permission.
		holder.nameView.setText(permissions.get(position).getPerName());
		holder.descView.setText(permissions.get(position).getPerValue());
		return arg1;  
	}

	public class ViewHolder {  
		TextView nameView;  
		TextView descView;  

	}  

}
