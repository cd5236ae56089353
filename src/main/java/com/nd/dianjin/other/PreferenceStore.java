/*
 * Wraps one SharedPreferences file as a process-wide singleton. putString and remove queue changes
 * in a single lazily created Editor, which commit writes and then drops. onSharedPreferenceChanged
 * passes change events to the PreferenceChangeListener objects held in the list.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for Android preference store that tracks when a property changes.
 *
 */
public class PreferenceStore implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static PreferenceStore instance;

    private final List<PreferenceChangeListener> listeners = new ArrayList<PreferenceChangeListener>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    
    /**
     * Synchronized so only one instance is ever made; the prefName of the first call wins, and
     * later calls with another name get the same file.
     */
    public synchronized static PreferenceStore getInstance(Context context, String prefName) {
    	if (null == instance) {
    		instance = new PreferenceStore(context, prefName);
    	}
    	
    	return instance;
    }
    
    private PreferenceStore(Context context, String prefName) {
    	this.prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}
    
    /**
     * Writes synchronously and clears the editor, so the next put starts a new batch. getString
     * does not see queued changes until this runs, and with no pending changes it does nothing.
     */
    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }

    public String getString(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }
    
    public Map<String, ?> getAll(){
    	return prefs.getAll();
    }
    
    /**
     * Shares the pending editor with remove, so puts and removes are committed together.
     */
    public void putString(String name, String value) {
        if (editor == null)
            editor = prefs.edit();

        editor.putString(name, value);
    }
    
    public void remove(String key) {
    	if (editor == null) {
    		editor = prefs.edit();
    	}
    	
    	editor.remove(key);
    }

    /**
     * Forwards a preference change to the registered listeners, last one first.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (listeners != null) {
            // Walks the list from the end, so the most recently added listener is told first.
            for (int i = listeners.size() - 1; i >= 0; i--)
                listeners.get(i).onPreferenceChanged(sharedPreferences, key);
        }
    }


    public interface PreferenceChangeListener {

        /**
         * Notifies this object that a preference change has occurred.
         *
         * @param prefs the Android current shared preferences instance
         * @param key   the key for the preference that has changed
         */
        void onPreferenceChanged(SharedPreferences prefs, String key);
    }
}
