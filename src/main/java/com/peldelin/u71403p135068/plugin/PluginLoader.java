/*
 * Loads a named plugin file and its class paths for an activity, returning an int.
 */
package com.peldelin.u71403p135068.plugin;

import android.app.Activity;

public interface PluginLoader {
	int LoadPluginFromActivity(Activity context, String fileName, String packageName, String classPath, String classPath2);
}
