/*
 * Shows saved favourite products with name, price and thumbnail, in either a browse mode with an
 * arrow or an edit mode with delete controls. In edit mode a delete button asks for confirmation,
 * removes the item from the shared list, redraws, and, when the network is available, posts a
 * signed removal request. The request signature mixes the device IP, the item id, the stored
 * location, the session id, the site id and version details with a seconds timestamp. The site id
 * and the preferences are read once in the constructor and reused for every request.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.FavorBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.ConfirmDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavorAdapter extends BaseAdapter {

	private int selectedPosition = -1;
	private LayoutInflater inflater;
	private boolean editMode = false;
	List<FavorBean> favors;
	Context context;
	DisplayImageOptions imageOptions;
	ImageLoader imageLoader;
	SharedPreferences prefs;
	/**
	 * Defaults to 1, and the constructor overwrites it from the "site_id" preference, again
	 * falling back to 1 when it is unset; later preference changes are not seen by this adapter.
	 */
	int siteId = 1;

	public FavorAdapter(Context context, List<FavorBean> favors,
			boolean editMode) {
		this.favors = favors;
		this.context = context;
		this.editMode = editMode;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Empty URIs show ic_empty and failed loads show a different drawable. RGB_565 stores two
		// bytes per pixel instead of four, and disk caching avoids fetching thumbnails again.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.fenlei_suoyou)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		imageLoader = ImageLoader.getInstance();
		prefs = context.getSharedPreferences(
				context.getResources().getString(R.string.preference_person),
				Context.MODE_PRIVATE);
		siteId = prefs.getInt("site_id", 1);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public FavorBean getFavor(int position) {
		return favors.get(position);
	}

	public void setFavors(List<FavorBean> favors) {
		this.favors = favors;
		notifyDataSetChanged();
	}

	/**
	 * Only stores the flag; the caller must notify the adapter afterwards for the visible rows to
	 * show or hide their delete controls.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		return favors.size();
	}

	@Override
	public Object getItem(int position) {
		return getFavor(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		FavorHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.my_favor_item, null);
			holder = new FavorHolder();

			holder.deleteImage = (ImageView) view
					.findViewById(R.id.my_favor_delete_img);
			holder.productImage = (ImageView) view
					.findViewById(R.id.my_favor_product_img);
			holder.arrowImage = (ImageView) view
					.findViewById(R.id.my_favor_arrow);
			holder.deleteButton = (Button) view
					.findViewById(R.id.my_favor_delete_btn);
			holder.nameText = (TextView) view
					.findViewById(R.id.my_favor_product_name);
			holder.priceText = (TextView) view
					.findViewById(R.id.my_favor_product_price);
			view.setTag(holder);
		} else {
			holder = (FavorHolder) view.getTag();
		}

		final FavorBean favor = favors.get(position);
		holder.nameText.setText(favor.getProduct_name());
		holder.priceText.setText("￥" + favor.getPrice());

		// Edit mode shows the delete image and button and hides the arrow, and the else branch
		// reverses all three, so a recycled row never keeps the other mode's visibility.
		if (editMode == true) {
			holder.deleteImage.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.arrowImage.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ConfirmDialog(context, "确认删除该条收藏吗？", "删除", "取消",
							new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm(String ok) {
									// Only the exact string "true" from the dialog counts as
									// confirmation; any other answer leaves the list untouched.
									if ("true".equals(ok)) {
										// The item is removed from the shared list and the list is
										// redrawn before the network check, so the row disappears
										// locally even when no request is sent.
										favors.remove(favor);
										setFavors(favors);
										// 提交删除
										if (NetworkUtil
												.isNetworkAvailable(context)) {
											String favorId = favor.getId();
											String url = ApiUtils.favRemoveUrl;
											Map<String, Object> postParams = new HashMap<String, Object>();
											ApiUtils.putCommonParams(context,
													postParams);
											long time = System
													.currentTimeMillis();
											// Whole seconds are used, e.g. 12345 ms becomes 12;
											// the same value goes into both the signature and the
											// "timestamp" parameter.
											time = time / 1000;
											String timestamp = String
													.valueOf(time);
											// The inner digest input joins, in this order, the IP
											// address, the id parsed as an integer, a fixed key
											// string, the location, the session id, the site id,
											// the app version, the Android version and the
											// timestamp. The outer digest appends a fixed salt to
											// the inner result. Changing any part or the order
											// changes the sign. Parsing drops leading zeros, e.g.
											// id "007" contributes "7", and a non-numeric id
											// throws.
											String sign = SignUtil
													.digest(SignUtil
															.digest(ApiUtils
																	.getIpAddress(context)
																	+ Integer
																			.valueOf(favorId)
																	+ "YOUR_API_KEY"
																	+ prefs.getString(
																			"loc",
																			"0,0")
																	+ prefs.getString(
																			"sessionid",
																			"null")
																	+ siteId
																	+ MyApplication.appVersion
																	+ ApiUtils
																			.getAndroidVersion()
																	+ timestamp)
															+ "YOUR_SIGN_SALT");
											// The location and site id sent here are read the same
											// way as the values folded into the sign, so the two
											// must stay in step.
											postParams.put("loc", prefs
													.getString("loc", "0,0"));
											postParams.put("sign", sign);
											postParams.put("timestamp",
													timestamp);
											postParams.put("id",
													Integer.valueOf(favorId));
											postParams
													.put("site_id",
															Integer.valueOf(siteId));
											HttpClient
													.getInstance()
													.request(
															url,
															postParams,
															"POST",
															BasicBean.class,
															new FavorDeleteCallback());
										}
									}
								}
							}).show();
				}
			});

		} else {
			holder.deleteImage.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);
			holder.arrowImage.setVisibility(View.VISIBLE);
		}

		String imgUrl = favor.getThumb();
		imageLoader.displayImage(imgUrl, holder.productImage, imageOptions);

		return view;
	}

	/**
	 * onResult does nothing with the response; the local list has already been changed before the
	 * request is made.
	 */
	class FavorDeleteCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean result) {
		}
	}

	

	/**
	 * Caches the three images, the delete button and the two text fields of one favourite row.
	 */
	class FavorHolder {
		ImageView deleteImage;
		ImageView productImage;
		ImageView arrowImage;
		Button deleteButton;
		TextView nameText;
		TextView priceText;
	}

}
