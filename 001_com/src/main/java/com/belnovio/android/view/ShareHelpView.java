/*
 * One page of a three-page guide: the constructor inflates the page layout and sets its top and
 * center images by index. The last page also reveals a start button that finishes the hosting
 * Activity.
 */
package com.belnovio.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.molivideo.android.R;

public class ShareHelpView extends LinearLayout {

	public ShareHelpView(Context context,int index) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.share_helpitem_layout,
				this, true);
		inintView(context,index);
	}

	public ShareHelpView(Context context, AttributeSet attrs,int index) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.share_helpitem_layout,
				this, true);
		inintView(context,index);
		
	}

	private void inintView(Context context,int index) {

		// The context is cast to Activity when clicked, so this view must be created with an
		// Activity context.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context != null) {
					((Activity) context).finish();
				}
			}
		};

		int[] topImageId = { R.drawable.img_bootpage1,
				R.drawable.img_bootpage2, R.drawable.img_bootpage3 };
		int[] centerImageId = { R.drawable.writing_bootpage1,
				R.drawable.writing_bootpage2, R.drawable.writing_bootpage3 };
		ImageView topImageView = (ImageView) findViewById(R.id.TopImageView);
		ImageView centerImageView = (ImageView) findViewById(R.id.BottomImageView);
		Button startButton = (Button) findViewById(R.id.StartButton);
		
		// Out-of-range indexes fall back to the first page; for example, 5 or -1 both show page 0.
		if (index >= topImageId.length || index < 0) {
			index = 0;
		}
		
		// only the last page shows the start button
		if(index == topImageId.length -1){
			// With three pages, only index 2 reaches here; other pages keep the button as the
			// layout defines it.
			startButton.setVisibility(View.VISIBLE);
			startButton.setOnClickListener(listener);
		}

		topImageView.setImageResource(topImageId[index]);
		centerImageView.setImageResource(centerImageId[index]);
	}

	
}
