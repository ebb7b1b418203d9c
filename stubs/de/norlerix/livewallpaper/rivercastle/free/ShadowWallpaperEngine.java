/*
 * Stand-in (stubs/) for the wallpaper manager's attach: under Robolectric no wallpaper manager
 * attaches an engine, so Engine.isPreview() would throw; this shadow answers it, preview or not
 * as the host sets it. Listed in robolectric.properties.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    private boolean mPreview;

    @Implementation
    protected boolean isPreview() {
        return mPreview;
    }

    public void setPreview(final boolean preview) {
        mPreview = preview;
    }
}
