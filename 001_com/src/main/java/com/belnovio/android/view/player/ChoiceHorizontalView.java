package com.belnovio.android.view.player;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The aspect chooser: the choices side by side, each an icon over its title. Choice i stands for
 * the aspect mode the controller's getFrameSelectedIndex maps to i.
 */
public class ChoiceHorizontalView extends ChoiceView {
	private static final int[] ASPECTS = { 1, 3, 2 };

	private ChoiceHorizontalView(Context context, int selectIndex) {
		super(context, selectIndex);
	}

	public static ChoiceView create(int selectIndex, Context context, int[] titles, int[] icons, final PlayerController controller) {
		ChoiceHorizontalView view = new ChoiceHorizontalView(context, selectIndex);
		LinearLayout row = new LinearLayout(context);
		for (int i = 0; i < titles.length; i++) {
			TextView choice = new TextView(context);
			choice.setText(titles[i]);
			choice.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			choice.setSelected(i == selectIndex);
			final int aspect = ASPECTS[i];
			choice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.onOperationClickListener(1009, aspect);
					controller.dismissChoiceVerticalView();
				}
			});
			row.addView(choice);
		}
		view.addView(row);
		return view;
	}
}
