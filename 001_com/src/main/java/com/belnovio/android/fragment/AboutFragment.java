/*
 * Shows the About screen: a list with a single item view that shows the installed version name and
 * an HTML text with clickable links, plus rows and a button that open outside pages through VIEW
 * intents. onActivityCreated fills the item view that SingleAdapter builds and attaches a
 * ViewClick listener to each clickable view. ViewClick picks the target by view id. Rating also
 * writes the current day, encoded as a number, to two Setting keys.
 */
package com.belnovio.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.adapter.SingleAdapter;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.Date;

public class AboutFragment extends MRBaseFragment {
	@Override
	public void onCreateOptionsMenu(Menu menu) {}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return false; }
	
	@Override
	public void handleMessage(Message msg) {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setCustomActionBar(R.layout.mrtitleview_layout).setTitle(getString(R.string.menu_about));
		
		ListView list = (ListView)findViewById(R.id.AboutList);
		// The adapter builds the single item view itself, and getView returns it so its children
		// can be filled here. When it returns null, nothing below is set or wired.
		SingleAdapter adapter = new SingleAdapter(getActivity(), R.layout.about_item);
		View itemView = adapter.getView();
		list.setSelected(false);
		list.setAdapter(adapter);
		
		if(itemView != null) {
			String name = getActivity().getPackageName();
			String version = getString(R.string.about_version);
			String versionName = "";
			// If the package lookup fails, version stays the bare label and versionName stays
			// unchanged, and the HTML format string then receives that value.
			try {
				PackageManager pm = getActivity().getPackageManager();
				PackageInfo pi = pm.getPackageInfo(name, 0);
				versionName = pi.versionName;
				version = getString(R.string.about_version) + versionName;
			} catch(PackageManager.NameNotFoundException e) {
			}
			
			TextView text = (TextView)itemView.findViewById(R.id.AboutVersion);
			TextView htmlText = (TextView)itemView.findViewById(R.id.AboutHtml);
			TextView officialNetLayout = (TextView)itemView.findViewById(R.id.AboutOfficialNet);
			TextView officialBlockLayout = (TextView)itemView.findViewById(R.id.AboutOfficialBlock);
			LinearLayout recommendLayout = (LinearLayout)itemView.findViewById(R.id.AboutRecommendLayout);
			
			// The rating button is looked up in the fragment's root view, not in the list item.
			Button button = (Button)getView().findViewById(R.id.AboutRatingForMe);
			
			text.setText(version);
			// versionName fills the format argument of the HTML string, and LinkMovementMethod
			// makes its links respond to taps.
			htmlText.setText(Html.fromHtml(getString(R.string.setting_aboutreli_html, versionName)));
			htmlText.setMovementMethod(LinkMovementMethod.getInstance());
			
			
			recommendLayout.setOnClickListener(new ViewClick());
			officialNetLayout.setOnClickListener(new ViewClick());
			officialBlockLayout.setOnClickListener(new ViewClick());
			button.setOnClickListener(new ViewClick());
		}
	}
	
	class ViewClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The activity comes from a static accessor, and only the rating case checks it for
			// null before use.
			final MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
			Uri uri;
			switch(v.getId()) {
			case R.id.AboutRatingForMe:
				if(activity != null) {
					Date now = new Date();
					// Date.getYear counts from 1900 and getMonth from zero, so the value is the
					// year offset times 10000, plus the month index times 100, plus the day. Month
					// times 100 plus day never reaches 10000, so a later day always gives a larger
					// number.
					int curDate = now.getYear()*10000 + now.getMonth()*100 + now.getDate();
					uri = Uri.parse(activity.getString(R.string.comments_url));
					Intent rating = new Intent("android.intent.action.VIEW", uri);
					try {
						activity.startActivity(rating);
					}
					catch(ActivityNotFoundException e)
					{
						MRUtility.handleActivityNotFoundError(uri);
					}
					// Both keys get the same encoded day, whether or not a viewer was found.
					Setting.setConfig("rate_rated", Integer.toString(curDate));
  					Setting.setConfig("rate_date", Integer.toString(curDate));
					
				}
				break;
			case R.id.AboutOfficialNet:
				uri = Uri.parse("http://www.videoapp.example/");
				Intent web = new Intent("android.intent.action.VIEW", uri); 
				try {
					activity.startActivity(web);
				}
				catch(ActivityNotFoundException e) {}
				break;
			case R.id.AboutOfficialBlock:
				uri = Uri.parse("http://weibo.com/videoapp");
				Intent blog = new Intent("android.intent.action.VIEW", uri); 
				try {
					activity.startActivity(blog);
				}
				catch(ActivityNotFoundException e) { }
				break;
			case R.id.AboutRecommendLayout:
				uri = Uri.parse("market://details?id=com.belnovio.android");
				Intent it = new Intent("android.intent.action.VIEW",uri);
				try {
					// This case starts the intent through the fragment rather than the static
					// activity and swallows any exception, so nothing happens if no app handles
					// the market link.
					startActivity(it);
				}
				catch(Exception e) {}
				break;
			default:
				break;
			}
		}
		
	}

}
