package com.belnovio.android.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.android.MoliContentProvider;
import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.stub.WebServiceStub;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: "starts the app" under Robolectric and prints what is on screen.
 * Run with: mvn -q test-compile exec:exec@start-fork (the name does not match surefire's includes).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		WebServiceStub server = new WebServiceStub();
		server.start();
		server.useAsHttpProxy();
		if (BaseContentProvider.Default == null)
			BaseContentProvider.Default = new MoliContentProvider();
		Setting.setConfig(Setting.CONFIG_SERVERDOMAIN, server.domain());

		ActivityController<MReliPlayerActivity> controller = Robolectric.buildActivity(MReliPlayerActivity.class).setup();
		MReliPlayerActivity activity = controller.get();
		waitUntilReady(activity);
		System.out.println("Started " + activity.getClass().getName() + " with ServerDomain " + Setting.getServerDomain());
		dump(activity.getWindow().getDecorView(), "");
		server.stop();
	}

	/**
	 * Idles the main looper (its clock advancing, so delayed messages such as the home's first
	 * load run) until the starter screen is gone and the home shows its posters and a section,
	 * for up to 30 s of real time.
	 */
	static void waitUntilReady(MReliPlayerActivity activity) throws Exception {
		Screens.idleUntil(() -> activity.findViewById(R.id.StarterLayout).getVisibility() == View.GONE
				&& activity.findViewById(R.id.gallery_title) != null && activity.findViewById(R.id.header) != null);
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent + "  ");
		}
	}
}
