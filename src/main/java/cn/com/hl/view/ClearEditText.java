/*
 * An auto-complete text field that puts a clear icon at its right end whenever it holds text, and
 * empties itself when a touch is released over that icon. A text watcher keeps the right compound
 * drawable in step with the text length. onTouchEvent tests the release point against the right
 * padding area, which includes the icon.
 */
package cn.com.hl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * 带清除图标的输入框：有文字时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends AutoCompleteTextView {
	private Drawable clearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 系统自带的清除图标
		clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is sized to the text size in pixels so it fits the line height.
		int size = (int) getTextSize();
		clearDrawable.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 保留其他位置的图标，只替换右侧图标
				Drawable[] drawables = getCompoundDrawables();
				// Empty text removes the icon. onTouchEvent relies on this same clearDrawable
				// instance being in slot 2.
				setCompoundDrawables(drawables[0], drawables[1], s.length() > 0 ? clearDrawable : null, drawables[3]);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点在右侧清除图标上时清空
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == clearDrawable
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			// Clearing fires the watcher, which then removes the icon again.
			setText("");
		}
		// The event still reaches the superclass, so focus and cursor handling run as usual, even
		// on a clearing tap.
		return super.onTouchEvent(event);
	}
}
