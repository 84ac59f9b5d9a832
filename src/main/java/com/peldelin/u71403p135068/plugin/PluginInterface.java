/*
 * Declares what a plugin exposes: a loader setter, the host package name, and its main activity
 * name.
 */
package com.peldelin.u71403p135068.plugin;

public interface PluginInterface
{
	public void SetPluginLoader(PluginLoader loader);
	public String getPluginMainActivityName();
	public void SetApplicationPackage(String package_name);
}
