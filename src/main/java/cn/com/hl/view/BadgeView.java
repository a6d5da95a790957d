/*
 * Shows a small white-on-red label over another view. The target is moved into a new FrameLayout
 * that takes the target's old index and layout params in its parent, and the label is added on top
 * as that FrameLayout's later child. The label starts hidden at the top-right corner. show and
 * hide only change its visibility, and isShown reads that flag alone.
 */
package cn.com.hl.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在目标视图上的小数字/文字标签。
 * 目标视图在其父布局中的位置和布局参数换成一个FrameLayout，目标和角标都放进这个FrameLayout。
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.parseColor("#CCFF0000"));
		setGravity(Gravity.CENTER);
		// Three density-independent pixels of side padding; at density 2 this is 6 px.
		int padding = (int) (3 * getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);

		// 用FrameLayout包住目标视图
		ViewGroup parent = (ViewGroup) target.getParent();
		// The target must already sit in a parent ViewGroup. Its index and params are read before
		// it is removed, so the container can take exactly the same slot.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so the badge is drawn above it.
		container.addView(this);
		setBadgePosition(2);
	}

	/**
	 * 角标位置：1 左上，2 右上，3 左下，4 右下，5 居中
	 */
	public void setBadgePosition(int position) {
		int gravity;
		switch (position) {
		case 1:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 3:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 4:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case 5:
			gravity = Gravity.CENTER;
			break;
		default:
			// Any value other than 1, 3, 4 or 5 gives top-right, including 2 and out-of-range
			// numbers.
			gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
	}

	public void show(boolean animate) {
		setVisibility(View.VISIBLE);
		if (animate) {
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(200);
			startAnimation(fadeIn);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * 角标是否显示（只看角标自身的可见性）
	 */
	@Override
	public boolean isShown() {
		// Unlike View.isShown, ancestors are ignored. This stays true even while the container or
		// the window is hidden.
		return getVisibility() == View.VISIBLE;
	}
}
