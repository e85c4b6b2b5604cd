/*
 * Builds a local list of two videos with stored media info and a sample image, then waits until
 * the main screen has written them to the widget preferences. It then checks that the widget shows
 * two samples and that play broadcasts for seq 1 and 2 open the player on the two different files.
 */
package com.belnovio.android;

import static com.belnovio.android.activity.Screens.idleUntil;
import static com.belnovio.android.activity.Screens.video;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.Screens;
import com.belnovio.android.fragment.LocalFragment;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MReliWidgetProviderTest {

	@Test
	public void showsTwoVideosOfTheLocalListAndATapPlaysOne() throws Exception {
		WebServiceStub server = new WebServiceStub();
		MReliPlayerActivity main = Screens.launch(server);
		try {
			VideoData.RefreshVideoFolders();
			VideoData.RefreshAllVideoFiles();
			File a = video("Movies/a.mp4", 10);
			File b = video("Movies/b.mp4", 10);
			VideoData.addVideoFolder(a.getParent());
			File sample = new File(a.getParent(), "a.png");
			new FileOutputStream(sample).close();
			DatabaseHelper db = DatabaseHelper.getInstance();
			// Both files get media info with a duration of 1000 and the same empty PNG as their
			// sample.
			db.updateVideoMediaInfo(a.getPath(), 1000, sample.getPath(), null);
			db.updateVideoMediaInfo(b.getPath(), 1000, sample.getPath(), null);
			db.close();
			Application app = RuntimeEnvironment.getApplication();
			main.initMainView(4, null);
			// The wait ends only when the main fragment is a LocalFragment and the "video" entry
			// of the "moliwidget" preferences names b.mp4, so the widget is created after that
			// entry is written.
			idleUntil(() -> main.getMainFragment() instanceof LocalFragment
					&& app.getSharedPreferences("moliwidget", 0).getString("video", "").contains("b.mp4"));

			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
			int id = widgets.createWidget(MReliWidgetProvider.class, R.layout.widget);
			View view = widgets.getViewFor(id);
			assertEquals(View.VISIBLE, view.findViewById(R.id.VideoSample1).getVisibility());
			assertEquals(View.VISIBLE, view.findViewById(R.id.VideoSample2).getVisibility());
			HashSet<String> played = new HashSet<String>();
			for (int seq = 1; seq <= 2; seq++) {
				// The provider is called directly with each seq, and each call must start one
				// activity, which is read back before the next.
				new MReliWidgetProvider().onReceive(app, new Intent("com.belnovio.android.action.widget.play").putExtra("seq", seq));
				Intent intent = shadowOf(app).getNextStartedActivity();
				assertEquals(MReliPlayerActivity.class.getName(), intent.getComponent().getClassName());
				played.add(intent.getStringExtra("file"));
			}
			// Two distinct paths show that the two seq values map to different videos.
			assertEquals(2, played.size());
			assertEquals(true, played.contains(a.getPath()) && played.contains(b.getPath()));
		} finally {
			server.stop();
		}
	}
}
