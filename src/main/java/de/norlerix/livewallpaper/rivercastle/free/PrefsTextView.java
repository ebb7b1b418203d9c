/*
 * TextView with only a context constructor and an onPreDraw that returns the superclass result
 * unchanged.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.widget.TextView;

public class PrefsTextView extends TextView {

	public PrefsTextView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onPreDraw() {
		return super.onPreDraw();
	}



}
