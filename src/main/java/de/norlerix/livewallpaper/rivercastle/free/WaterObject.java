/*
 * Makes a four-texture layered animation through LayersAnimateObject; the caller sets frame delay,
 * relative position and relative height.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import javax.microedition.khronos.opengles.GL10;

public class WaterObject extends LayersAnimateObject
{	
	public WaterObject(GL10 gl, int frameDelay, Texture texture1, Texture texture2, Texture texture3, Texture texture4, 
			float gfxPosRelX, float gfxPosRelY, float gfxSizeRelY)
	{
		// The constants 0.9f, 0.06f and -1f are the same for every instance.
		super(gl, frameDelay, 
				texture1, texture2, texture3, texture4, 
				gfxPosRelX, gfxPosRelY, 
				0.9f,
				gfxSizeRelY, 
				0.06f,
				-1f);
	}
}
