/*
 * Shows messages as rows with a title, a date, a time and an unread marker, reusing row views
 * through a MsgHolder tag. setMsgs replaces the list and redraws, and read state comes only from
 * each message's is_read value.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.MsgBean;

import java.util.List;

public class MsgAdapter extends BaseAdapter{

	private List<MsgBean> msgs;
	private LayoutInflater inflater;
	
	
	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setMsgs(List<MsgBean> msgs){
		this.msgs=msgs;
		this.notifyDataSetChanged();
	}
	
	
	public MsgAdapter(Context c,List<MsgBean> msgs){
		this.msgs=msgs;
		inflater=LayoutInflater.from(c);
	}
	
	/**
	 * The four views end up in locals in both branches, taken either from a newly inflated row or
	 * from its holder, so the binding code that follows is shared.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		TextView dateText;
		TextView timeText;
		TextView titleText;
		View unReadMark;
		if(v==null){
			 v=inflater.inflate(R.layout.msg_item, null);
			 
			 titleText=(TextView)v.findViewById(R.id.item_msg_title);
			 dateText=(TextView)v.findViewById(R.id.item_msg_date);
			 timeText=(TextView)v.findViewById(R.id.item_msg_time);
			 unReadMark=v.findViewById(R.id.noReadMark);
			 
			 MsgHolder holder=new MsgHolder();
			 holder.titleText=titleText;
			 holder.dateText=dateText;
			 holder.timeText=timeText;
			 holder.unreadMark=unReadMark;
			 v.setTag(holder);
		}else{
			MsgHolder holder=(MsgHolder)v.getTag();
			dateText=holder.dateText;
			titleText=holder.titleText;
			timeText=holder.timeText;
			unReadMark=holder.unreadMark;
		}
		
		MsgBean msg=msgs.get(position);
		titleText.setText(msg.getTitle());
		// The same message date is formatted twice with different patterns, giving month and day
		// text for one field and hours and minutes for the other.
		dateText.setText(msg.getDate("MM月dd日"));
		timeText.setText(msg.getDate("HH:mm"));
		// An is_read of exactly "1" hides the mark with INVISIBLE rather than GONE, so the mark
		// keeps its space and the row layout does not shift between read and unread messages.
		if(msg.getIs_read().equals("1")){
			unReadMark.setVisibility(View.INVISIBLE);
		}else{
			unReadMark.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	
	
	public class MsgHolder{
		public TextView titleText;
		public TextView dateText;
		public TextView timeText;
		public View unreadMark;
	}

}
