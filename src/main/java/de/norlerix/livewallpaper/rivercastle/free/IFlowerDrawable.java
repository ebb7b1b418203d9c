/*
 * Drawable scene object: drawing with sizes and an offset, liveness, added colour, blend function,
 * depth and an always-in-front flag.
 */
package de.norlerix.livewallpaper.rivercastle.free;

public interface IFlowerDrawable {
	public void draw(int canvasWidth, int canvasHeight, int offsetMove, int boundsRight, int boundsBottom);
	public boolean isAlive();
	public void setAddColor(int argb);
	public int getPreferredBlendFuncion();
	public float getZ();
	public boolean isAlwaysFront();
}
