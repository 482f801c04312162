/*
 * Shows a list of contact history records, one row each with name, email and photo, plus buttons
 * to call the contact, open their history or delete the record. Rows are recycled through a
 * ViewHolder kept as the view's tag. A delete click passes the record's device id and row position
 * to deleteHistory. That method posts a JSON body from buildDeleteParams through Volley, and on a
 * "Success" status removes the record from the shared list and refreshes the rows. A progress
 * dialog stays up for the request. When the host is MainActivity, it is told the new contact
 * count.
 */
package com.bravidor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravidor.common.AppUtils;
import com.bravidor.common.LoginSession;
import com.bravidor.common.RoundedImageView;
import com.bravidor.common.ScanDevice;
import com.bravidor.dating.VolleySingleton;
import com.bravidor.dating.HistoryActivity;
import com.bravidor.dating.MainActivity;
import com.bravidor.dating.R;
import com.bravidor.model.CommonHistoryModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContactBandAdapter extends BaseAdapter {

	Context context;
	/**
	 * Stored by reference, not copied, so the removal in deleteHistory also changes the caller's
	 * list.
	 */
	ArrayList<CommonHistoryModel> historyList;
	LayoutInflater inflater;
	String[] deviceNames = {"device 1","device 2","device 3","device 4","device 5"};
	private final ArrayList<ScanDevice> bands = new ArrayList<ScanDevice>();
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	public ContactBandAdapter(Context context, ArrayList<CommonHistoryModel> list) {
		this.context = context;
		this.historyList = list;
		imageLoader = ImageLoader.getInstance();
		// The icon_no_img placeholder is shown while loading, for an empty URI and on failure.
		// Images are cached in memory and on disk, and EXIF orientation is applied.
		displayOptions  = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_no_img).
				
				showImageForEmptyUri(R.drawable.icon_no_img).
				showImageOnFail(R.drawable.icon_no_img).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	}
	/**
	 * Builds the POST body: a flag from a string resource, the logged-in user's id from
	 * LoginSession, and the given device id. Any exception is printed and whatever was put so far
	 * is still returned.
	 */
	private JSONObject buildDeleteParams(String deviceid){

		String userID = LoginSession.INSTANCE.getLoginModel().getData().getUser_id();
		JSONObject jsObj = new JSONObject();

		try {

			jsObj.put("flag", context.getString(R.string.flag_historydelete));
			jsObj.put("userid", userID);
			jsObj.put("device_id", deviceid);

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return jsObj;

	}
	/**
	 * The position must be the row's index in historyList when the click happened, because the
	 * success handler removes the element found at that index.
	 */
	private void deleteHistory(String device , final int position){
		final ProgressDialog progressDialog;
		// Shown before the request is built. The response path, the error path and the setup catch
		// each dismiss it, so it never outlives the call.
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.strpleasewait));
		
		try {
			// Every delete goes through the app's one shared request queue.
			RequestQueue req = VolleySingleton.getInstance(context).getRequestQueue();
			// The endpoint is the baseurl string resource with the wshistorydelete resource
			// appended.
			JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST,context.getString(R.string.baseurl) + context.getString(R.string.wshistorydelete),
					buildDeleteParams(device),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject resp) {

							// Checking isShowing avoids dismissing a dialog that is already gone.
							if(progressDialog != null && progressDialog.isShowing()){
								progressDialog.dismiss();
							}

							try {
								// Only the exact, case-sensitive status "Success" removes the row.
								// A missing status gives "" from optString, so it just shows msg
								// like any other failure.
								if(resp.optString("status").equals("Success")){
									// remove(Object) drops the first element equal to the one at
									// position, then the list is redrawn with one fewer row.
									historyList.remove(historyList.get(position));
									notifyDataSetChanged();
									Toast.makeText(context, resp.optString("msg"), Toast.LENGTH_SHORT).show();
									// The count is pushed only when the adapter was built with a
									// MainActivity context. Other hosts get no update.
									if (context instanceof MainActivity) {
										((MainActivity) context).updateContactCount(historyList.size());
									}
								}else{
									Toast.makeText(context, resp.optString("msg"), Toast.LENGTH_SHORT).show();

								}
							} catch (Exception e) {

							}

						}
					}, new Response.ErrorListener() {
						// Network or server errors only close the dialog, and the row stays in the
						// list.
						@Override
						public void onErrorResponse(VolleyError error) {
							if(progressDialog != null && progressDialog.isShowing()){
								progressDialog.dismiss();
							}

						}
					});

			// The first attempt waits 60000 ms. On timeout, one retry is made with the timeout
			// raised by 60000 × 1.0 to 120000 ms.
			jr.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					1, 1.0f));
			req.add(jr);
		} catch (Exception e) {
			e.printStackTrace();
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}
	@Override
	public int getCount() {
		// Follows the list size, so a successful delete followed by notifyDataSetChanged removes
		// the row.
		return historyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the history model.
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
			// Inflated without a parent, and only when no recycled view is offered. Otherwise the
			// holder is read back from the tag.
			convertView = inflater.inflate(R.layout.contect_band_item, null);  

			holder = new ViewHolder();  
			holder.emailView = (TextView) convertView.findViewById(R.id.tvUserEmail);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.deleteLayout = (LinearLayout)convertView.findViewById(R.id.tv_delete_contact);
			holder.historyLayout = (LinearLayout)convertView.findViewById(R.id.ll_go_to_history);
			holder.photoView = (RoundedImageView)convertView.findViewById(R.id.imgUserphoto_contect_band);
			holder.callButton = (ImageView)convertView.findViewById(R.id.imgCall);
			convertView.setTag(holder);

		}else{  
			holder=(ViewHolder)convertView.getTag();  
		}
		String fname = historyList.get(position).getFname();
		String lname = historyList.get(position).getLname();
		String email = historyList.get(position).getEmail();
		String profiePhoto = historyList.get(position).getProfile_photo();
		// Both name parts must be non-null, non-empty and not the literal "null" in any case. For
		// example, fname "Ann" with lname "null" shows "unknown".
		if(fname != null && lname != null && !(fname.equalsIgnoreCase(""))&& !(fname.equalsIgnoreCase("null")) && !(lname.equalsIgnoreCase("")) && !(lname.equalsIgnoreCase("null"))){
			holder.nameView.setText(fname + " " + lname);
		}else{
			holder.nameView.setText("unknown");
		}
		// Uses the same rule as the name: a null, empty or "null" email shows "not available".
		if(email!=null && !(email.equalsIgnoreCase("")) && !(email.equalsIgnoreCase("null"))){
			holder.emailView.setText(historyList.get(position).getEmail());
		}else{
			holder.emailView.setText("not available");
		}
		// With no URL, the placeholder is set directly so a recycled row does not keep the
		// previous contact's photo.
		if(profiePhoto != null && !(profiePhoto.equalsIgnoreCase(""))){
			imageLoader.displayImage(profiePhoto, holder.photoView,
					displayOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}else{
			holder.photoView.setImageResource(R.drawable.icon_no_img);
		}
		// Listeners are set again on every bind, so a recycled row's buttons act on the current
		// position.
		holder.callButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is read at click time from the current list.
				String phoneNumber = historyList.get(position).getContact_no();
				// The call is started only if AppUtils.checkPhonePermission returns true.
				// ACTION_CALL then dials the tel: URI directly.
				if (AppUtils.checkPhonePermission(context)) {
					if(phoneNumber != null && !(phoneNumber.equalsIgnoreCase(""))){
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+phoneNumber));
						context.startActivity(callIntent);
					}else{
						Toast.makeText(context, "permission denied", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		holder.historyLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The whole model goes in the "model" extra, which compiles only because
				// CommonHistoryModel is Serializable or Parcelable.
				CommonHistoryModel commonHistoryModel = historyList.get(position);
				Intent intent = new Intent(context, HistoryActivity.class);
				intent.putExtra("model", commonHistoryModel);
				context.startActivity(intent);
			}
		});
		holder.deleteLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the device id together with the current index, which deleteHistory needs
				// to remove the right row.
				deleteHistory(historyList.get(position).getDevice_id(), position);
			}
		});
		return convertView;  
	}

	public class ViewHolder {  
		TextView nameView;
		TextView emailView;
		LinearLayout deleteLayout;
		LinearLayout historyLayout;
		RoundedImageView photoView;
		ImageView callButton; 
	}  

}
