/*
 * Holds fixed switches and tuning values for the free river-castle build: ad and full-version
 * flags, preference and rater names, market link parts, scene fractions, a sun colour table, GL
 * blend modes and the placement of the two user text labels. A static initializer fills the
 * default event-toggle array. PREFERENCE_NS is derived from AD_FREE, so with AD_FREE false it ends
 * in "free". The one method builds the promo view for the preferences screen out of two
 * ProductInfoPreference views.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import javax.microedition.khronos.opengles.GL10;

public class StaticSpecials {
	
	/**
	 * Also selects the "free" suffix of PREFERENCE_NS below.
	 */
	public static final boolean AD_FREE = false;
	public static final boolean SHOW_GET_FULL_VERSION = true;
	public static final int PREFERENCES_XML = R.xml.mountainsummer_settings;
	
	public static final String TAG = "de.norlerix.livewallpapers.rivercastle";

	/**
	 * StaticUtil.createMarketLink joins this prefix, a package name and REFERRER_PROMO_STD by
	 * plain concatenation.
	 */
	protected static final String MARKET_PREFIX = "market://details?id=";
	private static final String MARKET_PREFIX_GOOGLE = MARKET_PREFIX;
	private static final String MARKET_PREFIX_AMAZON = "amzn://apps/android?p=";
	
	//referrer string that shall be appended to market link:
	protected static final String REFERRER_PROMO_STD = "&referrer=utm_source%3Ddetoarlivewallpaperrivercastle%26utm_medium%3Dprefsteaser%26utm_campaign%3Dautumnlakepromo";
	protected static final String REFERRER_SOS = "/?utm_source=detoarlivewallpaperrivercastle&utm_medium=prefsteaser&utm_campaign=sospromo";
	
	public static final String FREE_RATER_SETTINGS = "de.norlerix.livewallpapers.rivercastle.free.apprater";
	public static final String FULL_RATER_SETTINGS = "de.norlerix.livewallpapers.rivercastle.full.apprater";
	
	public static final String FREE_SETTINGS = "de.norlerix.livewallpapers.rivercastle.free.settings";
	public static final String FULL_SETTINGS = "de.norlerix.livewallpapers.rivercastle.full.settings";
	
	public static final String PREFERENCE_NS = "de.norlerix.livewallpaper.rivercastle." + (StaticSpecials.AD_FREE ? "full" : "free");

	/**
	 * The only non-final default here, so it can be changed at run time.
	 */
	public static boolean fallingEnabledDefault = true;
	public static final boolean rabbitEnabledDefault = false;

	protected static final boolean doZSortingRabbit = false; // DEFAULT: false

	public static final float mTopFract = 0.4f; //portion of the bottom image that is always visible (independent of different ratios...: 0.0f=all visible, 1.0f=nothing visible)
	
	public static final float ANIMAL_MIN_Y = 0.85f;
	public static final float ANIMAL_RANGE_Y = 0.2f;
	
	public static final float RABBITSIZE = 0.225f;
    public static final float EGGSIZE = 0.15f;
    
    public static final int RABBITTIME  = 50000;
    public static final int RABBITMOVES  = 18;
    
    public static final float SUN_RED_FRACTION = 0.54f;
    public static final float SUN_BLUE_FRACTION = 0.735f;
    
    public static final boolean ANALYTICS_OFF = false;

    public static final String POSTCARD_FILENAME = "castle_postcard.jpg";

    /**
     * On the 0 to 255 scale, 191 is about 75 percent opacity and 240 (next line) about 94 percent.
     */
    public static final int OBJECT_RAIN_ALPHA = 191; //additional alpha value for the whole rain layer.
    public static final int FALL_STD_ALPHA = 240; //additional global alpha to apply for all objects not in rain layer

    public static final float FALL_OBJECT_STD_CIRCLE_ROOT = -1.1f;
    
    public static final float PREVIEW_OFFSET = 0.31f; //how much to displace the bottom image in Preview-Pane
    
	// Sun colors:
    private static final int lightYellow = Color.rgb(255, 0xff, 0xd5);
    private static final int orange = Color.rgb(255, 0xe3, 0xb1);
    private static final int orangeyellow = Color.rgb(0xf0, 0xaa, 0x5a);
    private static final int lastred = Color.rgb(0xff, 0x96, 0x5c);
    private static final int blacklastred = Color.rgb(0xbe, 0x82, 0x5a);
    private static final int verydarkblue = Color.rgb(0x7b, 0xa3, 0xcb);
    
    /**
     * Eight entries. The first two are opaque white, written with the alpha byte included. The
     * rest come from Color.rgb, which also gives full alpha. The dark blue entry appears twice, at
     * the end.
     */
    public static final int mSunColors[] = {0xffffffff,0xffffffff,lightYellow,orangeyellow,lastred,blacklastred,verydarkblue,verydarkblue};
 
	/**
	 * The source background is 2048 by 1024 pixels, and the full height equals the used height.
	 */
	static final int BACKGROUND_ORG_USE_WIDTH = 2048;
    static final int BACKGROUND_ORG_USE_HEIGHT = 1024;
    static final int BACKGROUND_ORG_FULL_HEIGHT = 1024; 
    /**
     * GL_ONE takes the source colour at full weight when the background is blended.
     */
    public static final int BACKGROUND_BLENDFUNC = GL10.GL_ONE;

    static final int BACKGROUND_IMG_ID = R.drawable.background1;
    public static final boolean[] PREFS_TOGGLE_INIT_EVENTS_VAL;
	static {
	    // The loop sets every entry to false explicitly. Indices 1, 9, 10, 11 and 13 are then
	    // switched on, so five of the fourteen default to true.
	    boolean toggle[] = new boolean[14];
    	for(int i = 0; i < toggle.length; i++) {
    		toggle[i] = false;
    	}
    	toggle[1] = true;
    	toggle[9] = true;
    	toggle[10] = true;
    	toggle[11] = true;
    	toggle[13] = true;
    	
    	// The static field is assigned only after the array is fully filled.
    	PREFS_TOGGLE_INIT_EVENTS_VAL = toggle;
    }

	
    public static final boolean SHOW_TULIPS_FREE = false;
    
    public static final float TEXT_USER_ALPHA = 0.75f;
    /**
     * GL_ZERO is the blend factor used for the user text, drawn at TEXT_USER_ALPHA 0.75.
     */
    public static final int TEXT_USER_BLEND_FUNC = GL10.GL_ZERO;
    
    public static final int TEXT_USER_COLOR_DEFAULT = Color.rgb(0xe6,0xdc,0x8c);
    
    /**
     * The second label sits at the same Z as the first (-0.15166666), is unrotated, and is
     * narrower and taller than label 1, which is rotated by -4.2.
     */
    public static final float TEXT_USER2_X = 0.305f;
    public static final float TEXT_USER2_Y = 0.6723f;
    public static final float TEXT_USER2_Z = -0.15166666f;
    public static final float TEXT_USER2_WIDTH = 0.092f;
    public static final float TEXT_USER2_HEIGHT = 0.045f;
    public static final float TEXT_USER2_ROTATION = 0.0f;

	/**
	 * Returns a vertical layout with the full-version promo first and the extra promo second. When
	 * extrapromo_bitmap is null, every extra-promo text and the package id come from resources,
	 * and the three string arguments are ignored. Otherwise the given start text, link text and
	 * link id are used, with empty text before and after the link. The end text always comes from
	 * resources.
	 */
	public static View createProductInfoPreferenceContents(Context ctx,
			Bitmap extrapromo_bitmap, String extrapromo_starttext,
			String extrapromo_linktext, String extrapromo_linkid) {
        final LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        // The full-version promo gets no start text and no bitmap, only the large icon and the
        // resource strings.
        View fullPromo = ProductInfoPreference.createProductInfoView(ctx, null,
				R.drawable.icon512pro, null,
				ctx.getResources().getString(R.string.fullversion_pre_link),
				ctx.getResources().getString(R.string.fullversion_link_name),
				ctx.getResources().getString(R.string.fullversion_post_link),
				ctx.getResources().getString(R.string.fullversion_promo_endtext),
				ctx.getResources().getString(R.string.rivercastle_full_package_name));
        View extraPromo = ProductInfoPreference.createProductInfoView(ctx, extrapromo_bitmap == null ? ctx.getResources().getString(R.string.extrapromo_starttext) : extrapromo_starttext,
        		R.drawable.icon512_promo, extrapromo_bitmap, extrapromo_bitmap == null ? ctx.getResources().getString(R.string.extrapromo_pre_link) : "",
        		extrapromo_bitmap == null ? ctx.getResources().getString(R.string.extrapromo_link_name) : extrapromo_linktext,
        		extrapromo_bitmap == null ? ctx.getResources().getString(R.string.extrapromo_post_link) : "",
        		ctx.getResources().getString(R.string.promo_endtext),
        		extrapromo_bitmap == null ? ctx.getResources().getString(R.string.flowerpaint_free_package_name) : extrapromo_linkid);

        ll.addView(fullPromo);
        ll.addView(extraPromo);
        return ll;
	}

	public static final float TEXT_USER1_X = 0.286f;
	public static final float TEXT_USER1_Y = 0.6380f;
	public static final float TEXT_USER1_Z = -0.15166666f;
	public static final float TEXT_USER1_WIDTH = 0.11f;
	public static final float TEXT_USER1_HEIGHT = 0.034f;
	public static final float TEXT_USER1_ROTATION = -4.2f;

	public static final int MAX_NON_PREMULTI_IMG_SIZE = 8192;
	
}
