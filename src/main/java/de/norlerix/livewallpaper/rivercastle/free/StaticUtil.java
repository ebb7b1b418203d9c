/*
 * Static helpers shared by the wallpaper code. A GL framebuffer region can be read into a Bitmap,
 * saved as a private JPEG and shared through a chooser via the postcard content URI. Text can be
 * rendered into bitmaps sized to fill a width, and bitmaps padded to power-of-two sizes. Other
 * helpers multiply colours channel by channel and build market links and HTML link markup. Market
 * markup runs createMarketLinkHtmlMarkup, then createMarketLink, then the three-argument join. The
 * remaining helpers open the preferences or append a pair of phase-shifted rain objects to a list.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class StaticUtil {
	public static final boolean DEBUG = false;
	public static final String LOG = StaticSpecials.TAG;
	public static final String ID = StaticSpecials.TAG;
	/**
	 * The tag with ".prefs" appended.
	 */
	public static final String PREFS_ID = ID + ".prefs";

    /**
     * Logging hook for debugging; does nothing in this build.
     */
	public static final void Log(String logtext) {
	}
	
	/**
	 * Reads a w by h region into an ARGB_8888 bitmap. Rows 0 to y+h are read from the bottom of
	 * the buffer and rows y to y+h-1 are copied, so the buffer holds (y+h)*w ints.
	 */
	public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
     int b[]=new int[(y+h)*w];
     int bt[]=new int[w*h];
     IntBuffer ib=IntBuffer.wrap(b);
     ib.position(0);
     // GL_RGBA with GL_UNSIGNED_BYTE packs one pixel per int, so the buffer must hold w ints per
     // row read.
     gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
     // Reads and so clears the GL error flag; the value is dropped.
     gl.glGetError();
     for (int i=0; i<h; i++) {
        //remember, that OpenGL bitmap is incompatible with Android bitmap
        //and so, some correction need.      
	    int ooffset = (h - i - 1)*w;  
        for (int j=0; j<w; j++) {
           // The offset (y+i)*w skips the y rows read below the requested region.
           int pix=b[(y+i)*w+j];
           int pb=(pix>>16)&0xff;
           int pr=(pix<<16)&0x00ff0000;
           // Swaps bits 16-23 with bits 0-7 and keeps alpha and green. For example, 0xFF3366CC
           // gives pb = 0x33 and pr = 0x00CC0000, so the result is 0xFFCC6633.
           int pix1=(pix&0xff00ff00) | pr | pb;
           bt[ooffset+j]=pix1;
        }
     }
     return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Writes at JPEG quality 100 to app-private storage under sFileName, replacing any earlier
	 * file. The File is returned only if opening, flushing and closing all succeed; otherwise the
	 * result is null.
	 */
	public static File saveJPEG(Context context, Bitmap mBitmap, String sFileName){
        File file = null;
        try {
        	FileOutputStream fos = context.openFileOutput(sFileName, Context.MODE_PRIVATE);       
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            try {
            	fos.flush();
            } catch (IOException e) {
            	e.printStackTrace();
            	// The stream is still closed after a failed flush before null is returned.
            	try {
            		fos.close();
            	} catch (IOException e2) {
            	}
            	return file;
            }
          
            try {
            	fos.close();
            } catch (IOException e) {
            	e.printStackTrace();
            	return file;
            }
        } catch (FileNotFoundException e){
        	e.printStackTrace();
        	return file;
        }
        file = context.getFileStreamPath(sFileName);
        return file;
    }
	
	public static void shareBitmap(Context context, Bitmap bitmap) {
		// The fixed file name means each share overwrites the last postcard.
		File file = saveJPEG(context,bitmap,StaticSpecials.POSTCARD_FILENAME);
		if(file != null) {
			// the app shared with reads the private file through PostcardProvider
			Uri uri = PostcardProvider.POSTCARD_URI;
			if(uri != null) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.setType("image/jpg");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// Lets the receiving app read the content URI without holding its own permission.
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharetext_free));
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharesubject));
				sharingIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.sharesubject));
				Intent chooser = Intent.createChooser(sharingIntent, context.getResources().getText(R.string.sharechoosertitle));
				// Needed because context may be a non-Activity context, which can only start
				// activities in a new task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooser);
			}
		}
	}
	
	/**
	 * Finds a size with calcFontSizeFilling, which measures in monospace, then draws with typeFace
	 * and anti-aliasing on.
	 */
	public static Bitmap textAsBitmap(String text, int textColor, Typeface typeFace, float allowedWidth) {
		return textAsBitmap(text, textColor, typeFace, true, calcFontSizeFilling(text,(int)allowedWidth));
	}
	
    public static Bitmap textAsBitmap(String text, int textColor, Typeface typeFace, boolean antiAliasing, float textSize) { 
        // Null or empty text yields null instead of a zero-width bitmap.
        if(text == null || text.compareTo("") == 0)
        	return null;
    	
    	// get paint object 
        TextPaint paint = new TextPaint(); 
        paint.setTextSize(textSize); 
        paint.setAntiAlias(antiAliasing); 
        paint.setColor(textColor); 
        paint.setTypeface(typeFace); 
        paint.setTextAlign(Paint.Align.LEFT); 

        
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds); 
        
        int width = bounds.width(); 

        int height = bounds.height(); 
        
        // Adding 0.99 rounds a fractional width up, so 120.3 becomes 121.
        width = (int) (paint.measureText(text) + 0.99f);
        // height from ascent and descent, so characters below the baseline are not cut off
        height = (int) (paint.descent()+0.99f-paint.ascent()); 
        
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(image); 
        image.eraseColor(0);
        // The baseline sits at height minus descent, which leaves room for the descenders at the
        // bottom edge.
        canvas.drawText(text, 0, height - paint.descent(), paint);
        return image; 
    } 
	
    /**
     * Starts at size 8 and grows by one until the monospace text bounds reach pxFillX, capped at
     * 500. Null, empty text or pxFillX <= 0 gives 8. Text that never fills the width gives 500.
     */
    public static int calcFontSizeFilling(String text,int pxFillX) {
    	if(text == null || text.compareTo("") == 0)
        	return 8;
    	
    	int textsize = 8;
    	Rect bounds = new Rect();
    	
        // loop until we find the size that fills the given width:
        while (textsize < 500) {
            // get paint object 
            Paint paint = new Paint(); 
            paint.setTextSize(textsize); 
            paint.setAntiAlias(true); 
            paint.setARGB(0xff,0,0,0); 
            paint.setTypeface(Typeface.MONOSPACE); 
            paint.setTextAlign(Paint.Align.LEFT); 

            paint.getTextBounds(text, 0, text.length(), bounds); 

        	if(bounds.width() < pxFillX) {
        		textsize++;
        	} else {
                break;
            }
        }

    	return textsize;
    }
    
    /**
     * Each side is rounded up to a power of two, so 300 by 200 becomes 512 by 256. The original is
     * drawn unscaled in the top-left corner. The input bitmap is recycled, so callers must not use
     * it afterwards.
     */
    public static Bitmap genPowerOfTwoBmp(Bitmap origBmp) {
        int orgWidth = origBmp.getWidth();
        int orgHeight = origBmp.getHeight();
        int bw = getBiggerPower2(orgWidth);
        int bh = getBiggerPower2(orgHeight);
        
        Bitmap scaledBitmap = Bitmap.createBitmap(bw, bh, origBmp.getConfig());
        Canvas scaledBitmapCanvas = new Canvas(scaledBitmap);
        Rect src = new Rect(0, 0, orgWidth, orgHeight);
        Rect dst = new Rect(src);
        scaledBitmapCanvas.drawBitmap(origBmp, src, dst, null);

        // the original bitmap is not needed any more:
        origBmp.recycle();
        
        return scaledBitmap;
    }

    /**
     * Smallest power of two not below number: 512 gives 512, 513 gives 1024, and anything up to 1
     * gives 1.
     */
    private static int getBiggerPower2(int number) {
        int result = 1;
        while (result < number)
            result*=2;
        return result;
    }

    /**
     * View the app preferences.
     */
    public static void showPreferences(Context activity) {
        Intent intent = new Intent(activity, DroidTecLiveWallpaperSettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(intent);
    }


	/**
	 * Multiplies each ARGB channel by the matching modifier channel over 255, then truncates. A
	 * red of 200 with a modifier of 128 gives 200 * 128 / 255 = 100.39, so 100.
	 */
	protected static int getBlendColor(final int orgColor,final int modifyingColor) {
		float fr = Color.red(modifyingColor) / 255.0f;
		int r = (int)( Color.red(orgColor) * fr );
		fr = Color.green(modifyingColor) / 255.0f;
		int g = (int)( Color.green(orgColor) * fr );
		fr = Color.blue(modifyingColor) / 255.0f;
		int b = (int)( Color.blue(orgColor) * fr );
		fr = Color.alpha(modifyingColor) / 255.0f;
		int a = (int)( Color.alpha(orgColor) * fr );
		
		return Color.argb(a, r, g, b);
	}
	

	protected static Spanned createLinkHtmlMarkup(String link, String linkBeforeText,String linkText,String linkAfterText) {
		// Surrounds the anchor with single spaces.
		return Html.fromHtml(linkBeforeText + " <a href=\""+link+"\">"+linkText+"</a> " + linkAfterText);
	}

	protected static Spanned createMarketLinkHtmlMarkup(String package_name, String linkBeforeText,String linkText,String linkAfterText) {
		String link = createMarketLink(package_name);
		return createLinkHtmlMarkup(link, linkBeforeText, linkText, linkAfterText);
	}
	
    public static void showInMarket(Context activity, String package_name) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(createMarketLink(package_name)));
    	// NO_HISTORY keeps the store page off the back stack once the user leaves it.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	activity.startActivity(intent);
    }
    
    public static String createMarketLink(String package_name) {
		// Always uses the standard market prefix and the promo referrer.
		return createMarketLink(StaticSpecials.MARKET_PREFIX,package_name,StaticSpecials.REFERRER_PROMO_STD);
    }
    
    public static String createMarketLink(String prefix, String package_name, String referrerInfo) {
		return prefix + package_name + referrerInfo;
    }


	public static void createRainLayer(GL10 mGL,
			ArrayList<FallObject> mRainObjects, Texture rainTex, int RAINTIME,
			float RAINSTEEP) {
        FallObject rainA = new FallObject(mGL, RAINTIME, rainTex, 1.0f,0.0f, -1.0f, -2.0f, RAINSTEEP, 0.0f);
        FallObject rainB = new FallObject(mGL, RAINTIME, rainTex, 1.0f,0.0f, -1.0f, -2.0f, RAINSTEEP, 0.5f);
        // The two objects then share one start value and differ only in their 0.0 and 0.5 last
        // argument.
        rainA.setStart(rainB.getStart());
        mRainObjects.add(rainA); // first one starts up fast for the half rhythm...
        mRainObjects.add(rainB); // then the others following with the half rhythm...
	}

}
