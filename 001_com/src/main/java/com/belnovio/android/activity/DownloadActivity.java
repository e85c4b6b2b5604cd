/*
 * Shows a download menu of three rows, each opening DownloadListActivity with different extras,
 * under an action bar whose up button closes the screen.
 */
package com.belnovio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.view.MRRowView;
import com.molivideo.android.R;

public class DownloadActivity extends MRBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        addEventListener();

        ActionBar actionbar = getSupportActionBar();
        int options = ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM;
        actionbar.setDisplayOptions(options);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setTitle(getString(R.string.download_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit item is not matched in onOptionsItemSelected, so selecting it is passed on to
        // the superclass.
        MenuItem editItem = menu.add(getString(R.string.bk_edit));
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // The action bar's home button arrives as android.R.id.home; it finishes this screen
        // rather than starting another one.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void addEventListener() {
        MRRowView rowViewDownloading = (MRRowView) findViewById(R.id.RowViewDownloading);
        rowViewDownloading.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadActivity.this,
                        DownloadListActivity.class);
                intent.putExtra("Type", 1);// downloading
                DownloadActivity.this.startActivity(intent);
            }
        });
        // With no extras, the list screen opens in its default mode.
        MRRowView rowViewDownload = (MRRowView) findViewById(R.id.RowViewDownload);
        rowViewDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadActivity.this,
                        DownloadListActivity.class);
                DownloadActivity.this.startActivity(intent);
            }
        });

        MRRowView rowViewWebDownload = (MRRowView) findViewById(R.id.RowViewWebDownload);
        rowViewWebDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadActivity.this,
                        DownloadListActivity.class);
                // Only this row passes a WebVideoId extra, with the value -999.
                intent.putExtra("WebVideoId", -999);
                DownloadActivity.this.startActivity(intent);
            }
        });
    }
}
