/*
 * Lists scanned bands for pairing, showing each band's name and MAC. Clicking a row checks the
 * GattManager held by AppUtils. If it exists and is connected, a descriptor-write action is
 * broadcast. Otherwise a new GattManager connects to the band's device. Either way a progress
 * dialog opens, and the host closes it by calling dismissProgress.
 */
package com.bravidor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravidor.common.AppUtils;
import com.bravidor.common.GattManager;
import com.bravidor.common.ScanDevice;
import com.bravidor.dating.R;

import java.util.ArrayList;

public class PairBandAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	private final ArrayList<ScanDevice> bands = new ArrayList<ScanDevice>();
	private String tag = getClass().getSimpleName();
	/**
	 * Only the latest dialog from showProgress is referenced, so dismissProgress closes that one.
	 */
	ProgressDialog progressDialog = null;
	public PairBandAdapter(Context context) {
		this.context = context;
	}

	public void addBand(ScanDevice device) {
		bands.add(device);
		notifyDataSetChanged();
	}

	/**
	 * Sends a broadcast carrying only the action string, with no extras. Only receivers registered
	 * for that action react.
	 */
	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	/**
	 * Does nothing when no dialog has been shown yet or it has already been closed.
	 */
	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Creates and shows a new dialog on every call, replacing the reference held in
	 * progressDialog.
	 */
	public void showProgress() {
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.strpleasewait));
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
			convertView = inflater.inflate(R.layout.pairband_item, null);  

			holder = new ViewHolder();  
			holder.nameView = (TextView) convertView.findViewById(R.id.tvDevicename);
			holder.macView = (TextView) convertView.findViewById(R.id.tvDevideNo);  
			holder.pairView = (TextView) convertView.findViewById(R.id.tvPair); 
			holder.pairLayout = (RelativeLayout)convertView.findViewById(R.id.relPair);
			holder.pairImage = (ImageView)convertView.findViewById(R.id.imgPair);
			convertView.setTag(holder);  

		}else{  
			holder=(ViewHolder)convertView.getTag();  
		}
		if (bands != null && bands.size() > 0) {
			ScanDevice scanDevice = bands.get(position);
			if(scanDevice.deviceInfo != null && scanDevice.deviceInfo.getDeviceName()!=null && !(scanDevice.deviceInfo.getDeviceName().equals(""))){
				holder.nameView.setText(scanDevice.deviceInfo.getDeviceName());
			}else{
				// Unnamed bands show "Tap-On Band".
				holder.nameView.setText("Tap-On Band");
			}
			holder.macView.setText(scanDevice.deviceInfo.getDeviceMacaddress());
		}
		holder.pairLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Already connected: request the descriptor write; otherwise connect to the band first.
				if (AppUtils.getCallback()!=null) {
					if (AppUtils.getCallback().isConnected()) {
						broadcastAction("com.bravidor.common.ACTION_DESCRIPTOR_WRITE");
					}else {
						// This manager is not stored by the adapter or passed to AppUtils here.
						GattManager bleManager = new GattManager(context);
						bleManager.connect(bands.get(position).device);
					}
				}else {
					GattManager bleManager = new GattManager(context);
					bleManager.connect(bands.get(position).device);
				}
				
				// Shown on both the broadcast path and the connect path.
				showProgress();
			}
		});
		return convertView;  
	}

	public class ViewHolder {  
		TextView nameView;  
		TextView macView;   
		TextView pairView; 
		RelativeLayout pairLayout;
		ImageView pairImage;
	}  

}
