/*
 * Shows coupons as list rows whose look depends on one status fixed at construction: 1 for usable
 * coupons, 2 for used ones and 3 for expired ones. Used and expired rows are drawn grey with a
 * disabled button. Usable rows get a red background, and unlocked ones get an enabled button that
 * switches the host's fragments to the third tab and finishes the current activity. Rows recycle
 * through CouponHolder tags, and setCoupons swaps the backing list and triggers a redraw.
 */
package cn.com.hl.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.model.CouponBean;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

	/**
	 * Starts at -1, meaning no row is chosen; it is only read and written through its accessors
	 * and does not affect how rows are drawn.
	 */
	private int selectedPosition = -1;
	Context context;
	List<CouponBean> coupons;
	private LayoutInflater inflater;
	/**
	 * One status applies to every row. Values other than 1, 2 and 3 match no branch in getView, so
	 * for them only the text fields are set and the colours stay as the layout or a recycled row
	 * left them.
	 */
	int status;

	public CouponAdapter(Context context, List<CouponBean> coupons, int status) {
		
		this.coupons = coupons;
		this.context = context;
		this.status = status;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	

	public int getSelectedPosition() {
		return selectedPosition;
	}

	
	public CouponBean getCoupon(int position){
		return coupons.get(position);
	}
	
	/**
	 * Replaces the list reference rather than copying it, then notifies so the list view asks
	 * again for the count and the rows.
	 */
	public void setCoupons(List<CouponBean> coupons){
		this.coupons = coupons;
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return getCoupon(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		CouponHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.my_coupon_item, null);
			holder = new CouponHolder();
			
			holder.balanceText = (TextView) view.findViewById(R.id.my_coupon_balance);
			holder.button = (TextView) view.findViewById(R.id.my_coupon_btn);
			holder.endText = (TextView) view.findViewById(R.id.my_coupon_end);
			holder.layout = (LinearLayout) view.findViewById(R.id.my_coupon_layout);
			holder.limitText = (TextView) view.findViewById(R.id.my_coupon_limit);
			holder.startText = (TextView) view.findViewById(R.id.my_coupon_start);
			holder.totalText = (TextView) view.findViewById(R.id.my_coupon_total);
			holder.spireLabel = (TextView) view.findViewById(R.id.my_coupon_spire_label);
			
			view.setTag(holder);
		} else {
			holder = (CouponHolder) view.getTag();
		}
		
		final CouponBean coupon = coupons.get(position);
		
		// Balance and total are joined by string concatenation after the currency sign, so a null
		// from the bean appears as the text "null".
		holder.balanceText.setText("余额："+"￥"+coupon.getCoupon_balance());
		holder.endText.setText(coupon.getEnd());
		holder.limitText.setText(coupon.getCoupon_limit());
		holder.startText.setText(coupon.getStart());
		holder.totalText.setText("￥"+coupon.getCoupon_total());
		
		if(status == 2){   //已使用优惠券
			
			holder.button.setBackgroundColor(context.getResources().getColor(R.color.transparent_background));
			
			// Used and expired rows share the grey background drawable and grey text colour and
			// differ only in the button label.
			holder.layout.setBackgroundResource(R.drawable.youhuiquanbg_hui);
			holder.button.setTextColor(context.getResources().getColor(R.color.color4));
			holder.button.setText("已使用");
			holder.button.setEnabled(false);
			
			holder.balanceText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.endText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.limitText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.startText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.totalText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.spireLabel.setTextColor(context.getResources().getColor(R.color.color4));
			
		}else if(status == 3){   //已过期优惠券
			
			holder.layout.setBackgroundResource(R.drawable.youhuiquanbg_hui);
			
			holder.button.setEnabled(false);
			holder.button.setBackgroundColor(context.getResources().getColor(R.color.transparent_background));
			holder.button.setTextColor(context.getResources().getColor(R.color.color4));
			holder.button.setText("已过期");
			
			holder.balanceText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.endText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.limitText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.startText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.totalText.setTextColor(context.getResources().getColor(R.color.color4));
			holder.spireLabel.setTextColor(context.getResources().getColor(R.color.color4));
			
		}else if(status == 1){
			
			// Status 1 always uses the red background; whether the button is usable depends only
			// on the coupon's lock flag below.
			holder.layout.setBackgroundResource(R.drawable.youhuiquanbg_hong);
			
			// An is_lock of exactly "1" shows a disabled button with no listener attached here,
			// and any other value enables it. equals is called on is_lock, so it must be non-null.
			if(coupon.getIs_lock().equals("1")){
				holder.button.setBackgroundColor(context.getResources().getColor(R.color.transparent_background));
				holder.button.setTextColor(context.getResources().getColor(R.color.color1));
				holder.button.setText("未开始");
				holder.button.setEnabled(false);
			}else{
				holder.button.setBackgroundResource(R.drawable.btn_style_gray);
				holder.button.setTextColor(context.getResources().getColor(R.color.color2));
				holder.button.setText("立即使用");
				holder.button.setEnabled(true);
				
				// The listener casts context to FragmentActivity and then to Activity, so the
				// adapter must be created with an activity context. MainActivity.fragments must
				// hold at least four entries, since all four are hidden before the third is shown.
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FragmentActivity)context).getSupportFragmentManager()//获得Fragment管理器
								.beginTransaction() //获得Transaction实例
								.hide(MainActivity.fragments[0])
								.hide(MainActivity.fragments[1])
								.hide(MainActivity.fragments[2])
								.hide(MainActivity.fragments[3])
								.show(MainActivity.fragments[2])
								.commitAllowingStateLoss(); //提交事务 
						// The fragment index passed to show() and this tab index are both 2. Keep
						// them equal if either changes. The current activity then finishes.
						FragmentIndicator.setSelectedTab(2);
						((Activity)context).finish();
					}
				});
			}
			// These colours apply to every status 1 row, locked or not: the balance, limit and
			// total fields take one colour, and the dates and label take another.
			holder.balanceText.setTextColor(context.getResources().getColor(R.color.color5));
			holder.endText.setTextColor(context.getResources().getColor(R.color.color1));
			holder.limitText.setTextColor(context.getResources().getColor(R.color.color5));
			holder.startText.setTextColor(context.getResources().getColor(R.color.color1));
			holder.totalText.setTextColor(context.getResources().getColor(R.color.color5));
			holder.spireLabel.setTextColor(context.getResources().getColor(R.color.color1));
		}
		
		return view;
	}

	/**
	 * Caches the seven text views and the background layout of one coupon row.
	 */
	class CouponHolder{
		TextView balanceText;
		TextView startText;
		TextView endText;
		TextView totalText;
		TextView limitText;
		TextView button;
		TextView spireLabel;
		LinearLayout layout;
	}
}
