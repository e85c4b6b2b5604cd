/*
 * Builds the popup as a vertical column. The saved operation list takes the space left over, with
 * a down-arrow pointer and a button showing the current operation's icon below it. The pointer and
 * the button row get fixed ids so they can be found by id. A pick saves the swapped list through
 * Setting. Both a pick and a tap on the button close the popup through the panel.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnovio.android.adapter.OperationListAdapter;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

/**
 * The popup over a bottom operation button that reassigns it: the operation list with the
 * button's operation marked, then a pointer (MiddleImageView) and the button itself. A pick swaps
 * the picked operation into the button's place in the saved list.
 */
public class OperationListView extends LinearLayout {
	public OperationListView(Context context) {
		super(context);
	}

	public static OperationListView create(Context context, final int currentTag, final PlayerPanelView panel) {
		OperationListView view = new OperationListView(context);
		view.setOrientation(VERTICAL);
		final OperationListAdapter adapter = new OperationListAdapter(Setting.getPlayerOperationList(), currentTag);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Works on a clone, leaving the array getData returned unchanged.
				int[] tags = adapter.getData().clone();
				for (int i = 0; i < tags.length; i++) {
					// Example: tags {A,B,C} with currentTag A and a pick at position 2 saves
					// {C,B,A}. Picking A's own slot swaps it with itself. If currentTag is not in
					// the list, the list is saved as it was.
					if (tags[i] == currentTag) {
						tags[i] = tags[position];
						tags[position] = currentTag;
						break;
					}
				}
				Setting.setPlayerOperationList(tags);
				panel.dismissOperationListView();
			}
		});
		// Height 0 with weight 1 lets the list take whatever the pointer and button leave.
		view.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		ImageView pointer = new ImageView(context);
		pointer.setId(R.id.MiddleImageView);
		pointer.setImageResource(R.drawable.btn_arrow_down);
		view.addView(pointer);
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setId(R.id.OperationButtonLayout);
		ImageButton button = new ImageButton(context);
		button.setId(R.id.OperationCurrentImageButton);
		button.setImageResource(OperationListAdapter.getIconResIdByTag(currentTag));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the current operation's button closes the popup without changes.
				panel.dismissOperationListView();
			}
		});
		buttonLayout.addView(button);
		view.addView(buttonLayout);
		return view;
	}
}
