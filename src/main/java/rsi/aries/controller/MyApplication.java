/*
 * Keeps one static handle to the running Application, which carries a current and a pending
 * settings string through plain getters and setters.
 */
package rsi.aries.controller;

import android.app.Application;

public class MyApplication extends Application {
	private static MyApplication sInstance;
    /**
     * Returns null until onCreate has stored the instance.
     */
    public static MyApplication getApplication() {
        return sInstance;
    }
    
    /**
     * Both strings start empty rather than null.
     */
    String settings = "";
    String pending_settings = "";
    
	@Override
	public void onCreate() {
		super.onCreate();

        sInstance = this;
	}
	
	public String getCurrentSettings() {
		return settings;
	}
	
	public void setCurrentSettings(String settings) {
		this.settings = settings;
	}
	
	public String getPendingSettings() {
		return pending_settings;
	}
	
	public void setPendingSettings(String pending_settings) {
		this.pending_settings = pending_settings;
	}
	
}
