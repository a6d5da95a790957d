/*
 * A title bar inflated from view_title, with an image button on the left, a centred title and a
 * text button on the right. The constructor looks up the three child views once and keeps them in
 * fields. The setters change that content, make a button visible and attach the listener it was
 * given. A later call replaces the earlier icon, text and listener.
 */
package cn.com.hl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.hl.R;

/**
 * 标题栏：左侧图片按钮、居中标题、右侧文字按钮。
 * 左右按钮在调用对应的set方法之前不显示，再次调用会替换之前的图标、文字和监听器。
 */
public class TitleView extends RelativeLayout {

	/** 左侧按钮点击监听 */
	public interface ClickListener {
		void onClick(View v);
	}

	/** 右侧按钮点击监听 */
	public interface ActionListener {
		void onAction(View v);
	}

	private ImageButton leftButton;
	private TextView titleText;
	private TextView rightButton;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with attach set to true adds the layout under this view, so the findViewById
		// calls below find its children.
		LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleText = (TextView) findViewById(R.id.title_text);
		rightButton = (TextView) findViewById(R.id.title_right_button);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setTitle(int resId) {
		titleText.setText(resId);
	}

	/**
	 * 设置左侧按钮，iconRes为0时不显示图标
	 */
	public void setLeftButton(int iconRes, final ClickListener listener) {
		// Passing 0 clears any image set before.
		leftButton.setImageResource(iconRes);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
	}

	/**
	 * 设置右侧按钮，iconRes为0时不显示图标；文字为空时按钮仍可点击
	 */
	public void setRightButton(String text, int iconRes, final ActionListener listener) {
		rightButton.setText(text);
		// The icon is drawn left of the text at its intrinsic size. Passing 0 in the other three
		// slots leaves them empty.
		rightButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each call wraps the new listener in a fresh OnClickListener, so only the
				// listener from the latest call is run.
				listener.onAction(v);
			}
		});
	}
}
