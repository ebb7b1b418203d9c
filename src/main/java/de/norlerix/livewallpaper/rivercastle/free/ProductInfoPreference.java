/*
 * Preference whose view is a promo block from StaticSpecials.createProductInfoPreferenceContents,
 * built from the static house-ad fields, or an empty LinearLayout when
 * DroidTecLiveWallpaperSettings.mShowPromo is false. setHouseAds replaces those fields under the
 * same lock that onCreateView reads them under. The static createProductInfoView builds a vertical
 * block of optional start text, then a row with a clickable image and a link text, then end text.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ProductInfoPreference extends Preference {
    /**
     * Static because the fields it guards are static; it keeps the four values read by
     * onCreateView consistent with one setHouseAds call.
     */
    private static Object mHouseAdGuard = new Object();
	private final Context mContext;
    /**
     * Shared by all instances and null until setHouseAds is first called.
     */
    private static Bitmap extrapromo_bitmap = null; 
    private static String extrapromo_linkid = null; 
    private static String extrapromo_starttext = null; 
    private static String extrapromo_linktext = null; 
	
	public ProductInfoPreference(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		this.mContext = context;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		if (DroidTecLiveWallpaperSettings.mShowPromo) {
			synchronized (mHouseAdGuard) {
				return StaticSpecials.createProductInfoPreferenceContents(this.mContext, extrapromo_bitmap, extrapromo_starttext , extrapromo_linktext, extrapromo_linkid);
			}
		} else {
			return new LinearLayout(this.mContext);
		}
	}
	
	public static void setHouseAds(Bitmap bitmap, String starttext, String linktext, String linkid) {
        synchronized (mHouseAdGuard) {
    		// The previous bitmap is recycled to free its pixel memory before the new one is
    		// stored.
    		if (extrapromo_bitmap != null ) {
    			extrapromo_bitmap.recycle();
    		}
    		extrapromo_bitmap = bitmap; 
        	extrapromo_linkid = linkid;
        	extrapromo_linktext = linktext;
        	extrapromo_starttext = starttext;
        }
	}
	
	/**
	 * creates product info view created of a text and an image
	 * 
	 * @param context
	 * @param promo_starttext  the extra information text at the beginning
	 * @param image_id  id of a image that should be displayed
	 * @param image_bmp  provide a bitmap
	 * @param preLink  text part before the link
	 * @param linkName  text part displayed in link
	 * @param postLink  text part after the link
	 * @param promoEnd  extra information text at the bottom
	 * @param appPackageName  depending package name of this app
	 * @return the view
	 */
	public static View createProductInfoView(final Context context, String promo_starttext, int image_id, Bitmap image_bmp, String preLink, String linkName, String postLink, String promoEnd, final String appPackageName) {
        LinearLayout promo_layout = new LinearLayout(context);
        promo_layout.setOrientation(LinearLayout.VERTICAL);
        promo_layout.setPadding(14, 9, 14, 9);
        
        TextView promo_starttextView = null;
        // The start text view exists only for a non-null start text; it is added at the top
        // further down.
        if (promo_starttext != null) {
            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the weight here is
            // honoured by the LinearLayout parents.
            TableLayout.LayoutParams promo_starttextView_layout = new TableLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            promo_starttextView_layout.weight = 1; 
        	promo_starttextView = new TextView(context);
        	promo_starttextView.setText(promo_starttext);
        	promo_starttextView.setTextColor(Color.WHITE);
        	promo_starttextView.setLayoutParams(promo_starttextView_layout);
        }
        
        LinearLayout promo_imagetext_layout = new LinearLayout(context);
               promo_imagetext_layout.setOrientation(LinearLayout.HORIZONTAL);
       
		TableLayout.LayoutParams promo_image_layout = new TableLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        promo_image_layout.weight = 1;
        ImageView mImage = new ImageView(context);
        // A given bitmap takes precedence; image_id is used only when image_bmp is null.
        if (image_bmp != null) {
        	mImage.setImageBitmap(image_bmp);
        } else {
        	mImage.setImageResource(image_id);
        }
        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImage.setAdjustViewBounds(true);
        mImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logs the press with the package name, then opens
				// StaticUtil.createMarketLink(appPackageName) through ACTION_VIEW; if no activity
				// handles that link, a toast is shown instead.
				AnalyticsMaster.trackEventButtonPressed("product_info_" + appPackageName);
				Intent intent =
					    new Intent(Intent.ACTION_VIEW, Uri.parse(StaticUtil.createMarketLink(appPackageName)));
				// FLAG_ACTIVITY_NO_HISTORY keeps the opened activity off the back stack once the
				// user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				try {
					 context.startActivity(intent);
				 } catch (ActivityNotFoundException e) {
					 Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
				 }
			}
	    });
        mImage.setLayoutParams(promo_image_layout);
        
        // create the layout params for the text view
       TableLayout.LayoutParams promo_textView_layout = new TableLayout.LayoutParams(
        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        promo_textView_layout.weight = 1;
        
        final TextView tv = new TextView(context);
        tv.setText(StaticUtil.createMarketLinkHtmlMarkup(appPackageName, preLink, linkName, postLink));
        tv.setTextSize(20);
        tv.setTextColor(Color.WHITE);
        // LinkMovementMethod makes the links in the generated markup clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLayoutParams(promo_textView_layout);

        TableLayout.LayoutParams promo_endtextView_layout = new TableLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        promo_endtextView_layout.weight = 1; 
        // Unlike the start text, the end text view is always added.
        TextView promo_endtextView = new TextView(context);
        promo_endtextView.setText(promoEnd);
        promo_endtextView.setTextColor(Color.WHITE);
        promo_endtextView.setLayoutParams(promo_endtextView_layout);
        
        // add both views to the preference
        promo_imagetext_layout.addView(mImage);
        promo_imagetext_layout.addView(tv);

        if (promo_starttextView != null) {
        	promo_layout.addView(promo_starttextView);
        }
        promo_layout.addView(promo_imagetext_layout);
        promo_layout.addView(promo_endtextView);
        
        return promo_layout;
	}
	

}
