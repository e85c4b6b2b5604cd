/*
 * Loads the preferences2 screen and keeps the rootpath entry's summary current. The summary starts
 * as the CocosPlayTiny root path, and after an edit it shows the entered value combined with
 * Setting's local folder. The listener returns true, so the preference system stores the raw
 * entered text while the summary displays the combined path.
 */
package com.belnovio.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.belnovio.android.util.Utility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

public class OptionsActivity extends PreferenceActivity {

    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        addPreferencesFromResource(R.xml.preferences2); 
        settings = PreferenceManager.getDefaultSharedPreferences(this); 
        EditTextPreference rootpath= (EditTextPreference) findPreference("rootpath");
       if(rootpath!=null)
       {
     
           rootpath.setSummary(CocosPlayTiny.getRootPath());
       }
       
       rootpath.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String localFolder=Setting.getLocalFolder();
  			// The combined path is used only for display; it is not what gets stored.
  			String saveFolder = Utility.combinePath(localFolder, (String)newValue);
			preference.setSummary(saveFolder);
  			return true;
		}
       });
    }

}
