/*
 * Opens the media info screen for a video that has an .srt file next to it, checks the fields
 * parsed from the MediaInfo extra, then picks a subtitle in the dialog and checks the database
 * row. The folder is added to VideoData first, so the database holds a record for the video that
 * the subtitle can be stored on.
 */
package com.belnovio.android.activity;

import static com.belnovio.android.activity.Screens.clickButton;
import static com.belnovio.android.activity.Screens.video;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoActivityTest {

	@Test
	public void showsTheMediaInfoAndStoresTheChosenSubtitle() throws Exception {
		File movie = video("Movies/a.mkv", 10);
		video("Movies/a.srt", 10);
		VideoData.addVideoFolder(movie.getParent());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaInfoActivity.class)
				.putExtra("FilePath", movie.getPath()).putExtra("FileSize", "1K").putExtra("Duration", "01:00")
				.putExtra("MediaInfo", "<media bitrate=\"1536000\"><video width=\"640\" height=\"360\" type=\"h264\"/><audio type=\"aac\" channels=\"2\"/></media>");
		MediaInfoActivity activity = Robolectric.buildActivity(MediaInfoActivity.class, intent).setup().get();
		assertEquals("640 x 360", ((TextView) activity.findViewById(R.id.Info_Resolution)).getText().toString());
		assertEquals("h264", ((TextView) activity.findViewById(R.id.Info_VideoCodec)).getText().toString());
		assertEquals("aac", ((TextView) activity.findViewById(R.id.Info_AudioCodec)).getText().toString());
		// 1536000 / 1024 = 1500, so the bitrate is shown in units of 1024 bits per second.
		assertEquals("1500 kbps", ((TextView) activity.findViewById(R.id.Info_Rate)).getText().toString());

		activity.findViewById(R.id.Info_Btn_Subtitle).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.DialogContentList)).performItemClick(null, 0, 0);
		clickButton(dialog, R.string.ok);
		DatabaseHelper db = DatabaseHelper.getInstance();
		// The stored subtitle is the extension "srt" and not the file's path.
		assertEquals("srt", db.getVideoFileBySub(movie.getPath()).subtitle);
		db.close();
	}
}
