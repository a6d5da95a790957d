/*
 * Exercises AlertDialog2 built by its Builder on a plain Robolectric activity: title, message, a
 * single-choice list in the custom panel, and the positive and negative buttons. Every listener
 * comes from record, which appends its name and the which value to clicks. One string can
 * therefore check both which listeners fired and in what order.
 */
package com.alipay.android.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.hl.R;

@RunWith(RobolectricTestRunner.class)
public class AlertDialog2Test {
	private final List<String> clicks = new ArrayList<String>();

	private DialogInterface.OnClickListener record(final String name) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(name + which);
			}
		};
	}

	private void click(AlertDialog2 dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling the main looper runs any work the click posted, such as the dismissal or the
		// listener, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void builderShowsTitleMessageListAndTwoButtonsAndEachClickReachesItsListener() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AlertDialog2 dialog = new AlertDialog2.Builder(activity).setTitle("标题").setMessage("内容")
				.setPositiveButton("确定", record("ok")).setNegativeButton("取消", record("no"))
				.setSingleChoiceItems(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice,
						new String[] { "a", "b", "c" }), 1, record("item")).show();
		assertEquals("标题", ((TextView) dialog.findViewById(R.id.alipay_dialog_title)).getText().toString());
		assertEquals("内容", ((TextView) dialog.findViewById(R.id.alipay_dialog_message)).getText().toString());
		// The single-choice list is placed as the first child of the custom panel.
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.alipay_dialog_custom_panel)).getChildAt(0);
		assertEquals(3, list.getCount());
		// The checked position starts at 1, the value passed to setSingleChoiceItems.
		assertEquals(1, list.getCheckedItemPosition());
		// The item click reaches the item listener with which set to the position, so it records
		// "item2".
		shadowOf(list).performItemClick(2);
		assertEquals(2, list.getCheckedItemPosition());
		// The positive button reports which as -1 (DialogInterface.BUTTON_POSITIVE), giving
		// "ok-1", and dismisses the dialog.
		click(dialog, R.id.alipay_dialog_positive);
		assertFalse(dialog.isShowing());
		// The dialog is shown again so that the negative button can be tested; it reports -2
		// (BUTTON_NEGATIVE), giving "no-2".
		dialog.show();
		click(dialog, R.id.alipay_dialog_negative);
		assertFalse(dialog.isShowing());
		assertEquals("[item2, ok-1, no-2]", clicks.toString());
	}

	@Test
	public void oneButtonDialogShowsItsButtonPanel() {
		AlertDialog2 dialog = new AlertDialog2.Builder(Robolectric.setupActivity(Activity.class)).setMessage("内容")
				.setPositiveButton("确定", record("ok")).show();
		assertTrue(dialog.findViewById(R.id.alipay_dialog_positive).isShown());
		// With no negative button set, the negative button's view is hidden with GONE rather than
		// left empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.alipay_dialog_negative).getVisibility());
		click(dialog, R.id.alipay_dialog_positive);
		assertFalse(dialog.isShowing());
		assertEquals("[ok-1]", clicks.toString());
	}
}
