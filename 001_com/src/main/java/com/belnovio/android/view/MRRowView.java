/*
 * Builds a settings-style row with an icon, name, description, right-hand text and a next arrow,
 * any of which the layout may omit. The content layout and initial values come from XML
 * attributes; alternatively, createRowView inflates a layout whose root is this class.
 * setContentView binds the child views, and every setter skips missing views, null strings and
 * resource ids of zero or less.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.molivideo.android.R;

public class MRRowView extends LinearLayout {
    private ImageView _rowIcon;
    private TextView _rowName;
    private TextView _rowDesc;
    private TextView _rowText;
    private ImageView _rowNext;
    public MRRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index within the MRRowView styleable: 0 is the content layout, 1
        // the icon, 2 the name and 3 the description.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MRRowView);
        setContentView(a.getResourceId(0, 0));
        setRowIcon(a.getResourceId(1, 0));
        setRowName(a.getString(2));
        // The string form is applied first. A resource reference is then applied again here, while
        // a literal string yields id 0 and is skipped.
        setRowName(a.getResourceId(2, 0));
        setRowDesc(a.getString(3));
        setRowDesc(a.getResourceId(3, 0));
        a.recycle();
    }
    
    public MRRowView(Context context) {
        super(context);
    }
    
    public static MRRowView createRowView(Context context, int layoutId)
    {
        LayoutInflater vi = LayoutInflater.from(context);
        MRRowView toView = (MRRowView)vi.inflate(layoutId, null);
        // Passing 0 only binds the child views already inflated from the layout, without inflating
        // anything more.
        toView.setContentView(0);
        return toView;
    }
    
    public void setContentView(int layoutId) {
        if(layoutId > 0)
            LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        _rowIcon = (ImageView) findViewById(R.id.RowIcon);
        _rowName = (TextView) findViewById(R.id.RowName);
        _rowDesc = (TextView) findViewById(R.id.RowDesc);
        _rowText = (TextView) findViewById(R.id.RowText);
        _rowNext = (ImageView) findViewById(R.id.RowNext);
    }
    
    public void setRowIcon(int resId) {
        if(_rowIcon != null && resId > 0)
            _rowIcon.setImageResource(resId);
    }
    
    public void setRowName(int resId) {
        if(_rowName != null && resId > 0)
            _rowName.setText(resId);
    }
    
    public void setRowName(String name) {
        if(_rowName != null && name != null)
            _rowName.setText(name);
    }
    
    public void setRowDesc(int resId) {
        if(_rowDesc != null && resId > 0)
            _rowDesc.setText(resId);
    }
    
    public void setRowDesc(String desc) {
        if(_rowDesc != null && desc != null)
            _rowDesc.setText(desc);
    }
    
    public void setRowText(int resId) {
        if(_rowText != null && resId > 0)
            _rowText.setText(resId);
    }
    
    public void setRowText(String text) {
        if(_rowText != null && text != null)
            _rowText.setText(text);
    }
    public void hideRightView()
    {
        if(_rowText != null)
            _rowText.setVisibility(View.GONE);
        if(_rowNext != null)
            _rowNext.setVisibility(View.GONE);
    }
}
