/*
 * Builds the single AppConfig and Analytics for the process in onCreate and hands them out; both
 * getters return null until onCreate has run.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import helpers.Analytics;
import helpers.AppConfig;

// Holds the app's one config and analytics.
public class WebAppApplication extends Application {
	private AppConfig config;
	private Analytics analytics;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new AppConfig(this);
		analytics = new Analytics(this);
	}

	public AppConfig getConfig() {
		return config;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
