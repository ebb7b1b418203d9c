/*
 * Abstract OpenGL ES renderer for a live wallpaper scene: it owns the list of drawable objects,
 * the textures behind them, the on-screen buttons, the user text and a sun object that tints
 * everything else. onSurfaceCreated builds the scene through initRenderer, where subclasses add
 * their textures and objects through the abstract hooks. onSurfaceChanged sets an orthographic
 * pixel projection and loads the background once. onDrawFrame applies pending requests, runs
 * hourly checks, limits the frame rate and draws the z-sorted list. UI and touch callbacks change
 * the shared object list and flags only under mDrawLock, which the render thread also holds while
 * drawing.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLU;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;

import de.norlerix.livewallpaper.rivercastle.free.glSurfaceView.GLWallpaperService;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class DroidTecGlRenderer implements GLWallpaperService.Renderer
{
	/**
	 * Set by setIsPreview; when true, the text dialog launched from startEditTextDialog is told it
	 * was started from the active preferences.
	 */
	private boolean mIsPreview = false;
    
	/**
	 * Surface size in pixels from onSurfaceChanged; 1 until then, so the divisions that use them
	 * never see zero.
	 */
	protected int mWidth = 1;
	protected int mHeight = 1;
	
	/**
	 * Detail level handed to BitmapLoader; setResolution changes it and schedules a full reload on
	 * the render thread.
	 */
	protected int mDetailLevel = 5;
	
	protected float mOffset = 0; //0=left 1=right
	
	protected StandardDrawObject mBackground;
	protected Texture mBackgroundTexture;
	
	//userText
	protected StandardDrawObject mUserText1 = null;
    protected Texture mUserTextTexture1 = null;
    protected StandardDrawObject mUserText2 = null;
    protected Texture mUserTextTexture2 = null;
    
    protected StandardDrawObject mInfoText =  null;
    
	/**
	 * Every texture created through initRenderer and initTexture is added here so that release can
	 * free them all at once.
	 */
	protected final ArrayList<Texture> mTextureList = new ArrayList<Texture>();
	/**
	 * Guards mSwayObjects and the flags and objects it holds, shared between the render thread and
	 * the UI, touch and timer callbacks.
	 */
	protected final Object mDrawLock = new Object();
	
	/**
	 * Objects drawn each frame; after sortZ they run from low z to high z, with always-front
	 * objects at the start.
	 */
	private final ArrayList<IFlowerDrawable> mSwayObjects = new ArrayList<IFlowerDrawable>();
	protected SunUpDown2 mSunUpDown;
	protected GL10 mGL = null;
	
	/**
	 * Set whenever objects are added or moved in z; the next frame sorts the list once and clears
	 * it.
	 */
	protected boolean mSortZRequest;
	protected boolean mReloadRenderer = false;
	
	// save last drawn time to eventually wait for override target framerate
    private long mStartTime = 0;
    private long mFPSCountStart = -1;
    private int mFPSCount = 0; 
    private final int mFlowerRainObjects = 0; 
    private final long mLastRainStart = 0; 
    private int mFps = 20;
    
    protected final Context mContext;
	protected final Handler mHandler;
    protected final AlarmManager mAlarmManager;
    
    private boolean mIsRunning = false;
    
    private boolean mRabbitEnabled = false; 
    private AnimalObject mRabbitSway1 = null; 
    
    private int mCurrentSunColor = Color.WHITE;
    
    private boolean mVisible = true;
    
    private boolean mBackgroundPermanentlyLoaded = false;
    
    //routine checks
    private long mNextRoutineCheckTime = -1;
    /**
     * 3540000 ms is 59 minutes between routine checks in onDrawFrame.
     */
    private final static long ROUTINE_CHECK_INTERVAL_MILLIS = 3540000L;
    
    /**
     * Blend mode the GL context currently has, so onDrawFrame calls glBlendFunc only when an
     * object needs a different one.
     */
    protected int mActBlendFunction = Texture.BLEND_SRC_ALPHA;
    boolean mScreenshotRequest = false;
    
    /**
     * True until both user text objects have been built successfully; onDrawFrame retries every
     * frame while it stays set.
     */
    private boolean mDisplayUserTextStringRequest = true;
    protected boolean mFlowersFall = false;
    protected String mUserTextString1 = null;
    protected String mUserTextString2 = null;
    protected boolean mDisplayUserTextString = false;
    
    private Typeface mTypeFace = null;
    
    private ButtonObject mButton1 = null;
    private ButtonObject mButton2 = null;
    
    private ButtonObject mButtonSettings  = null;
    
    private Texture mButtonBackTexture = null;
    private Texture mButtonBackTexture2 = null;
    private Texture mButtonSettingsTexture = null;

    private boolean mButtonsVisible = false;

    protected Texture mRabbit;
    protected Texture mNest;
    protected Texture mBlank1;
    
    private int mUserTextColor1 = StaticSpecials.TEXT_USER_COLOR_DEFAULT;
    private int mUserTextColor2 = StaticSpecials.TEXT_USER_COLOR_DEFAULT;
    
    /**
     * Counts routine checks, including whole hours missed while no frames were drawn; at five the
     * house ads are checked again.
     */
    private int mFiveHourTicker = 0;
    
    private BroadcastReceiver mInternetConnectionReceiver = null;
    
    protected int mWaterMove = 5;
	
	/**
	 * Only stores the collaborators and loads the typeface used for user text and button labels;
	 * GL work waits for onSurfaceCreated.
	 */
	public DroidTecGlRenderer(final Context context, final Handler handler, final AlarmManager alarmManager)
	{
		super();
		
		mContext = context;
		mHandler = handler;
		mAlarmManager = alarmManager;
        mTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/AlteSchwabacher.ttf");
	}
	
	/**
	 * Runs on the render thread each time a new GL surface exists, so textures and objects are
	 * rebuilt for the new context.
	 */
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config)
	{
	    mStartTime = System.currentTimeMillis();
	    mGL = gl;
	    
        //Texture
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        
        initRenderer(gl);
	}
	
	/**
	 * Builds textures before the objects that use them: base textures, then subclass textures from
	 * initTextures, then the draw objects and buttons. The object list is filled under mDrawLock
	 * so a frame never sees it half built, and mIsRunning becomes true only at the end, which
	 * enables the isRunning-guarded methods.
	 */
	protected void initRenderer(final GL10 gl)
	{
        setInternetListener();
        
        mBackgroundTexture = new Texture(gl);
        mBackgroundTexture.blendFunc = StaticSpecials.BACKGROUND_BLENDFUNC;
        mTextureList.add(mBackgroundTexture);
        
        //Texture for displaying user text
        //make list Texture object
        mUserTextTexture1 = new Texture(gl);
        mUserTextTexture1.blendFunc = StaticSpecials.TEXT_USER_BLEND_FUNC;
        //add to list
        mTextureList.add(mUserTextTexture1);
        
      //Texture for displaying user text
        //make list Texture object
        mUserTextTexture2 = new Texture(gl);
        mUserTextTexture2.blendFunc = StaticSpecials.TEXT_USER_BLEND_FUNC;
        //add to list
        mTextureList.add(mUserTextTexture2);
        
        //Button textures
        mButtonBackTexture = initTexture(gl, R.drawable.button_writeon);
        mButtonBackTexture2= initTexture(gl, R.drawable.button_postcard);
        mButtonSettingsTexture = initTexture(gl, R.drawable.button_settings);
        
      //Info text texture
        final Texture infoTexture = initTexture(gl, R.drawable.infotex);
        // Drawn with the one-plus-inverse-alpha blend instead of the default source-alpha blend.
        infoTexture.blendFunc = Texture.BLEND_SRC_ONE;
        
        initTextures(gl);

        mBackground = new StandardDrawObject(mGL, mBackgroundTexture);
        
        mUserText1 = new StandardDrawObject(mGL, mUserTextTexture1);
        mUserText2 = new StandardDrawObject(mGL, mUserTextTexture2);
        
        mUserText1.setRotation(StaticSpecials.TEXT_USER1_ROTATION);
        mUserText2.setRotation(StaticSpecials.TEXT_USER2_ROTATION);
        
        // Overrides draw to move the info text to a landscape or portrait position every frame,
        // because orientation can change without a rebuild.
        mInfoText = new StandardDrawObject(mGL, infoTexture,  0.1f, 0.1f, -100f, 0.134f){
        	@Override
        	public void draw( final int canvasWidth, final int canvasHeight, final int scrollMove, final int totalWidth, final int totalHeight)
        	{
        		boolean isLandscape = (canvasWidth > canvasHeight);
        		if (isLandscape)
        			setXYRelative(0.47f, 0.082f, -100f, 0.18f);
        		else
        			setXYRelative(0.1f, 0.077f, -100f, 0.134f);
        		
        		super.draw(canvasWidth, canvasHeight, scrollMove, totalWidth, totalHeight);
        	}
        };
        mInfoText.setScreenRel(true);
        
        // Each button overrides setAddColor to do nothing, so the sun tint that onDrawFrame
        // applies to every object leaves the buttons in their own colors.
        mButton1 = new ButtonObject(mGL, mButtonBackTexture, mContext.getString(R.string.writeonsandbutton) + "  ", Color.rgb(200, 186, 180), mTypeFace, 0.08f, 0.1f, 0.1f, 0.1f, 0.8f)
        {
			@Override
			protected void onButtonPressed()
			{
	        	AnalyticsMaster.trackEventButtonPressed("edit_text_user");
				startEditTextDialog();
			}
			
			@Override
			public void setAddColor(final int addColor)
			{
				//color not changed
			}
        };
        mButton1.setScreenRel(true, 0.4f);
        
        mButton2 = new ButtonObject(mGL, mButtonBackTexture2, "  " + mContext.getString(R.string.sendpostcardbutton), Color.rgb(200, 186, 180), mTypeFace, 0.08f,  0.22f, 0.1f, 0.1f, 0.8f)
        {
			@Override
			protected void onButtonPressed()
			{
	        	AnalyticsMaster.trackEventButtonPressed("send_screenshot");
				
				mScreenshotRequest = true;
			}
			
			@Override
			public void setAddColor(final int addColor)
			{
				//color not changed
			}
        };
        mButton2.setScreenRel(true, 0.4f);
        
        mButtonSettings = new ButtonObject(mGL, mButtonSettingsTexture, "", Color.RED, mTypeFace, 0.8f,  0.1f, 0.1f, 0.10f, 0.8f)
        {
			@Override
			protected void onButtonPressed()
			{
	        	AnalyticsMaster.trackEventButtonPressed("settings");
				
				StaticUtil.showPreferences(mContext);
			}
			
			@Override
			public void setAddColor(final int addColor)
			{
				//color not changed
			}
        };
        
        mButtonSettings.setScreenRel(true, 0.7f);
        
        // Buttons start hidden; a touch in the lower-left area shows them through
        // testTouchShowButtons.
        hideButtons();
        
        //use sync when adding objects to wait for drawFrame
        synchronized (mDrawLock)
		{
	        //draw list object
	        mSwayObjects.clear();
	        
	        mSwayObjects.add(mBackground);
	        //normally all objects behind the background (z = 1 -> hidden)
	        mBackground.setZ(0.91f);
	        
	        //add userText1
	        mSwayObjects.add( mUserText1 );
	        mUserText1.setVisible(false);
	        
	        //add userText2
	        mSwayObjects.add( mUserText2 );
	        mUserText2.setVisible(false);
	        
	        //info text
	        mSwayObjects.add( mInfoText );
	        mInfoText.setVisible(false);
	        
	        mSwayObjects.add( mButton1 );
	        mSwayObjects.add( mButton2 );
	        mSwayObjects.add( mButtonSettings );
	        
	        //add sun object with blank texture
	        mSunUpDown = new SunUpDown2(mGL, mBlank1, mHandler, mAlarmManager, mContext, false);
	        mSwayObjects.add( mSunUpDown );
	        
	        // Subclasses append their scene objects here while the lock is still held; the whole
	        // list is sorted on the first frame because the text request sets mSortZRequest.
	        buildDisplayObjectList(mSwayObjects);
		}
        
        mIsRunning = true;
        onRendererStartupComplete(this);
	}
	
	/**
	 * Only when promos are enabled: registers a connectivity receiver that rechecks house ads once
	 * 18000000 ms (five hours) have passed since the last successful check and a network is
	 * connected. Exceptions in the receiver are dropped, and release unregisters it.
	 */
	private void setInternetListener()
	{
		if (DroidTecLiveWallpaperSettings.mShowPromo)
		{
			//check for internet connection
			final IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			
			mInternetConnectionReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(final Context context, final Intent intent)
					{
						try
						{
							synchronized (AdsMaster.sHouseAdLoadGuardian)
							{
								if (AdsMaster.getTimeSinceLastSuccessfulHouseAdCheckMillis() > 18000000)
								{
									boolean isOnline = false;
									final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
									final NetworkInfo net = cm.getActiveNetworkInfo();
									if (net != null && net.isConnected())
									{
										isOnline = true;
				
										AdsMaster.setSuccessHouseAdsMillis();
										//have not loaded successfully for ~ 5 hours
										AdsMaster.checkUpdateHouseAds(mContext, false);
									}
									AnalyticsMaster.trackNewServerAdCheck(isOnline);
								}
							}
						}
						catch (final Exception e)
						{
						}
					}
				};
				mContext.registerReceiver(mInternetConnectionReceiver, filter);
		}
	}
	
	/**
	 * Maps GL units one to one onto pixels with y growing downward and z from 0 to 1, and disables
	 * depth testing, so the order of the object list alone decides overlap.
	 */
	public void onSurfaceChanged(final GL10 gl, int width, int height) 
	{
        if (height == 0) height = 1; //just to be safe from devByZero
        
        mWidth = width;
        mHeight = height;
        
        gl.glViewport(0, 0, width, height);
        
        //Mat
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        GLU.gluPerspective(gl, 45.0f, (float) width / height, 0.1f, 100.0f);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        //for transparency
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // glBlendFunc was just called directly, so the cached mode must match it or the first
        // frame could skip a needed switch.
        mActBlendFunction = Texture.BLEND_SRC_ALPHA;
        
        gl.glOrthof(0.0f, width, height, 0.0f, 0.0f, 1.0f);
        gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        // The background is decoded only until one load succeeds; later size changes reuse the
        // texture and only recompute its scale.
        if (!mBackgroundPermanentlyLoaded)
        {
        	//cut off to keep RAM reasonable
        	final Bitmap bitmap = BitmapLoader.loadBitmapSafe(R.drawable.background1, mContext.getResources(), Math.max(width, height), Math.max(width, height), mDetailLevel);
	        
        	boolean rendersSuccessful = false;
	        if (bitmap == null)
	        {
	        	//no bitmap, fall back to an empty texture below
	        }
	        else
	        {
		        // Scales the used region of the source artwork by the factor the loader shrank it
		        // by; for example, a bitmap decoded at half the original full height keeps half
		        // the original used width and height.
		        final float resized = (bitmap.getHeight() / (float) StaticSpecials.BACKGROUND_ORG_FULL_HEIGHT);
		        final int resizedUseWidth = (int) (StaticSpecials.BACKGROUND_ORG_USE_WIDTH * resized);
		        final int resizedUseHeight = (int) (StaticSpecials.BACKGROUND_ORG_USE_HEIGHT * resized);
	        	rendersSuccessful = mBackground.loadTextureBitmap(bitmap, resizedUseWidth, resizedUseHeight, true);
	        	
	        	final float backBitmapRatio = calcBackbitmapRatio(resizedUseWidth, resizedUseHeight, width, height);
	        	
	        	mBackground.setRatio(backBitmapRatio);
	        	
	        	bitmap.recycle();
	        }
	        // On failure a blank bitmap the size of the screen is loaded and the permanent flag
	        // stays false, so the next size change tries the real image again.
	        if (!rendersSuccessful)
    		{
				rendersSuccessful = mBackground.loadTextureBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), width, height, false);
	        }
            else
            {
            	mBackgroundPermanentlyLoaded = true;
            }
        }
        else
        {
	        final int resizedUseWidth = mBackground.getTextureUseWidth();
	        final int resizedUseHeight = mBackground.getTextureUseHeight();
	        
        	final float backBitmapRatio = calcBackbitmapRatio(resizedUseWidth, resizedUseHeight, width, height);
        	
        	mBackground.setRatio(backBitmapRatio);
        }
        
        // The text layout depends on the background draw size, so the user text is rebuilt on the
        // next frame.
        mDisplayUserTextStringRequest = true;
	}

	/**
	 * Runs every frame on the render thread: applies a pending reload and user text request, runs
	 * the hourly checks, sleeps to hold the target rate, then draws all objects under the lock and
	 * removes the ones that died.
	 */
	public void onDrawFrame(final GL10 gl)
	{
		// A reload needs the GL context, so setResolution only sets this flag and the rebuild
		// happens here.
		if (mReloadRenderer)
		{
			reloadRenderer();
			mReloadRenderer = false;
		}
		
		if (mDisplayUserTextStringRequest)
		{
			synchronized (mDrawLock)
			{
				// Checked again inside the lock because showUserText can change the request
				// between the first test and acquiring the lock.
				if (mDisplayUserTextStringRequest)
				{
					textIsDisplayed( (mUserTextString1 != null && mUserTextString1.compareTo("") != 0) || (mUserTextString2 != null && mUserTextString2.compareTo("") != 0));
					boolean success;
					success = showUserText(mUserTextString1, mUserText1, mUserTextColor1, StaticSpecials.TEXT_USER1_X, StaticSpecials.TEXT_USER1_Y, StaticSpecials.TEXT_USER1_Z, StaticSpecials.TEXT_USER1_WIDTH, StaticSpecials.TEXT_USER1_HEIGHT, StaticSpecials.TEXT_USER_ALPHA);
					if (success)
						success = showUserText(mUserTextString2, mUserText2, mUserTextColor2, StaticSpecials.TEXT_USER2_X, StaticSpecials.TEXT_USER2_Y, StaticSpecials.TEXT_USER2_Z, StaticSpecials.TEXT_USER2_WIDTH, StaticSpecials.TEXT_USER2_HEIGHT, StaticSpecials.TEXT_USER_ALPHA);

					// Any failure keeps the request set so both texts are tried again next frame;
					// the second text is tried only if the first succeeded.
					mDisplayUserTextStringRequest = !success;
					
					mSortZRequest = true;
				}
			}
		}
		
		// Integer division: the default 20 fps gives 50 ms per frame; mFps must be above zero, and
		// values above 1000 give 0, so no sleep happens.
		final int minTimeBetweenRuns = 1000 / mFps;
		
		// check if routine checks are due
		final long actTime = System.currentTimeMillis();
		// mNextRoutineCheckTime starts at -1, so the first frame always runs the check but skips
		// the analytics and ad part guarded below.
		if (actTime > mNextRoutineCheckTime)
		{
			RateDialogActivity.appLaunched(mContext, false);
			
			if (mNextRoutineCheckTime > 0)
			{
				//not on the first run
				AnalyticsMaster.doDispatch();
				
				//for correct server ad check every 5 hours
				mFiveHourTicker += (actTime - mNextRoutineCheckTime) / 3600000L;
				if (++mFiveHourTicker >= 5)
				{
					try
					{
						//Request every 5 hours
						AdsMaster.checkUpdateHouseAds(mContext, false);
						AnalyticsMaster.trackNewServerAdCheck(true);
					}
					catch (final Exception e)
					{
					}
					mFiveHourTicker = 0 ;
				}
			}
			
			mNextRoutineCheckTime = actTime + ROUTINE_CHECK_INTERVAL_MILLIS;
		}
		
		//Let thread Sleep some time in case the render thread runs too fast
		final long dt =  (actTime - mStartTime);
	    if( dt  < minTimeBetweenRuns)
	        try { Thread.sleep( minTimeBetweenRuns- dt); } catch ( final InterruptedException e) { }

		mStartTime = System.currentTimeMillis();
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		synchronized (mDrawLock)
		{
			if (mSortZRequest)
			{
				sortZ();
				mSortZRequest = false;
			}
			
			final int scrollMove = (int) getOffsetMove();
			final int width = mWidth;
			final int height = mHeight;
			final int backgroundTotalWidth = mBackground.getDirectDrawWidth();
			final int backgroundTotalHeight = mBackground.getDirectDrawHeight();
			
			// For a screenshot the buttons are hidden and the info text is shown just for this
			// frame, so the captured pixels carry the info text and no buttons.
			if (mScreenshotRequest)
			{
				hideButtons();
				mInfoText.setVisible(true);
			}
			ArrayList<IFlowerDrawable> removeObjects = null;
			// Iterates from the highest index down, so objects with higher z draw first and
			// always-front objects last, on top.
			for (int i = mSwayObjects.size() - 1; i >= 0; i--)
			{
				final IFlowerDrawable flowerDrawable = mSwayObjects.get(i);
				if (!flowerDrawable.isAlive())
				{
					if (removeObjects == null)
						removeObjects = new ArrayList<IFlowerDrawable>();
					// Dead objects are only collected here and removed after the loop, since
					// removing while iterating by index would skip entries.
					removeObjects.add(flowerDrawable);
				}
				else
				{
					if (flowerDrawable instanceof SunUpDown2)
					{
						//get sun colors for objects
						mCurrentSunColor = ((SunUpDown2)flowerDrawable).getActSunColor();
						
						//Cut off alpha
						mCurrentSunColor = Color.rgb(Color.red(mCurrentSunColor), Color.green(mCurrentSunColor), Color.blue(mCurrentSunColor));
					}
					else
					{
						final int blendFunction = flowerDrawable.getPreferredBlendFuncion();
						// Blend values other than the two cases are cached without changing GL
						// state.
						if (blendFunction != mActBlendFunction)
						{
							switch (blendFunction)
							{
								case Texture.BLEND_SRC_ALPHA:
									gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
									break;
								case Texture.BLEND_SRC_ONE:
									gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
									break;
							}
							mActBlendFunction = blendFunction;
						}

						flowerDrawable.setAddColor(mCurrentSunColor);
						flowerDrawable.draw(width, height, scrollMove, backgroundTotalWidth, backgroundTotalHeight);
					}
				}
			}
			if (mScreenshotRequest)
			{
				// The pixels are read after all objects are drawn and before the frame is shown,
				// and the info text is hidden again for the next frame.
				final Bitmap bmp = StaticUtil.SavePixels(0, 0, width, height, mGL);
				mInfoText.setVisible(false);
				
				mScreenshotRequest = false;
				
				AnalyticsMaster.trackActLocation("share_screenshot");
			
				StaticUtil.shareBitmap(mContext, bmp);
				
				//release; maybe not collected because bitmap is passed and may again become alive
				bmp.recycle();
			}
			
			if (removeObjects != null)
			{
				mSwayObjects.removeAll(removeObjects);
			}
		}
	}
	
	/**
	 * Called on each user text rebuild with whether either text is non-empty.
	 */
	protected void textIsDisplayed(final boolean displayed)
	{
		//empty definition, may be overridden in subclasses
	}
	
	/**
	 * Returns the smallest scale at which the bitmap covers the canvas in both directions. For
	 * example, a 800x600 bitmap on a 480x800 canvas needs 800/600, about 1.33; a 2000x1200 bitmap
	 * on 800x480 first shrinks to 480/1200 = 0.4, and 2000 x 0.4 = 800 still fills the width, so
	 * 0.4 is returned.
	 */
	private float calcBackbitmapRatio(final int bitmapWidth, final int bitmapHeight, final int canvasWidth, final int canvasHeight)
	{       	
    	float backBitmapRatio = 1f;
    	
    	if (bitmapWidth < canvasWidth)
    		backBitmapRatio = canvasWidth / (float)bitmapWidth;
		if (bitmapHeight * backBitmapRatio < canvasHeight)
			backBitmapRatio = canvasHeight / (float)bitmapHeight;
		// Only reached when no upscaling was needed; tries to shrink to the canvas height, then
		// widens again if that leaves the width short.
		if (backBitmapRatio <= 1f)
		{
	    	if (bitmapHeight > canvasHeight)
	    		backBitmapRatio = canvasHeight / (float)bitmapHeight;
			if (bitmapWidth * backBitmapRatio < canvasWidth)
				backBitmapRatio = canvasWidth / (float)bitmapWidth;
		}
		
		return backBitmapRatio;
	}
	
    /**
     * Clamps the launcher scroll position to 0..1; the draw and touch code turn it into pixels
     * through getOffsetMove.
     */
    public void onOffsetsChanged(final float xOffset)
    {
		mOffset = xOffset;
		if (mOffset < 0)
		{
			mOffset = 0;
		}
		else if (mOffset > 1)
		{
			mOffset = 1;
		}
    }
    
    /**
     * Pixels the background is shifted left: for a 1200 px wide background, a 480 px screen and
     * offset 0.5 this is (1200 - 480) x 0.5 = 360.
     */
    protected float getOffsetMove()
    {
    	return (mBackground.getDirectDrawWidth() - mWidth) * mOffset;
    }
    
    /**
     * Only a real change schedules the reload, so repeated preference events with the same level
     * do not rebuild everything.
     */
    public void setResolution(final int resolutionLevel)
    {
    	if (mDetailLevel != resolutionLevel)
    	{
    		mDetailLevel = resolutionLevel;
    		mReloadRenderer = true;
    	}
    }
    
    /**
     * Runs on the render thread from onDrawFrame and holds the lock for the whole rebuild. release
     * clears the permanent background flag, so onSurfaceChanged decodes it again at the new detail
     * level. The stored size and visibility are replayed so the new objects match the current
     * screen and sun state.
     */
    private void reloadRenderer()
    {
		synchronized (mDrawLock)
		{
			release();
			initRenderer(mGL);
			// the falling leaves still hold released textures and are not in the new list
			addRemoveFlowersFall(mSwayObjects);
			onSurfaceChanged(mGL, mWidth, mHeight);
			onVisibilityChanged(mVisible);
		}
    }
    
    /**
     * Each touch-down is tested against the rabbit, the button area and the flower hook, in that
     * order.
     */
    public void onTouchDown(final float x, final float y)
    {
    	testTouchRabbit(x, y);
    	testTouchShowButtons(x, y);
    	testTouchFlowerFly(x, y);
	}
    
    /**
     * Button touches are only tested while the buttons are visible; the second button is tested
     * only if the first did not handle the event, and the settings button only if neither did.
     */
    public boolean onTouchEvent(final MotionEvent motionEvent)
    {
    	boolean actionDone = false;

		synchronized (mDrawLock)
		{
	    	if (mButtonsVisible && mBackground != null)
	    	{
	    		//test if a button is pressed
				actionDone =  (mButton1.onTouch(motionEvent, mWidth, mHeight, (int) getOffsetMove(), mBackground.getDirectDrawWidth(), mBackground.getDirectDrawHeight()) || mButton2.onTouch(motionEvent, mWidth, mHeight, (int) getOffsetMove(), mBackground.getDirectDrawWidth(), mBackground.getDirectDrawHeight()));
				if (!actionDone)
					actionDone = mButtonSettings.onTouch(motionEvent, mWidth, mHeight, (int) getOffsetMove(), mBackground.getDirectDrawWidth(), mBackground.getDirectDrawHeight());
	    	}
		}

		return actionDone;
    }
    
    /**
     * A hit on the rabbit adds a nest at its position, raised slightly, and a CountDownTimer whose
     * interval equals its length removes it again after 62.5 seconds.
     */
    protected void testTouchRabbit(final float x, final float y)
    {
    	//show nest at rabbit location
    	if (mRabbitEnabled && mRabbitSway1 != null)
    	{
    		if (mRabbitSway1.isHit(x, y))
    		{
    	        final SwayObject nest = new SwayObject(mGL, 10000, mNest, StaticSpecials.EGGSIZE, mRabbitSway1.getRelX(), mRabbitSway1.getRelY() - 0.01f, 0f, 0f);
    	        
    	        synchronized (mDrawLock)
    			{
    		        mSwayObjects.add(nest);
        	        mSortZRequest = true;
    			}
    	        
    	        new CountDownTimer(62500, 62500)
    	        {
    				
    				@Override
    				public void onTick(final long millisUntilFinished)
    				{
    				}
    				
    				@Override
    				public void onFinish()
    				{
    					synchronized (mDrawLock)
    			        {
    						mSwayObjects.remove(nest);
    			        }
    					
    				}
    			}.start();
    		}
    	}
    }
    
    /**
     * Converts the touch into fractions of the background, including the scroll offset, and shows
     * the buttons for a lower-left touch (x below 0.4, y above 0.58), excluding the bottom band in
     * portrait. Any other touch, or a second touch in the area while they are shown, hides them.
     * For example, in portrait with no scroll and an 1000x800 background, a touch at (100, 600)
     * gives 0.1 and 0.75 and shows them.
     */
    protected void testTouchShowButtons(final float x, final float y)
    {
    	float xRel, yRel;
		boolean showButtons;
		
        if (isRunning() && mBackground != null && mBackground.getDirectDrawHeight() > 0)
        {
    		final float offsetpixels = getOffsetMove();
    		xRel = (offsetpixels + x) / mBackground.getDirectDrawWidth();
    		yRel = y / mBackground.getDirectDrawHeight();
    		
    		final boolean isLandscape = mWidth > mHeight;

			if (!((xRel >= 0.87f && isLandscape) || (yRel >= 0.84f && !isLandscape)) && (xRel < 0.4f && yRel > 0.58f))
				showButtons = true;
			else
				showButtons = false;
        }
        else
        {
			showButtons = false;
        }
        
        if (showButtons && !mButtonsVisible)
        {
        	showButtons();
        }
        else
        {
        	hideButtons();
        }
    }
    
    protected void testTouchFlowerFly(float x, float y)
    {
    	if (isRunning())
    	{
    	}
    }
    
    /**
     * mButtonSettings is null until initRenderer creates the buttons, so this and hideButtons do
     * nothing before then.
     */
    private void showButtons()
    {
    	if (mButtonSettings != null)
    	{
        	AnalyticsMaster.trackActLocation("menu_onscreen");
    		
    		synchronized (mDrawLock)
			{
	    		mButtonsVisible = true;
	    		mButton1.setVisible(true);
	    		mButton2.setVisible(true);
	        	mButtonSettings.setVisible(true);
	    		onRequestRender();
			}
    	}
    }
    
    private void hideButtons()
    {
    	if (mButtonSettings != null)
    	{
    		synchronized (mDrawLock)
			{
	    		mButtonsVisible = false;
	    		mButton1.setVisible(false);
	    		mButton2.setVisible(false);
	        	mButtonSettings.setVisible(false);
	    		onRequestRender();
			}
    	}
    }
	
	/**
	 * The dialog starts 160 ms later on the handler thread and only if the wallpaper is still
	 * visible then; FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
	 * not an activity.
	 */
	protected void startEditTextDialog()
	{
        if (isRunning() && mHandler != null)
        {
	        final Intent textDialog = new Intent(mContext, TextDisplayDialogActivity.class);
	    	textDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (mVisible)
					{
						if (mIsPreview)
							TextDisplayDialogActivity.sStartFromActivePrefs = true;
						mContext.startActivity(textDialog);
					}
				}
			}, 160);
        }
	}
	
	/**
	 * Sets a mood color on the sun object
	 * @param moodColor color to add
	 */
	public void setMoodColor(final int moodColor)
	{
		if (mSunUpDown != null)
			mSunUpDown.setAddColor(moodColor);
	}
	
	/**
	 * Only a change in the setting adds or removes the rabbit, so repeated calls never add it
	 * twice.
	 */
	public void showRabbit(final boolean showRabbit)
	{
		if (mRabbitEnabled != showRabbit)
		{
			mRabbitEnabled = showRabbit;
			addRemoveRabbit();
		}
	}
	
	protected void addRemoveRabbit()
	{
		if (mRabbitEnabled)
		{
			// The rabbit's z-sorting callback is empty; adding it here sets mSortZRequest for one
			// sort instead.
			mRabbitSway1 = new AnimalObject(mGL, mRabbit, StaticSpecials.RABBITTIME, StaticSpecials.RABBITMOVES, StaticSpecials.RABBITSIZE)
			{
				@Override
				protected void onZSortingNeeded()
				{
				}
			};
			
			mRabbitSway1.setZ(0.01f);
			
			synchronized (mDrawLock)
			{
				mSwayObjects.add(mRabbitSway1);
				mSortZRequest = true;
			}
		}
		else
		{
			if (mRabbitSway1 != null)
			{
				synchronized (mDrawLock)
				{
					mSwayObjects.remove(mRabbitSway1);
				}
				mRabbitSway1 = null;
			}
		}
	}
	
	public void onRendererStartupComplete(final DroidTecGlRenderer renderer)
	{
		//called once the preview or wallpaper started up
	}
	public void onRequestRender()
	{
		//is overwritten to redraw when no draw request is automatically made (in glSurface)
	}
	
	/**
	 * Bubble sort over the object list: always-front objects move toward the start, otherwise
	 * lower z moves toward the start. Each pass stops one place earlier, and a pass without any
	 * swap ends the sort; an empty or one-item list returns at once.
	 */
	protected void sortZ()
	{
		//Listensortierung, wichtig fķr richtige zInstanzen
		int starter = 0;
		int arraySubst = mSwayObjects.size() - 1;
		boolean swapped;
		
		swapped = false;
		while (true)
		{
			if (starter >= arraySubst)
			{
				//a full pass without swaps means the list is sorted
				if (!swapped)
					return;
				starter = 0;
				--arraySubst;
				swapped = false;
			}
			
			//Zum Sortieren zuerst das mit dem hochsten Z (Niedriges Z)
			IFlowerDrawable obj1 = mSwayObjects.get(starter);
			IFlowerDrawable obj2 = mSwayObjects.get(starter + 1);
			if ( (!obj1.isAlwaysFront() && obj2.isAlwaysFront()) || (obj1.getZ() > obj2.getZ() && ((!obj1.isAlwaysFront()) || obj2.isAlwaysFront())))
			{
				swapped = true;
				mSwayObjects.set(starter, obj2);
				mSwayObjects.set(starter + 1, obj1);
			}
			
			starter ++;
		}
	}
	
	/**
	 * Registers the texture for release even when the bitmap is null, in which case nothing is
	 * loaded into it.
	 */
	public Texture initTexture(final GL10 gl, final Bitmap bitmap)
	{
		// Create new list texture & add it to texture_list (for later reload) and load image
		final Texture texture = new Texture(gl);
		mTextureList.add(texture);
		if (bitmap != null)
			texture.loadBitmap(bitmap, false);
			
		return texture;
	}
	
	public Texture initTexture(final GL10 gl, final int resID, final boolean noPreMultiplyAlpha)
    {
		// Create new list texture & add it to texture_list (for later reload) and load image
		final Texture texture = new Texture(gl);
		mTextureList.add(texture);
		// Loads with 5 minus the detail level; if decoding fails a 1x1 blank bitmap is loaded so
		// the texture is still usable.
		final Bitmap bitmap = BitmapLoader.loadBitmapSafe(resID, mContext.getResources(), 5 - mDetailLevel);
		if (bitmap != null)
		{
			texture.loadBitmap(bitmap, noPreMultiplyAlpha);
			bitmap.recycle();
		}
		else
			texture.loadBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			
		return texture;
	}
	public Texture initTexture(final GL10 gl, final int resID)
	{
		return initTexture(gl, resID, false);
	}
	
	/**
	 * Frees all registered textures and the sun object and unregisters the connectivity receiver.
	 * With mIsRunning false the isRunning-guarded methods do nothing until initRenderer runs
	 * again, and mSunUpDown is null until then.
	 */
	public void release()
	{
		if (mTextureList != null)
		{
			for (int i = 0; i < mTextureList.size(); i++)
			{
				final Texture texture = mTextureList.get(i);
				if (texture != null)
					texture.release();
			}
			mTextureList.clear();
		}
		
		if (mSunUpDown != null) 
		{
			mSunUpDown.release();
			mSunUpDown = null;
		}
		
		if (mInternetConnectionReceiver != null)
		{
			mContext.unregisterReceiver(mInternetConnectionReceiver);
			mInternetConnectionReceiver = null;
		}
		
		mBackgroundPermanentlyLoaded = false;
		mIsRunning = false;
	}
	
	/**
	 * Called under mDrawLock in initRenderer so subclasses can append their scene objects to the
	 * list.
	 */
	protected abstract void buildDisplayObjectList(ArrayList<IFlowerDrawable> displayObjects);
	/**
	 * Called on reload and when the falling setting changes, to add or remove falling objects in
	 * the given list according to mFlowersFall.
	 */
	protected abstract void addRemoveFlowersFall(ArrayList<IFlowerDrawable> objList);
    public void doFlowerRain()
    {
    }
    /**
     * Runs before the draw objects are built in initRenderer, so subclass textures exist when
     * objects are created.
     */
    protected abstract void initTextures(GL10 gl);
	public void showRedTulips(boolean showRedTulips)
	{
	}
	protected abstract void showFlower(ArrayList<IFlowerDrawable> objList, float xRel, float yRel);

	/**
	 * sets the target framerate.
	 * @param fps target frames per second
	 */
    public void setFps(int fps)
    {
    	mFps = fps;
    }
    
    /**
     * Ignored while not running, since the sun object exists only between initRenderer and
     * release.
     */
    public void setSunParams(final int sunsetType, final int sunsetLen, final int sunriseTime, final int sunsetTime, final boolean lightAlarmEnabled)
    {
    	if (isRunning())
    		mSunUpDown.setSunParams(sunsetType, sunsetLen, sunriseTime, sunsetTime, lightAlarmEnabled);
    }
    
    public void setFlag(final boolean visible, final int flagPos, final int moodColor)
    {
    }

	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	/**
	 * Dereferences mSunUpDown, so it must only be called after initRenderer has built the sun.
	 * Hiding the wallpaper also hides the buttons.
	 */
	public void onVisibilityChanged(final boolean visible)
	{
		synchronized (mDrawLock)
		{
			mVisible = visible;
			if (visible)
			{
				//is showing, show static & running SunUpDown
				mSunUpDown.updateSun();
			}
			else
			{
				//is not showing, hide static SunUpDown
				mSunUpDown.removeNonAlarmUpdateSun();
				hideButtons();
			}
		}
	}
	
    /**
     * When display is on, it stores the texts and colors and requests a rebuild if anything
     * differs or a request is already pending; otherwise the request is cleared. When display is
     * off, both text objects are hidden at once without a rebuild.
     */
    public void showUserText(final String userText1, final String userText2, final int userTextColor1, final int userTextColor2, final boolean displayUserTextString)
    {
    	if (displayUserTextString)
    	{
    		if (mDisplayUserTextStringRequest || mDisplayUserTextString != displayUserTextString
    				|| mUserTextString1 == null || mUserTextString1.compareTo(userText1) != 0
    				|| mUserTextString2 == null || mUserTextString2.compareTo(userText2) != 0
    				|| mUserTextColor1 != userTextColor1 || mUserTextColor2 != userTextColor2)
    		{
	    		//remember (1) up date request, (2) set text, (3) set text colors
		    	mUserTextString1 = userText1;
		    	mUserTextString2 = userText2;
		    	mUserTextColor1 = userTextColor1;
		    	mUserTextColor2 = userTextColor2;
		    	mDisplayUserTextString = true;
		    	mDisplayUserTextStringRequest = true;
    		}
    		else
    		{
    			mDisplayUserTextStringRequest = false;
    		}
    	}
    	else
    	{
	    	mDisplayUserTextString = false;
	    	mUserText1.setVisible(false);
	    	mUserText2.setVisible(false);
    	}
    }
    
    /**
     * Renders the text to a bitmap at the allowed pixel width and places it in the allowed box,
     * centered vertically. For example, with an allowed width of 500 px, a 250x50 text bitmap
     * scales to 100 px tall; on a 1000 px background with 0.2 allowed, that is 0.1. Padding to
     * 256x64 multiplies this by 1.28, giving 0.128, and the spare 0.1 moves it down 0.05.
     */
    public boolean showUserText(final String userText, final StandardDrawObject userTextObject, final int userTextColor, final float xRel, final float yRel, final float zRel, final float allowedRelWidth, final float allowedRelHeight, final float alpha)
    {
    	final float allowedWidth = allowedRelWidth * mBackground.getDirectDrawWidth();
    	final float allowedHeight = allowedRelHeight * mBackground.getDirectDrawHeight();
    	
    	// The background has no draw size yet; returning false keeps the request pending in
    	// onDrawFrame.
    	if (allowedWidth <= 0)
    	{
    		//no dimension for text
    		return false;
    	}
    	
    	if (userText == null)
    	{
			return false;
    	}
    	else
    	{
	    	final Bitmap bmp = StaticUtil.textAsBitmap(userText, userTextColor, mTypeFace, allowedWidth);
	    	
	    	// An empty bitmap still returns true below, so the request is cleared and the object
	    	// stays hidden.
	    	if (bmp == null)
	    	{
	    		//Empty text or no alphanumeric characters
	    		userTextObject.setVisible(false);
	    	}
	    	else
	    	{
		    	float realWidth = bmp.getWidth();
		    	float realHeight = bmp.getHeight();
		    	float relWidth = realWidth / allowedWidth;
		    	float usedHeight = realHeight / relWidth;
		    	float relHeight;
		    	if (usedHeight <= allowedHeight)
		    	{
		    		relHeight = usedHeight / mBackground.getDirectDrawHeight();
		    	}
		    	else
		    	{
		    		relHeight = allowedRelHeight;
		    	}
		    	
		    	// fill out Bitmap to become a power of two
				final Bitmap powOfTwoBitmap = StaticUtil.genPowerOfTwoBmp(bmp);
		    	float realUseWidth = powOfTwoBitmap.getWidth();
		    	float realUseHeight = powOfTwoBitmap.getHeight();
				float overSizeHeight = realUseHeight / realHeight;
				float relPostHeightCorrect = relHeight * overSizeHeight;
				
				final float spareY = allowedRelHeight - relHeight;
				
				synchronized (mDrawLock)
				{
					userTextObject.loadTextureBitmap(powOfTwoBitmap, (int) realUseWidth, (int) realUseHeight, false);
			    	
					userTextObject.setXYRelative(xRel, yRel + (spareY / 2), zRel, relPostHeightCorrect);
					userTextObject.setAlpha(alpha);
					userTextObject.setVisible(true);
				}
	    	}
    	}
    	return true;
    }
    
    /**
     * Only a change in the setting calls the subclass hook, which adds or removes falling objects.
     */
    public void showFalling(final boolean showFalling)
    {
    	if (mFlowersFall != showFalling)
    	{
    		mFlowersFall = showFalling;
			
			addRemoveFlowersFall(mSwayObjects);
    	}
    }

    public float getXOffset()
    {
    	return mOffset;
    }

    
	public void showOrangeGlow(boolean enableGlow)
	{
	}
    
    public void setIsPreview(final boolean isPreview)
    {
    	mIsPreview = isPreview;
    }

	public void setPrefsToggleEvent(final int prefKeyStringId, final boolean newValue)
	{
	}
	
	/**
     * Set water move strength
     * @param waterMove a int value between 1 and 9
     */
    public void setWaterMove(int waterMove)
    {
    	if (waterMove < 1)
    		waterMove = 1;
    	else if (waterMove > 9)
    		waterMove = 9;
    	synchronized (mDrawLock)
		{
    		mWaterMove = waterMove;

			setWaterReflectionAlpha();
		}
    }
    protected void setWaterReflectionAlpha()
    {
    }
    
    /**
     * Set global sway strength
     * @param swayStrength a int value between 1 and 9
     */
	public void setSwayIntense(int swayStrength)
	{
    	if (swayStrength < 1)
    		swayStrength = 1;
    	else if (swayStrength > 9)
    		swayStrength = 9;
    	
    	// Maps 1..9 to ((s-1)/8 + 0.5)^4: 1 gives 0.0625, 5 gives 1.0 and 9 gives 5.0625, so the
    	// middle setting is neutral.
    	final float normSway = (float) Math.pow( (((swayStrength - 1)/(8f)) + 0.5f), 4f);
    	
		synchronized (mDrawLock)
		{
			SwayObject.setGlobalSwayFactor(normSway);
		}
	}
}
