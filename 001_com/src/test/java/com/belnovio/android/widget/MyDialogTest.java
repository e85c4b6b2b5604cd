/*
 * Tests the MyDialog builder against a plain Activity: a positive button set after create() must
 * still dismiss the created dialog before calling its listener, and a single-choice list must
 * report the clicked row while the dialog stays open.
 */
package com.belnovio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.molivideo.android.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyDialogTest {
	/**
	 * JUnit makes a new instance per case, so every case gets a fresh activity.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void buttonSetAfterCreateDismissesThenCallsListener() {
		final MyDialog builder = new MyDialog(activity).setTitle(R.string.ok).setMessage("m");
		// The dialog is created before the button is set, so the later setPositiveButton must
		// still reach this dialog.
		final Dialog dialog = builder.create(null);
		final ArrayList<Boolean> showingWhenCalled = new ArrayList<Boolean>();
		builder.setPositiveButton(R.string.ok, new View.OnClickListener() {
			public void onClick(View v) {
				// Records whether the dialog was still showing when the listener ran; false shows
				// that dismissal happens first.
				showingWhenCalled.add(dialog.isShowing());
			}
		});
		dialog.show();
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		// The title also uses R.string.ok, so the text matches twice and the last match is taken
		// as the button.
		found.get(found.size() - 1).performClick();
		assertEquals(1, showingWhenCalled.size());
		assertFalse(showingWhenCalled.get(0));
		assertFalse(builder.isShowing());
	}

	@Test
	public void singleChoiceListIsCheckableAndReportsTheRow() {
		final int[] picked = { -1 };
		Dialog dialog = new MyDialog(activity).setSingleChoiceItems(new String[] { "a", "b" }, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				picked[0] = which;
			}
		}).create(null);
		dialog.show();
		ListView list = (ListView) dialog.findViewById(R.id.DialogContentList);
		list.setItemChecked(1, true);
		// Row 1 is checked and clicked; the listener must get which = 1, and the dialog must stay
		// open after the pick.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals(1, picked[0]);
		assertTrue(dialog.isShowing());
	}
}
