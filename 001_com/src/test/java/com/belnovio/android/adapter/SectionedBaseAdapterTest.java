/*
 * Checks how the sectioned adapter turns flat list positions into section headers and items, and
 * how a pinned-header list reports clicks on them. The first test walks every flat position of the
 * fixed adapter below. The second test puts that adapter behind a list with an extra header view
 * and logs which section or item each click reaches.
 */
package com.belnovio.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belnovio.android.view.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SectionedBaseAdapterTest {
	/** Sections of 2, 0 and 3 items; items are "section.position". */
	private SectionedBaseAdapter adapter = new SectionedBaseAdapter() {
		public Object getItem(int section, int position) {
			return section + "." + position;
		}

		public long getItemId(int section, int position) {
			return section * 10 + position;
		}

		public int getSectionCount() {
			return 3;
		}

		public int getCountForSection(int section) {
			return new int[] { 2, 0, 3 }[section];
		}

		public View getItemView(int section, int position, View convertView, ViewGroup parent) {
			return null;
		}

		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			return null;
		}
	};

	@Test
	public void headersAndItemsMapToTheirSections() {
		// Each section gets one header row, and that includes the empty middle section. So the
		// count is 3 headers plus 2 + 0 + 3 items, which is 8.
		assertEquals(8, adapter.getCount());
		int[] sections = { 0, 0, 0, 1, 2, 2, 2, 2 };
		// A value of -1 marks a header row. Position 3 is section 1's header, and no item row
		// follows it because that section has no items.
		int[] inSection = { -1, 0, 1, -1, -1, 0, 1, 2 };
		for (int position = 0; position < 8; position++) {
			assertEquals(sections[position], adapter.getSectionForPosition(position));
			assertEquals(inSection[position], adapter.getPositionInSectionForPosition(position));
		}
		// Position 3 is a header, so getItem returns null and never calls the section item lookup.
		assertNull(adapter.getItem(3));
		assertEquals("2.1", adapter.getItem(6));
		// Position 6 is section 2, item 1, so the id is 2 * 10 + 1 = 21.
		assertEquals(21, adapter.getItemId(6));
	}

	@Test
	public void clicksPastTheListHeadersReachSectionAndRow() {
		PinnedHeaderListView list = new PinnedHeaderListView(RuntimeEnvironment.getApplication());
		list.addHeaderView(new TextView(RuntimeEnvironment.getApplication()));
		list.setAdapter(adapter);
		final StringBuilder clicks = new StringBuilder();
		// The listener gets the list's header-view count, so list positions past the added
		// TextView map back onto adapter positions, as the expected log shows.
		list.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener(list.getHeaderViewsCount()) {
			public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
				clicks.append("item " + section + "." + position + ";");
			}

			public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {
				clicks.append("header " + section + ";");
			}
		});
		int headers = list.getHeaderViewsCount();
		// Adapter position 3 is section 1's header, and adapter position 7 is section 2's third
		// item (index 2).
		list.performItemClick(null, headers + 3, 0);
		list.performItemClick(null, headers + 7, 0);
		// The expected log has no entry for this click, so position 1 reaches neither a section
		// header nor an item.
		list.performItemClick(null, 1, 0);
		assertEquals("header 1;item 2.2;", clicks.toString());
	}
}
