/*
 * Binds a list of AddressBean entries to rows of an address list, and reuses each row's child
 * views through an AddressHolder stored as the view's tag. getView fills in the receiver, mobile
 * and address text, then chooses one of two colour schemes depending on whether the address is
 * marked as the default. The list is held by reference, so edits made to it by the owner appear on
 * the next redraw once the adapter is notified.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.AddressBean;

import java.util.List;

public class AddressAdapter2 extends BaseAdapter {

	Context context;
	List<AddressBean> addresses;
	private LayoutInflater inflater;
	SharedPreferences prefs;

	public AddressAdapter2(Context context, List<AddressBean> addresses) {
		this.addresses = addresses;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prefs = context.getSharedPreferences(
				context.getResources().getString(R.string.preference_person),
				Context.MODE_PRIVATE);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row arrives as a non-null convertView that already carries its holder, so the
		// findViewById lookups run only once for each inflated row.
		View view = convertView;
		AddressHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.my_order_address_item, null);
			holder = new AddressHolder();
			holder.receiverText = (TextView) view
					.findViewById(R.id.my_address_receiver);
			holder.mobileText = (TextView) view
					.findViewById(R.id.my_address_mobile);
			holder.addressText = (TextView) view.findViewById(R.id.my_address);
			holder.itemLayout = (RelativeLayout) view.findViewById(R.id.front);
			view.setTag(holder);
		} else {
			holder = (AddressHolder) view.getTag();
		}

		// The same position indexes both the count from getCount and this lookup, so the list must
		// not shrink between a count and the binds that follow it.
		AddressBean address = addresses.get(position);
		String receiver = address.getReceiver();
		String mobile = address.getMobile();
		String fullAdd = address.getAddress();

		holder.receiverText.setText(receiver);
		holder.mobileText.setText(mobile);

		// Only the exact string "1" counts as default, and equals is called on is_default, so it
		// must be non-null. Each branch sets the address text, all three text colours and the
		// background, so a recycled row that last showed a default address is fully reset when
		// reused for another one.
		if (address.getIs_default().equals("1")) {
			holder.addressText.setText("[默认] "+fullAdd);
			holder.addressText.setTextColor(context.getResources().getColor(R.color.color5));
			holder.receiverText.setTextColor(context.getResources().getColor(R.color.color5));
			holder.mobileText.setTextColor(context.getResources().getColor(R.color.color5));
			holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.bg8));
		}else{
			holder.addressText.setText(fullAdd);
			holder.addressText.setTextColor(context.getResources().getColor(R.color.color2));
			holder.receiverText.setTextColor(context.getResources().getColor(R.color.color2));
			holder.mobileText.setTextColor(context.getResources().getColor(R.color.color2));
			holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.bg4));
		}
		return view;
	}

	/**
	 * Caches one row's three text fields and its layout so binding avoids repeated view lookups.
	 */
	static class AddressHolder {
		TextView receiverText;
		TextView mobileText;
		TextView addressText;
		RelativeLayout itemLayout;
	}
}
