/*
 * Builds a strip of tab buttons from the filter conditions of one category, plus one sort tab, and
 * a drop-down list under the tapped tab. setCategory must be called once the view has its children
 * and a parent, because initView looks up the radio group and the sibling overlay
 * (webvideo_condition_list) through getParent. filterConditionMaps groups filters by type, and
 * selectedConditions keeps the chosen index for each tab, starting at 0. Tapping a tab calls
 * onClick, which fills the overlay. Picking a row calls onItemClick, which stores the index,
 * relabels the tab, notifies the listener with getConditions and closes the overlay through
 * dismissPopup. currentFilterName records which tab's list is open, or null when none is.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.belnovio.android.adapter.MRWebVideoConditionListAdapter;
import com.belnovio.android.widget.MRTabControlButton;
import com.belnovio.model.FilterCondition;
import com.belnovio.model.SortCondition;
import com.belnovio.model.WebVideoCondition;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MRWebVideoConditionView extends LinearLayout implements WebVideoCondition.WebVideoConditionProvider, View.OnClickListener, AdapterView.OnItemClickListener {
	private RadioGroup mConditionGroup = null;
	private Context mContext = null;
	private int categoryId;
	
	/**
	 * Flat filter list from FilterCondition for the current category; initView regroups it into
	 * filterConditionMaps.
	 */
	private ArrayList<FilterCondition> filterCondstions = null;
	private ArrayList<SortCondition> sortConditions = null;
	
	/**
	 * Maps a filter type to an ArrayList of its conditions, in the order they came from the source
	 * list; it is typed Object, so readers cast each value.
	 */
	private HashMap<String, Object> filterConditionMaps = new HashMap<String, Object>();
	/**
	 * Maps each tab's tag to the selected row index; the sort tab uses the local_sort string as
	 * its key.
	 */
	private HashMap<String, Integer> selectedConditions = new HashMap<String, Integer>();
	/**
	 * Tag of the tab whose list is open, or null; only dismissPopup assigns it.
	 */
	private String currentFilterName = null;
	private OnConditionChangeListener mConditionChangeListener;
	public MRWebVideoConditionView(Context context) {
		super(context);
		mContext = context;
	}

	public MRWebVideoConditionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public void setCategory(int cid)
	{
		categoryId = cid;
		initView();
	}
	
	/**
	 * Rebuilds everything, so calling it again for a new category first clears both maps and
	 * removes the old buttons; it stops early if the layout has no conditionGroup.
	 */
	private void initView()
	{
		mConditionGroup = (RadioGroup)this.findViewById(R.id.conditionGroup);
		if(mConditionGroup == null)
			return;
		filterConditionMaps.clear();
		selectedConditions.clear();
		mConditionGroup.removeAllViews();
		filterCondstions = FilterCondition.getFilterConditions(categoryId);
		sortConditions = SortCondition.getSortConditions();
		
		if(filterCondstions != null && filterCondstions.size() > 0) {
			for(FilterCondition condition : filterCondstions)
			{
				// The first filter of a type creates its list, so every key ends up with at least
				// one entry.
				if(!filterConditionMaps.containsKey(condition.filterType))
				{
					ArrayList<WebVideoCondition> filterList = new ArrayList<WebVideoCondition>();
					filterConditionMaps.put(condition.filterType, filterList);
				}
				ArrayList<WebVideoCondition> filterList = (ArrayList<WebVideoCondition>) filterConditionMaps.get(condition.filterType);
				filterList.add(condition);
			}
		}
		// Buttons follow HashMap key order, not the order of the source list.
		for(String key : filterConditionMaps.keySet())
		{
			ArrayList<WebVideoCondition> filterList = (ArrayList<WebVideoCondition>) filterConditionMaps.get(key);
			if(filterList != null && filterList.size() > 0){
				// Each group starts on its first row, so getConditions returns one item per tab
				// even before the user picks anything.
				selectedConditions.put(key, 0);
			}
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup buttonView = (ViewGroup)mInflater.inflate(R.layout.webvideo_condition_button, null);
			RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
			mConditionGroup.addView(buttonView, p);
			MRTabControlButton button = (MRTabControlButton)buttonView.findViewById(R.id.WebConditionButton);
			if(button != null)
			{
				button.setText(key);
				button.setTag(key);
				button.setChecked(false);
				button.setOnClickListener(this);
			}
		}
		
		// The sort tab is added only when sort conditions exist, and it is always placed after the
		// filter tabs.
		if(sortConditions != null && sortConditions.size() > 0)
		{
			selectedConditions.put(mContext.getString(R.string.local_sort),  0);
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup buttonView = (ViewGroup)mInflater.inflate(R.layout.webvideo_condition_button, null);
			RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
			mConditionGroup.addView(buttonView, p);
			MRTabControlButton button = (MRTabControlButton)buttonView.findViewById(R.id.WebConditionButton);
			if(button != null)
			{
				button.setText(getResources().getString(R.string.local_sort));
				button.setTag(mContext.getString(R.string.local_sort));
				button.setChecked(false);
				button.setOnClickListener(this);
			}
		}
		
		// Assumes the parent is a View that holds the overlay and its blank area as siblings of
		// this strip.
		ViewParent parent = getParent();
		View conditionLayout = ((View)parent).findViewById(R.id.webvideo_condition_list);
		
		if(conditionLayout != null && conditionLayout instanceof ViewGroup)
		{
			conditionLayout.setFocusable(true);
			conditionLayout.setFocusableInTouchMode(true);

			// Returning true consumes every touch on the overlay, so taps do not reach the content
			// underneath.
			conditionLayout.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			// Back closes the overlay; this works only while the overlay has focus, which onClick
			// requests.
			conditionLayout.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					if(KeyEvent.KEYCODE_BACK == keyCode)
					{
						dismissPopup(null);
						handled = true;
					}
					return handled;
				}
				
			});
		}
		
		View blankLayout = ((View)parent).findViewById(R.id.webvideo_condition_list_blank);
		if(blankLayout != null)
		{
			blankLayout.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					dismissPopup(null);
				}});
		}
	}
	
	/**
	 * Returns one condition per entry of selectedConditions, in HashMap order. Example: type
	 * "Area" has 3 rows with index 2 chosen, and sort has 2 rows with index 0. The result then
	 * holds Area's third entry and the first sort condition.
	 */
	public List<WebVideoCondition> getConditions(int categoryId) {
		ArrayList<WebVideoCondition> result = new ArrayList<WebVideoCondition>();
		if(selectedConditions != null && selectedConditions.size() > 0)
		{
			for(Map.Entry<String, Integer> item : selectedConditions.entrySet())
			{
				String key = item.getKey();
				if(mContext.getString(R.string.local_sort).equals(key))
				{
					result.add(sortConditions.get(item.getValue()));
				}
				else
				{
					ArrayList<WebVideoCondition> filterList = (ArrayList<WebVideoCondition>) filterConditionMaps.get(key);
					if(filterList != null && item.getValue() != null)
					{
						result.add(filterList.get(item.getValue()));
					}
				}
			}
		}
		

		return result;
	}

	public void onClick(View segmentedButton) {
		View conditionLayout;
		if(segmentedButton instanceof MRTabControlButton)
		{
			ViewParent parent = getParent();
			conditionLayout = ((View)parent).findViewById(R.id.webvideo_condition_list);
			if(conditionLayout != null && conditionLayout instanceof ViewGroup)
			{
				// Reference comparison works here because currentFilterName is the same tag object
				// that dismissPopup stored from this button, so a second tap on the open tab
				// closes it.
				if(currentFilterName == (String)segmentedButton.getTag())
				{
					dismissPopup(null);
				}
				else
				{
					// Stores the tag and clears any earlier list before the new one is built; the
					// lookups below read currentFilterName, so this call must come first.
					dismissPopup((String)segmentedButton.getTag());
					conditionLayout.setVisibility(View.VISIBLE);
					conditionLayout.requestFocus();
					
					ArrayList<WebVideoCondition> conditions = null;
					
					if(mContext.getString(R.string.local_sort).equals(currentFilterName))
					{
						// Sort conditions are copied into a list of the base type so that both
						// cases feed the same adapter.
						conditions = new ArrayList<WebVideoCondition>();
						for(SortCondition con : sortConditions)
						{
							conditions.add(con);
						}
					}
					else
						conditions = (ArrayList<WebVideoCondition>) filterConditionMaps.get(currentFilterName);
					
					if(conditions != null && conditions.size() > 0)
					{
						Integer currentSelected = selectedConditions.get(currentFilterName);
					
						LayoutInflater mInflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						ListView contentList = (ListView)mInflater.inflate(R.layout.webvideo_condition_list, null);
						
						MRWebVideoConditionListAdapter adpater = new MRWebVideoConditionListAdapter(conditions, currentSelected);
						contentList.setAdapter(adpater);
						// Scrolls to the stored row so the current choice is visible when the list
						// opens.
						contentList.setSelection(currentSelected);
						contentList.setOnItemClickListener(this);
						
						View innerLayout = conditionLayout.findViewById(R.id.webvideo_condition_list_layout);
						if(innerLayout != null && innerLayout instanceof ViewGroup)
						{
							((ViewGroup)innerLayout).addView(contentList);
						}
					}
				}
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is stored before the name lookup, and the lookups below keep it within
		// range.
		selectedConditions.put(currentFilterName, position);
		String conditionName = null;
		
		if(mContext.getString(R.string.local_sort).equals(currentFilterName))
		{
			if(sortConditions.size() > position)
			{
				conditionName = sortConditions.get(position).name;
			}
		}
		else
		{
			ArrayList<WebVideoCondition> filterList = (ArrayList<WebVideoCondition>) filterConditionMaps.get(currentFilterName);
			if(filterList != null && filterList.size() > position)
				conditionName = filterList.get(position).name;
		}
		
		if(conditionName != null && currentFilterName != null)
		{
			ViewParent parentView = getParent();
			View innerLayout = ((View)parentView).findViewById(R.id.webvideo_condition_list_layout);
			if(innerLayout != null && innerLayout instanceof ViewGroup)
			{
				for(int i=0; i<mConditionGroup.getChildCount(); i++)
				{
					View button = mConditionGroup.getChildAt(i).findViewById(R.id.WebConditionButton);
					if(button != null && button instanceof MRTabControlButton)
					{
						// The tag match ignores case, and only the first matching tab gets the
						// chosen name as its label.
						if(currentFilterName.equalsIgnoreCase((String)button.getTag()))
						{
							((MRTabControlButton)button).setText(conditionName);
							break;
						}
					}
				}
			}
		}
		if(mConditionChangeListener != null)
			mConditionChangeListener.OnConditionChanged(getConditions(categoryId));
		// Passing null closes the overlay and unchecks every tab.
		dismissPopup(null);
	}
	
	public void setOnConditionChangeListener(OnConditionChangeListener listener)
	{
		mConditionChangeListener = listener;
	}
	
	
	/**
	 * Sets the open tab (null for none), hides the overlay, drops its list, and leaves checked
	 * only the button whose tag equals currentTag, ignoring case.
	 */
	public void dismissPopup(String currentTag)
	{
		currentFilterName = currentTag;
		ViewParent parent = getParent();
		View conditionLayout = ((View)parent).findViewById(R.id.webvideo_condition_list);
		if(conditionLayout != null && conditionLayout instanceof ViewGroup)
		{
			conditionLayout.setVisibility(View.GONE);
			View innerLayout = conditionLayout.findViewById(R.id.webvideo_condition_list_layout);
			if(innerLayout != null && innerLayout instanceof ViewGroup)
			{
				((ViewGroup)innerLayout).removeAllViews();
			}
			
			for(int i=0; i<mConditionGroup.getChildCount(); i++)
			{
				View button = mConditionGroup.getChildAt(i).findViewById(R.id.WebConditionButton);
				if(button != null && button instanceof MRTabControlButton)
				{
					((MRTabControlButton)button).setChecked(currentTag == null?false:currentTag.equalsIgnoreCase((String)button.getTag()));
				}
			}
		}
	}
	
	public interface OnConditionChangeListener {
		public void OnConditionChanged(List<WebVideoCondition> condition);
	}
}
