/*
 * Shows the XML preference screen inside a custom layout with OK and cancel buttons, and keeps
 * value-bearing summaries in step with the stored values. onCreate caches each listed preference's
 * original summary as a MessageFormat pattern and fills in the current value. While the activity
 * is resumed, it listens for preference changes: it refreshes those summaries and shows a restart
 * warning when the secure-links or port setting changes. The buttons only set the result code and
 * close the activity.
 */
package com.dradenia.slavedevice.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.dradenia.slavedevice.R;

import org.apache.commons.lang.StringUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefsActivity extends PreferenceActivity 
                           implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys whose summary is a pattern with a {0} slot for the current value; each needs a string
     * value and a summary in the XML.
     */
    private static final List<String> PREFERENCES_WITH_VALUES = Arrays.asList("pref_web_server_port");
    
    private SlaveDeviceSingleton app;
    
    /**
     * Original summary patterns by key. setSummary overwrites the shown text, so without this
     * cache the {0} slot would be lost after the first update.
     */
    private Map<String, String> mSummaries = new HashMap<String, String>();

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pref);
        
        addPreferencesFromResource(R.xml.preferences);
        
        app = getApp();
        setTitle(app.getFullTitle());
        
        View button = findViewById(R.id.ok);
        button.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // Must run after addPreferencesFromResource, because it looks the preferences up on the
        // loaded screen.
        buildPreferenceScreenSummaries();
    }
    
    @SuppressWarnings("deprecation")
	protected void buildPreferenceScreenSummaries() {
        PreferenceScreen prefScreen = getPreferenceScreen();
        for (String key : PREFERENCES_WITH_VALUES) {
        	Preference pref = prefScreen.findPreference(key);
        	// Keys missing from the screen are skipped and get no cached pattern.
        	if (pref != null) {
        		String originalSummary = pref.getSummary().toString();
            	mSummaries.put(key, originalSummary);
            	updatePrefSummary(key);
        	}
		}
	}
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Listening only between onResume and onPause ties updates to the visible activity; this
        // registration is paired with the unregister in onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    	if (PREFERENCES_WITH_VALUES.contains(key) ) {
    		updatePrefSummary(key);
    	}
    	
    	if ( "pref_send_secure_links".equals(key) || "pref_web_server_port".equals(key) ) {
            Toast.makeText(this, R.string.warning_restart, Toast.LENGTH_LONG).show();
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void updatePrefSummary(final String key) {
		// A missing value formats as an empty string. For a pattern like "Port {0}" and a stored
		// "8080", the summary becomes "Port 8080". Single quotes in the pattern are MessageFormat
		// escapes and do not show.
		String newValue = getPreferenceScreen().getSharedPreferences().getString(key, StringUtils.EMPTY);
		String originalSummary = mSummaries.get(key);
		String summary = MessageFormat.format(originalSummary, newValue);
		getPreferenceScreen().findPreference(key).setSummary(summary);
	} 

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ok:
                // OK and cancel only report the result code; preference edits are already saved as
                // they are made.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }
	
	protected SlaveDeviceSingleton getApp() {
		return SlaveDeviceSingleton.getInstance(getApplication());
	}
}
