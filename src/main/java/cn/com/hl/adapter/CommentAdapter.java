/*
 * List adapter for product comments. Each row shows the buy time, content, creation time, username
 * and a five-star rating. The score string is trimmed and matched against 1 to 5, and that many
 * stars get the star1 drawable while the rest get star2. setComments swaps the backing list and
 * asks the view to redraw.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.CommentBean;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	List<CommentBean> comments;
	Context context;
	private LayoutInflater inflater;
	SharedPreferences prefs;

	public CommentAdapter(Context c, List<CommentBean> comments) {
		super();
		this.comments = comments;
		this.context = c;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prefs = c.getSharedPreferences(c.getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
	}

	public CommentBean getComment(int position) {
		return comments.get(position);
	}

	/**
	 * Replaces the list reference rather than copying it, so later changes to the passed list
	 * appear on the next redraw.
	 */
	public void setComments(List<CommentBean> comments) {
		this.comments = comments;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.product_comment_listview_item, null);
			holder = new CommentViewHolder();
			holder.star1 = (ImageView) convertView.findViewById(R.id.comment_star1);
			holder.star2 = (ImageView) convertView.findViewById(R.id.comment_star2);
			holder.star3 = (ImageView) convertView.findViewById(R.id.comment_star3);
			holder.star4 = (ImageView) convertView.findViewById(R.id.comment_star4);
			holder.star5 = (ImageView) convertView.findViewById(R.id.comment_star5);
			holder.buyTimeView = (TextView) convertView.findViewById(R.id.product_comment_buy_time);
			holder.contentView = (TextView) convertView.findViewById(R.id.product_comment_content);
			holder.createTimeView = (TextView) convertView.findViewById(R.id.product_comment_create_time);
			holder.usernameView = (TextView) convertView.findViewById(R.id.product_comment_username);
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		CommentBean bean = comments.get(position);
		// The score must be non-null. trim() lets padded values such as " 3" match.
		String score = bean.getScore();
		// Example: score "3" gives star1, star2 and star3 the star1 drawable, and star4 and star5
		// the star2 drawable.
		if (score.trim().equals("1")) {
			holder.star1.setBackgroundResource(R.drawable.star1);
			holder.star2.setBackgroundResource(R.drawable.star2);
			holder.star3.setBackgroundResource(R.drawable.star2);
			holder.star4.setBackgroundResource(R.drawable.star2);
			holder.star5.setBackgroundResource(R.drawable.star2);
		}else if (score.trim().equals("2")) {
			holder.star1.setBackgroundResource(R.drawable.star1);
			holder.star2.setBackgroundResource(R.drawable.star1);
			holder.star3.setBackgroundResource(R.drawable.star2);
			holder.star4.setBackgroundResource(R.drawable.star2);
			holder.star5.setBackgroundResource(R.drawable.star2);
		}else if (score.trim().equals("3")) {
			holder.star1.setBackgroundResource(R.drawable.star1);
			holder.star2.setBackgroundResource(R.drawable.star1);
			holder.star3.setBackgroundResource(R.drawable.star1);
			holder.star4.setBackgroundResource(R.drawable.star2);
			holder.star5.setBackgroundResource(R.drawable.star2);
		}else if (score.trim().equals("4")) {
			holder.star1.setBackgroundResource(R.drawable.star1);
			holder.star2.setBackgroundResource(R.drawable.star1);
			holder.star3.setBackgroundResource(R.drawable.star1);
			holder.star4.setBackgroundResource(R.drawable.star1);
			holder.star5.setBackgroundResource(R.drawable.star2);
		}else if (score.trim().equals("5")) {
			holder.star1.setBackgroundResource(R.drawable.star1);
			holder.star2.setBackgroundResource(R.drawable.star1);
			holder.star3.setBackgroundResource(R.drawable.star1);
			holder.star4.setBackgroundResource(R.drawable.star1);
			holder.star5.setBackgroundResource(R.drawable.star1);
		}
		// The time strings are shown as received, with no formatting.
		holder.buyTimeView.setText(bean.getBuy_time());
		holder.contentView.setText(bean.getContent());
		holder.createTimeView.setText(bean.getCreate_time());
		holder.usernameView.setText(bean.getUsername());
		return convertView;
	}

	/**
	 * Holds a row's child views so findViewById runs only when a row is inflated.
	 */
	static class CommentViewHolder {
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
		TextView buyTimeView;
		TextView contentView;
		TextView createTimeView;
		TextView usernameView;
	}
}
