/*
 * List adapter for a swipeable address list. Each row shows the receiver, mobile and address, and
 * the default address gets a prefix and different colors. The constructor reads site_id from the
 * person preferences. The third action button closes and dismisses its row in the SwipeListView,
 * then, when the network is available, posts a signed removal request through HttpClient.
 * DeleteCallback receives the parsed reply.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.AddressBean;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.Callback;
import cn.com.hl.swipelistview.SwipeListView;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressAdapter extends BaseAdapter {
	
	List<AddressBean> addresses;
	Context context;
	private LayoutInflater inflater;
	SharedPreferences prefs;
	/**
	 * Defaults to 1 and is replaced by the stored site_id. It is both sent with delete requests
	 * and folded into their signature.
	 */
	int siteId = 1;
	private SwipeListView listView;

	public AddressAdapter(Context c, List<AddressBean> addresses,SwipeListView listView) {
		this.addresses = addresses;
		this.context = c;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView=listView;
		prefs = c.getSharedPreferences(c.getResources().getString(R.string.preference_person),Context.MODE_PRIVATE);
		siteId = prefs.getInt("site_id", 1);
	}

	
	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are reused through AddressViewHolder tags. The parent must be a SwipeListView, because
	 * it is cast to call recycleView on each bind.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AddressViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_address_item, null);
			holder = new AddressViewHolder();
			holder.receiverView = (TextView)convertView.findViewById(R.id.my_address_receiver);
			holder.mobileView=(TextView)convertView.findViewById(R.id.my_address_mobile);
			holder.addressView=(TextView)convertView.findViewById(R.id.my_address);
			holder.action1Button=(Button)convertView.findViewById(R.id.address_row_b_action_1);
			holder.action2Button=(Button)convertView.findViewById(R.id.address_row_b_action_2);
			holder.action3Button=(Button)convertView.findViewById(R.id.address_row_b_action_3);
			holder.frontLayout=(RelativeLayout)convertView.findViewById(R.id.front);
			convertView.setTag(holder);
		} else {
			holder = (AddressViewHolder) convertView.getTag();
		}
		((SwipeListView)parent).recycleView(convertView, position);
		final AddressBean bean = addresses.get(position);
		String receiver = bean.getReceiver();
		String mobile = bean.getMobile();
		String address = bean.getAddress();
		holder.receiverView.setText(receiver);
		holder.mobileView.setText(mobile);
		// Only the string "1" marks the default address. Every other value takes the plain branch,
		// which also resets colors a recycled row may still carry from a default row.
		if(bean.getIs_default().equals("1")){
			holder.addressView.setText("[默认] "+address);
			holder.addressView.setTextColor(context.getResources().getColor(R.color.color5));
			holder.receiverView.setTextColor(context.getResources().getColor(R.color.color5));
			holder.mobileView.setTextColor(context.getResources().getColor(R.color.color5));
			holder.frontLayout.setBackgroundColor(context.getResources().getColor(R.color.bg8));
		}else{
			holder.addressView.setText(address);
			holder.addressView.setTextColor(context.getResources().getColor(R.color.color2));
			holder.receiverView.setTextColor(context.getResources().getColor(R.color.color2));
			holder.mobileView.setTextColor(context.getResources().getColor(R.color.color2));
			holder.frontLayout.setBackgroundColor(context.getResources().getColor(R.color.bg4));
		}
		// Only the third action button gets a listener here. position and bean are captured as
		// finals, so the click acts on the item bound at this moment.
		holder.action3Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 先在列表中处理该行，再向服务器提交删除
				listView.closeItem(position);
				// The row is dismissed from the list even when no network is available; in that
				// case no request is sent.
				listView.dismissItem(position);
				
				if(NetworkUtil.isNetworkAvailable(context)){
					String url = ApiUtils.addressRemoveUrl;
					Map<String, Object> params = new HashMap<String, Object>();
					ApiUtils.putCommonParams(context, params);
					// Whole seconds since the epoch; for example, 1700000000123 ms becomes
					// "1700000000".
					String timestamp = String.valueOf(System.currentTimeMillis()/1000);
					// Two-stage digest. The inner input joins the IP address, address id, a fixed
					// string, location (default "0,0"), session id (default "null"), site id, app
					// version, Android version and timestamp. The outer digest appends a second
					// fixed string to that result.
					String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(context)+bean.getId() + "SIGN_SALT_PLACEHOLDER" + prefs.getString("loc", "0,0") + prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp)+"SIGN_KEY_PLACEHOLDER");
					// loc, timestamp, id and site_id are sent with the same values that went into
					// the signature.
					params.put("loc", prefs.getString("loc", "0,0"));
					params.put("sign", sign);
					params.put("timestamp", timestamp);
					params.put("id", bean.getId());
					params.put("site_id", siteId);
					// Asynchronous POST whose response is parsed as BasicBean and handed to
					// DeleteCallback.
					HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new DeleteCallback());
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is inflated.
	 */
	static class AddressViewHolder{
		TextView receiverView;
		TextView mobileView;
		TextView addressView;
		Button action1Button;
		Button action2Button;
		Button action3Button;
		RelativeLayout frontLayout;
	}
	/**
	 * Receives the parsed removal response. The list is not changed here, because the row was
	 * already dismissed before the request.
	 */
	class DeleteCallback implements Callback<BasicBean>{

		@Override
		public void onResult(BasicBean basicBean) {
			
		}
		
	}
}
