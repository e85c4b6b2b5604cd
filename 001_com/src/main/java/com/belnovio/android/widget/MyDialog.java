/*
 * The constructor builds one vertical root holding the title, the message and a row of two
 * equal-width buttons, all hidden until a setter fills them, and each setter returns this so calls
 * chain. Views added later go in above the button row. create wraps the root in a title-less
 * Dialog, and it must run before dismiss, isShowing or a list tap can reach that dialog.
 */
package com.belnovio.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.molivideo.android.R;

/**
 * Builds the app's alert dialogs: title, message, added views or a single-choice list, and two
 * buttons. The views exist from the start, so whatever is set after create still shows. A button
 * dismisses the dialog, then calls its listener.
 */
public class MyDialog {
	private Context mContext;
	/**
	 * Null until create runs; dismiss and isShowing check for that, and the list listener reads it
	 * only at tap time.
	 */
	private Dialog mDialog;
	private LinearLayout mRoot;
	private TextView mTitle;
	private TextView mMessage;
	private Button mPositive;
	private Button mNegative;

	public MyDialog(Context context) {
		mContext = context;
		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mTitle = new TextView(context);
		mMessage = new TextView(context);
		mPositive = new Button(context);
		mNegative = new Button(context);
		LinearLayout buttons = new LinearLayout(context);
		// Width 0 with weight 1 splits the row evenly, and a button left GONE takes no share, so a
		// lone button fills the row.
		buttons.addView(mPositive, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(mNegative, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Hidden from the start, so a dialog shows only the parts a setter has made visible.
		for (View view : new View[] { mTitle, mMessage, mPositive, mNegative })
			view.setVisibility(View.GONE);
		mRoot.addView(mTitle);
		mRoot.addView(mMessage);
		mRoot.addView(buttons);
	}

	public MyDialog setIcon(int iconId) {
		// Puts the icon left of the title text but does not make the title visible, so the icon
		// shows only once a title is set.
		mTitle.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		return this;
	}

	public MyDialog setTitle(int titleId) {
		return setTitle(mContext.getString(titleId));
	}

	public MyDialog setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog setTitleGravity(int gravity) {
		mTitle.setGravity(gravity);
		return this;
	}

	public MyDialog setMessage(int messageId) {
		return setMessage(mContext.getString(messageId));
	}

	public MyDialog setMessage(String message) {
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog setHtml(String html) {
		mMessage.setText(Html.fromHtml(html));
		mMessage.setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog addView(int layoutId) {
		// Inflated against mRoot so the layout's root parameters apply, but not attached here;
		// addView places it.
		return addView(LayoutInflater.from(mContext).inflate(layoutId, mRoot, false));
	}

	/** Added views go above the buttons. */
	public MyDialog addView(View view) {
		// Index childCount - 1 is the button row's slot: a fresh root holds title, message and
		// buttons, so the first added view goes to index 2 and pushes the buttons to 3.
		mRoot.addView(view, mRoot.getChildCount() - 1);
		return this;
	}

	/** A ListView R.id.DialogContentList in single-choice mode; a tap checks the row and tells the listener. */
	public MyDialog setSingleChoiceItems(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener) {
		ListView list = new ListView(mContext);
		list.setId(R.id.DialogContentList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_single_choice, items));
		list.setItemChecked(checkedItem, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null)
					listener.onClick(mDialog, position);
			}
		});
		return addView(list);
	}

	public MyDialog setPositiveButton(int textId, View.OnClickListener listener) {
		setButton(mPositive, textId, listener);
		return this;
	}

	public MyDialog setNegativeButton(int textId, View.OnClickListener listener) {
		setButton(mNegative, textId, listener);
		return this;
	}

	private void setButton(Button button, int textId, final View.OnClickListener listener) {
		button.setText(textId);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing before the listener runs means a listener that opens another dialog
				// does so after this one is gone.
				dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}

	/** onCancel, if given, runs when the dialog is cancelled (Back or a touch outside). */
	public Dialog create(final View.OnClickListener onCancel) {
		mDialog = new Dialog(mContext);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mRoot);
		if (onCancel != null)
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// The cancel listener gets the root view, since a cancel has no button to
					// pass.
					onCancel.onClick(mRoot);
				}
			});
		return mDialog;
	}

	public boolean isShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	public void dismiss() {
		if (mDialog != null)
			mDialog.dismiss();
	}

	public View findViewById(int id) {
		return mRoot.findViewById(id);
	}
}
