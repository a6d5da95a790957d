package cn.com.hl.swipelistview;

/**
 * SwipeListView 事件监听，按需重写
 */
public class BaseSwipeListener {

	/** 点击某行的前景视图 */
	public void onItemClick(int position) {
	}

	/** dismissItem 移除的行（位置从大到小） */
	public void onItemsDeleted(int[] reverseSortedPositions) {
	}

	/** 多选状态改变 */
	public void onChoiceChanged(int position, int count, boolean checked) {
	}
}
