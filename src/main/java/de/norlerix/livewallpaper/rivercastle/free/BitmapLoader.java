package de.norlerix.livewallpaper.rivercastle.free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoader {
	
	public static Bitmap loadBitmapSafe(int pResID, Resources pResources, int pTargetResolutionX, int pTargetResolutionY, int pQualityPref) {
		int powerOfTwo;
		
		// Quality 5 adds no extra downsampling; each step below 5 doubles the sample size once
		// more.
		int qualDecr = 5 - pQualityPref;
		////calculate powerOfTwo for reaching target resolution
	    // Get Image size.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // Only read the image bounds.
	    options.inJustDecodeBounds = true;
	    options.inDither = true;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

	    BitmapFactory.decodeResource(pResources, pResID, options);

	    // If image bounds are unknown, start without downsampling
	    if ((options.outWidth == -1) || (options.outHeight == -1)) {

	        powerOfTwo = 0;

	    } else {
		    // Use the factor which is smaller, as we need it to fit on texture			
		    int factor = Math.min(options.outWidth / (pTargetResolutionX), options.outHeight / (pTargetResolutionY));

	        powerOfTwo = 0;
	        // This takes floor(log2(factor)); for example factor 5 gives powerOfTwo 2, a sample
	        // size of 4.
	        while(factor >= 2) {
	        	factor /= 2;
	        	powerOfTwo ++;
	        }
	    
	    }

		return loadBitmapSafe(pResID, pResources, powerOfTwo + qualDecr);
	}
	
	static Bitmap loadBitmapSafe(int pResID, Resources pResources, int pPowerOfTwoToStart) {
		
		Bitmap result = null;
		int triedSampleFactor;
	    //retrieving bitmap
	    BitmapFactory.Options optionsFactor = new BitmapFactory.Options();
	    optionsFactor.inScaled = false;				
	    optionsFactor.inDither = true;
	    optionsFactor.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    // Tries eight sample sizes in turn, doubling each time, and stops at the first that
	    // decodes without running out of memory. It returns null if all eight fail.
	    for(int i = pPowerOfTwoToStart; i < pPowerOfTwoToStart+8; i++) {
	    	triedSampleFactor = i;
			optionsFactor.inSampleSize = (int) Math.pow(2, triedSampleFactor);
			///small trick to enable always easier part before getting memory errors
			try {
				result = BitmapFactory.decodeResource(pResources, pResID, optionsFactor);
				if(result != null) {
					break;
				}
			} catch (OutOfMemoryError e) {
				//java.lang.OutOfMemoryError: bitmap size exceeds VM budget
				result = null;
				// If decoding fails, the message logs the exponent i, not the actual divisor 2^i.
				Log.w("de.norlerix.livewallpapers.rivercastle", "loading of bitmap failed. Bitmap: " + pResID + ", ratio: 1/" + triedSampleFactor);
			}
	    	
	    }
	    return result;
	}
	
	/**
	 * Returns a bitmap, that is half the size as determined by a value decrease until is totally sized down,
	 * but stops early if a bitmap could be loaded.
	 * 
	 * @param pResID
	 * @param pResources
	 */
	public static Bitmap loadBitmapSafe(int pResID, Resources pResources) {
		return loadBitmapSafe(pResID, pResources, 0); 
	}

	public static Bitmap loadBitmapSafe(String pBitmapFilePath, int pTargetResolutionX,
			int pTargetResolutionY) {
		return loadBitmapSafe( pBitmapFilePath,  pTargetResolutionX,
				 pTargetResolutionY, 5);
	}
	public static Bitmap loadBitmapSafe(String pBitmapFilePath, int pTargetResolutionX,
			int pTargetResolutionY, int pQualityPref) {
		Bitmap result = null;
		int qualDecr = 5 - pQualityPref; 
		double ratio = 1d;
		// The number of attempts shrinks as quality drops; quality 5 gives five tries, and quality
		// 0 or less gives none, so it returns null.
		for(int i = 0 + qualDecr; i < 5; i++) {
			result = null;
			try {
				int finalMaxX = (int) (pTargetResolutionX * ratio);
				int finalMaxY = (int) (pTargetResolutionY * ratio);
				result = getResizedBitmapFromFile(pBitmapFilePath, finalMaxX, finalMaxY);
			} catch (OutOfMemoryError e) {
				//java.lang.OutOfMemoryError: bitmap size exceeds VM budget
				result = null;
			} catch (FileNotFoundException e) {
				result = null;
			} catch (IOException e) {
				result = null;
			}    

			if(result != null) {
				break;
			} else {
				Log.w("de.norlerix.livewallpapers.rivercastle", "loading bitmap failed. Bitmap: " + pBitmapFilePath + ", ratio: " + ratio);
				// A failed attempt halves the target box, so the next decode samples more
				// coarsely.
				ratio /= 2d; //half width and height, thus quater image size
			}
		}    

		return result;
	}

	private static Bitmap getResizedBitmapFromFile(String pBitmapFile, int pMaxSizeX, int pMaxSizeY) throws FileNotFoundException, IOException {
		BitmapFactory.Options options;
		// Only read the image bounds.
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	 
		BitmapFactory.decodeFile(pBitmapFile, options);
	 
		final Bitmap bm;
		// If image bounds are unknown, no bitmap is loaded
		if ((options.outWidth == -1) || (options.outHeight == -1)) {                
			bm = null;            
		} else {
			options = setBitmapParams(pMaxSizeX, pMaxSizeY, options.outWidth, options.outHeight);
			bm = BitmapFactory.decodeFile(pBitmapFile, options);
	 
		}
		return bm;
	}
	 
	private static BitmapFactory.Options setBitmapParams(int pMaxSizeX, int pMaxSizeY, int pImgSizeX, int pImgSizeY) {
		BitmapFactory.Options options = null;
		//one is larger and thus will be fit on max texture, the other will be smaller
		int maxToGLRatio = Math.max(pMaxSizeY, pMaxSizeX);
		//Use the factor which is smaller, as we need it to fit on texture
		double factor = Math.min((float) pImgSizeY / maxToGLRatio, (float) pImgSizeX / maxToGLRatio);
		
	    options = new BitmapFactory.Options();
	    options.inScaled = false;
	    // Downsample only when the image is larger than needed
	    if ( factor > 1) {            
            options.inSampleSize = getPowerOfTwoForSampleRatio(factor);
        }

	    options.inDither = true;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}
	/**
	     * Calculate the next lower (or equal) power of two.
	     * @param pScaleFactor The value to find the power of.
	     * @return The next power of two.
	     */
	    private static int getPowerOfTwoForSampleRatio(double pScaleFactor){
	        // Rounds down to a power of two; factors below 1 after flooring give 0, which is
	        // mapped to 1.
	        int k = Integer.highestOneBit((int)Math.floor(pScaleFactor));
	        if(k==0) return 1;
	        else return k;
	    }

	    
}
