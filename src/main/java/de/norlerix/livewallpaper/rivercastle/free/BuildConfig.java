package de.norlerix.livewallpaper.rivercastle.free;

/**
 * Central config flags.
 */
public final class BuildConfig {
	/** Use Log messages or not */
	public final static boolean DEBUG = true;   
}
