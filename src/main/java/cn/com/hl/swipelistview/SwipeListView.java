/*
 * Extends ListView so a row's front view can be dragged left with translationX to reveal what lies
 * under it, with at most one row open, tracked in openedPosition. Touches reach handleSwipe from
 * both onInterceptTouchEvent and onTouchEvent; once a horizontal drag passes the touch slop, the
 * list takes over the gesture and, on release, snaps the row open or closed. Because rows are
 * recycled, the adapter must call recycleView from getView so each new or reused row gets the
 * right offset and click handlers.
 */
package cn.com.hl.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import cn.com.hl.R;

/**
 * 可左滑的列表：每行有前景视图(R.id.front)，下面是背景视图(R.id.back)。
 * 向左滑动前景把它移开（translationX）露出背景，同时只打开一行；点击前景回调 onItemClick。
 */
public class SwipeListView extends ListView {
	private int swipeMode = 3; // 0 不可滑动，其他值都按向左滑动处理
	private float offsetLeft; // 打开后前景仍露出的宽度
	private boolean openOnLongPress;
	private BaseSwipeListener listener = new BaseSwipeListener();
	private int openedPosition = INVALID_POSITION;

	// 当前触摸
	private int touchSlop;
	private float downX;
	private float downY;
	/**
	 * The offset at ACTION_DOWN, so a drag on an already open row continues from its open offset
	 * instead of jumping back to 0.
	 */
	private float downTranslation;
	private View touchFront;
	private int touchPosition;
	private boolean swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** 左滑动作，只支持 0：显示背景 */
	public void setSwipeActionLeft(int swipeActionLeft) {
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/** 不做动画，直接移动 */
	public void setAnimationTime(long animationTime) {
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	public void setSwipeListViewListener(BaseSwipeListener listener) {
		this.listener = listener;
	}

	/**
	 * 在 Adapter.getView 中调用：恢复该行的打开状态，设置前景的点击
	 */
	public void recycleView(View convertView, final int position) {
		View front = convertView.findViewById(R.id.front);
		// Set on every bind, because a recycled row may still carry the offset of the position it
		// showed before.
		front.setTranslationX(position == openedPosition ? -openDistance() : 0);
		front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(position);
			}
		});
		if (openOnLongPress) {
			front.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openItem(position);
					return true;
				}
			});
		}
	}

	public void closeItem(int position) {
		View front = frontAt(position);
		if (front != null) {
			front.setTranslationX(0);
		}
		if (openedPosition == position) {
			openedPosition = INVALID_POSITION;
		}
	}

	public void closeOpenedItems() {
		// With nothing open this passes INVALID_POSITION; frontAt then finds no child, so nothing
		// changes.
		closeItem(openedPosition);
	}

	/**
	 * 移除一行：等当前事件处理完后回调 onItemsDeleted（调用方在此之后还会按 position 取数据）
	 */
	public void dismissItem(final int position) {
		closeOpenedItems();
		post(new Runnable() {
			@Override
			public void run() {
				listener.onItemsDeleted(new int[] { position });
			}
		});
	}

	private void openItem(int position) {
		if (openedPosition != position) {
			closeOpenedItems();
		}
		View front = frontAt(position);
		if (front != null) {
			front.setTranslationX(-openDistance());
			openedPosition = position;
		}
	}

	/** 打开时前景移动的距离 */
	private float openDistance() {
		// Example: a list 1080 pixels wide with offsetLeft 200 moves the front 880 pixels left,
		// leaving 200 pixels of it visible.
		return getWidth() - offsetLeft;
	}

	/** 可见行的前景视图，不可见时为 null */
	private View frontAt(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(R.id.front);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onTouchEvent(ev);
	}

	/**
	 * 处理横向滑动，正在滑动时返回 true
	 */
	private boolean handleSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swiping = false;
			touchFront = null;
			if (swipeMode != 0) {
				touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
				touchFront = frontAt(touchPosition);
			}
			if (touchFront != null) {
				downX = ev.getX();
				downY = ev.getY();
				downTranslation = touchFront.getTranslationX();
			}
			// Returns false so the down event still reaches the children and the ListView, which
			// keeps clicks and scrolling working until a swipe is recognized.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (touchFront == null) {
				return false;
			}
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (!swiping) {
				// Vertical movement past the slop is checked first, so a diagonal drag becomes a
				// scroll and this row is ignored for the rest of the gesture.
				if (Math.abs(dy) > touchSlop) {
					// 上下滚动，不再滑动该行
					touchFront = null;
					return false;
				}
				if (Math.abs(dx) <= touchSlop) {
					return false;
				}
				swiping = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				// 取消列表自身的按下/滚动状态
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// Passes a cancel copy straight to the ListView handler so its own pressed and
				// scroll state is reset; the copy is recycled right after.
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			// 只能向左，最多移到打开的位置
			touchFront.setTranslationX(Math.max(-openDistance(), Math.min(0, downTranslation + dx)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) {
				return false;
			}
			swiping = false;
			// Snaps open past half the distance: with openDistance 880, a release at -500 opens
			// the row and a release at -300 closes it.
			if (touchFront.getTranslationX() < -openDistance() / 2) {
				openItem(touchPosition);
			} else {
				closeItem(touchPosition);
			}
			touchFront = null;
			return true;
		}
		return false;
	}
}
