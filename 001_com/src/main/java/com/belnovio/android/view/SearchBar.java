/*
 * A compound search field made of a text box, a clear button and a right-hand button that reads
 * either as cancel or as the go text. The hosting Context must implement SearchBarDelegate:
 * gaining focus calls onSearch, losing it calls offSearch, and submitting calls search. The right
 * button's label follows the trimmed query, showing cancel when it is empty, and goSearch reads
 * that label to decide whether to search. Every submit path ends with clearFocus, which runs the
 * focus listener and so hides the keyboard and buttons.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

public class SearchBar extends LinearLayout {

	public SearchBar(Context context) {
		super(context);
		_context = context;
		LayoutInflater.from(context).inflate(R.layout.searchbar, this, true);
		init();
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		LayoutInflater.from(context).inflate(R.layout.searchbar, this, true);
		init();
	}

	/**
	 * This defaults to the search_title string in init. setGoText only stores the value, so the
	 * button shows it at the next focus gain or text change.
	 */
	private String _goText;

	public void setGoText(String value) {
		_goText = value;

	}

	public void setGoTextColor(int value) {
		SearchRightBtn.setTextColor(value);

	}

	public void setGoTextBackground(int value) {
		SearchRightBtn.setBackgroundColor(value);

	}

	private String _hintText;

	public void setHintText(String value) {
		_hintText = value;
		// In layout-editor preview init returns early, so SearchText stays null and only the
		// stored value is kept. An empty hint is ignored.
		if (!Utility.stringIsEmpty(_hintText) && SearchText != null) {
			SearchText.setHint(_hintText);
		}
	}

	/**
	 * The bar casts its Context to this interface; a context that does not implement it throws
	 * ClassCastException on the first focus change or search.
	 */
	public interface SearchBarDelegate {
		public void search(String text);

		public void onSearch();

		public void offSearch();
	}

	private Context _context;

	private void init() {
		// The editor preview skips all wiring, and the view fields stay null.
		if (isInEditMode())
			return;
		_goText = getResources().getString(R.string.search_title);
		SearchText = (EditText) findViewById(R.id.SearchTextView);
		SearchClearBtn = (ImageButton) findViewById(R.id.SearchTextBtn);
		SearchRightBtn = (Button) findViewById(R.id.SearchGoBtn);
		if (!Utility.stringIsEmpty(_hintText)) {
			SearchText.setHint(_hintText);
		}
		SearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the keyboard's search action is consumed; other actions return false and
				// get their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					goSearch();
					result = true;
				}
				return result;
			}
		});
		SearchText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Whitespace-only text trims to length 0. For example, "  " gives the cancel label
				// and a hidden clear button, while " a" gives the go text and shows clear.
				if (hasFocus == true) {
					InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					SearchRightBtn.setVisibility(View.VISIBLE);
					String text = SearchText.getText().toString().trim();
					SearchRightBtn.setText(text.length() == 0 ? getResources().getString(R.string.quitcloud_cancel) : _goText);
					SearchClearBtn.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
					((SearchBarDelegate) _context).onSearch();

				} else {
					InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					SearchRightBtn.setVisibility(View.GONE);
					SearchClearBtn.setVisibility(View.GONE);
					((SearchBarDelegate) _context).offSearch();
				}
			}
		});
		SearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Updates happen only while focused, so text set programmatically on an unfocused
				// bar leaves the hidden buttons alone.
				if (SearchText.isFocused()) {
					String text = SearchText.getText().toString().trim();
					if (text.length() == 0) {
						SearchRightBtn.setText(getResources().getString(R.string.quitcloud_cancel));
						SearchClearBtn.setVisibility(View.GONE);
					} else {
						SearchRightBtn.setText(_goText);
						SearchClearBtn.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});
		SearchClearBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text runs afterTextChanged, which switches the label to cancel and
				// hides this button.
				SearchText.setText("");
			}
		});
		SearchRightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goSearch();
			}
		});
		// The bar starts unfocused, so the buttons begin hidden.
		SearchText.clearFocus();

	}

	/**
	 * Hides only the keyboard; focus, buttons and the delegate are left unchanged.
	 */
	public void hideInputKey() {
		if (_context != null && !(SearchText == null)) {
			InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(SearchText.getWindowToken(), 0);
		}
	}

	public void goSearch() {
		// the button shows the cancel text while the query is empty
		if (SearchRightBtn.getText().toString().equals(getResources().getString(R.string.quitcloud_cancel)) == false)
			((SearchBarDelegate) _context).search(SearchText.getText().toString());
		SearchText.clearFocus();
	}

	public EditText SearchText;
	public ImageButton SearchClearBtn;
	public Button SearchRightBtn;

	public void setText(String text) {
		SearchText.setText(text);
	}

	public void setTextColor(int color) {
		SearchText.setTextColor(color);
	}

	public void setTextAndSearch(String text) {
		setText(text);

		((SearchBarDelegate) _context).search(text);
		SearchText.clearFocus();
	}

}
