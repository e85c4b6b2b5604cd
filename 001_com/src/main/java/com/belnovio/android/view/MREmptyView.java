/*
 * Shows a placeholder message for an empty list. createEmptyView inflates a layout whose root must
 * be this class and fills in its text. setMessage takes either literal text or a string resource
 * and does nothing when the layout lacks the text view.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.molivideo.android.R;

public class MREmptyView extends LinearLayout {

    public MREmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MREmptyView(Context context) {
        super(context);
    }
    
    public static MREmptyView createEmptyView(Context context, String message)
    {
        LayoutInflater vi = LayoutInflater.from(context);
        // Inflated with no parent, so the caller must add it. A layout whose root is not
        // MREmptyView throws ClassCastException at this cast.
        MREmptyView toView = (MREmptyView)vi.inflate(R.layout.list_emptyview, null);
        toView.setMessage(message);
        return toView;
    }
    
    public void setMessage(String message)
    {
        TextView tvMessage = (TextView)findViewById(R.id.ListEmptyTextView);
        if(tvMessage != null) {
            tvMessage.setText(message);
        }
    }
    
    public void setMessage(int resId)
    {
        TextView tvMessage = (TextView)findViewById(R.id.ListEmptyTextView);
        if(tvMessage != null) {
            tvMessage.setText(resId);
        }
    }
}
