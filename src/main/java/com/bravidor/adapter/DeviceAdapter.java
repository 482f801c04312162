/*
 * Lists scanned bands, which are added one at a time through addBand, each row showing the band's
 * name and MAC address. A row's download button creates a new GattManager and starts a connection
 * to that band's device. It then hands the manager to AppUtils.setCallback and shows a connecting
 * progress message.
 */
package com.bravidor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bravidor.common.AppUtils;
import com.bravidor.common.GattManager;
import com.bravidor.common.ScanDevice;
import com.bravidor.dating.R;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Owned by the adapter and grown only through addBand, which also refreshes the list.
	 */
	private final ArrayList<ScanDevice> bands = new ArrayList<ScanDevice>();
	public DeviceAdapter(Context context) {
		this.context = context;


	}
	/**
	 * Holds the GattManager from the most recent download click. Each click replaces it.
	 */
	GattManager connection;

	public void addBand(ScanDevice device) {
		bands.add(device);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bands.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final ViewHolder holder;  

		if (convertView == null) {  
			convertView = inflater.inflate(R.layout.device_item, null);  

			holder = new ViewHolder();  
			holder.nameView = (TextView) convertView.findViewById(R.id.tvDeviceName);
			holder.macView = (TextView) convertView.findViewById(R.id.tvDeviceMac); 
			holder.downloadButton = (Button) convertView.findViewById(R.id.btnDownload);
			convertView.setTag(holder);  

		}else{  
			holder=(ViewHolder)convertView.getTag();  
		}
		// A missing deviceInfo or a null or empty name shows "N/A".
		if (bands != null && bands.size() > 0) {
			ScanDevice scanDevice = bands.get(position);
			if(scanDevice.deviceInfo != null && scanDevice.deviceInfo.getDeviceName()!=null && !(scanDevice.deviceInfo.getDeviceName().equals(""))){
				holder.nameView.setText(scanDevice.deviceInfo.getDeviceName());
			}else{
				holder.nameView.setText("N/A");
			}
			
			holder.macView.setText(scanDevice.deviceInfo.getDeviceMacaddress());
		}
		holder.downloadButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (bands != null && bands.size() > 0) {
	    			ScanDevice scanDevice = bands.get(position);
						
						// A fresh manager is made for every click and connect is called before it
						// is registered with AppUtils.
						connection = new GattManager(context);
					    connection.connect(scanDevice.deviceInfo.getDevice());
	    			
					AppUtils.setCallback(connection);
					AppUtils.showProgress(context,"device is connecting...");
	    		}
			}
		});
		return convertView;  
	}

	public class ViewHolder {  
		TextView nameView;  
		TextView macView;    
		Button downloadButton;
	}  


}
