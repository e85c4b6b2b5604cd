/*
 * Builds a ChoiceView holding a ListView whose ChoiceverticalviewAdapter starts with the mark at
 * selectIndex. Each click goes to the controller with the operation tag.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnovio.android.adapter.ChoiceverticalviewAdapter;

import java.util.ArrayList;

/**
 * A list chooser: a pick sends operation tag with values[i] (or the title when there are no
 * values), then closes the chooser or just moves the mark to the pick.
 */
public class ChoiceVerticalView extends ChoiceView {
	private ListView _listView;

	private ChoiceVerticalView(Context context, int selectIndex) {
		super(context, selectIndex);
	}

	public static ChoiceView create(int selectIndex, final int tag, Context context, final ArrayList<String> titles, int[] icons,
			final Object[] values, final PlayerController controller, final boolean closeOnSelect) {
		ChoiceVerticalView view = new ChoiceVerticalView(context, selectIndex);
		final ChoiceverticalviewAdapter adapter = new ChoiceverticalviewAdapter(icons, titles, selectIndex);
		view._listView = new ListView(context);
		view._listView.setAdapter(adapter);
		view._listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// values, when given, must be at least as long as titles, since the position
				// indexes it directly.
				controller.onOperationClickListener(tag, values != null ? values[position] : titles.get(position));
				// With closeOnSelect false the chooser stays open and only the mark moves to the
				// pick.
				if (closeOnSelect)
					controller.dismissChoiceVerticalView();
				else
					adapter.setSelectedIndex(position);
			}
		});
		// Fills the space below the title view that ChoiceView added first.
		view.addView(view._listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void initChoiceView() {
		// Index 0 already shows at the top, so only later choices need scrolling into view.
		if (_selectIndex > 0)
			_listView.setSelection(_selectIndex);
	}
}
