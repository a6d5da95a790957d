/*
 * Shows one message passed in by MyMsgActivity: its title, its content and its send time as a date
 * and a clock time.
 */
package cn.com.hl.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.MsgBean;
import cn.com.hl.view.TitleView;

public class MyMsgDetailActivity extends FragmentActivity {
	TitleView titleView;
	MsgBean msg;
	TextView titleText, contentText, sendTimeText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_msg_detail);
		
		// The intent must carry a MsgBean under "msgBean". If it does not, msg is null and the
		// setText calls below throw.
		msg = (MsgBean)getIntent().getSerializableExtra("msgBean");
		
		titleView = (TitleView) findViewById(R.id.msg_detail_title);
		titleText = (TextView)findViewById(R.id.msg_title);
		contentText = (TextView)findViewById(R.id.msg_content);
		sendTimeText = (TextView)findViewById(R.id.msg_sendtime);
		
		titleView.setTitle("消息详情");
		titleView.setLeftButton(R.drawable.btn_style_title_back,
				new TitleView.ClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		titleText.setText(msg.getTitle());
		contentText.setText(msg.getContent());
		// Formats the same time twice, once as year-month-day and once as hours:minutes:seconds,
		// and joins the two with a space.
		sendTimeText.setText(msg.getDate("yyyy年MM月dd日") + " " + msg.getDate("HH:mm:ss"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes this screen and returns to the message list, and the key still goes to the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
