/*
 * Runs an animated live wallpaper that draws a horizontally scrolled background, a heart frame, a
 * label, and either a days/hours/minutes/seconds countdown or the word "Happy", with a cloud of
 * drifting sprites on top. Shared preferences choose the background and sprite bitmaps and switch
 * looping music on or off; every preference change reloads all of them. The base engine's
 * iteration() ticks each sprite, drops finished ones and spawns new ones, while drawFrame() locks
 * the surface and paints the background and then the sprites. Sprites are also spawned at random
 * when the surface changes and under the finger on a tap. The sprite set is touched by iteration,
 * drawing and taps, so every access holds its lock.
 */
package com.jalvafen.valentine2012;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Only supplies the engine; the animation loop and the iteration/drawFrame scheduling come from
 * AnimationWallpaper.
 */
public class ValentineWallpaper extends AnimationWallpaper {

    @Override
    public Engine onCreateEngine() {
        return new ValentineEngine();
    }

    /**
     * Preference file read in onCreate; the same name must be used by whatever screen writes these
     * settings.
     */
    public static final String SHARED_PREFS_NAME = "valentinesettings";
     
    /**
     * Each engine instance owns its own sprite set, bitmaps, paints and MediaPlayer, and listens
     * for its own preference changes.
     */
    class ValentineEngine extends AnimationEngine implements OnSharedPreferenceChangeListener {
	
		/**
		 * Live sprites; always accessed inside synchronized (cupids), because iteration, draw and
		 * createcupid can touch it from different callbacks.
		 */
		Set<ValentineCupid> cupids = new HashSet<ValentineCupid>();
	
	    int visibleWidth;
	    int height;
	    /**
	     * Sprite spawn area: surface width in preview, twice the surface width otherwise, so
	     * sprites also fill the off-screen half reached by scrolling.
	     */
	    int width;
	    int cvwidth;
	    int cvheight;
	   
	    /**
	     * Launcher pixel offset with its sign flipped, used as the left edge of the background
	     * source rectangle.
	     */
	    int xPixelOffset;
	    float xOffsetStep;
	    
	    private final Rect surfaceFrame = getSurfaceHolder().getSurfaceFrame();	
	    private float mCenterX;
	    private float mCenterY;
		private int desiredMinimumWidth;
	
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		BitmapFactory.Options optionsScale = new BitmapFactory.Options();
		Bitmap anim01 = null;
		Bitmap anim02 = null;
		Bitmap bckg = null;
		Bitmap lakeBckg = null;
		Bitmap flowerBckg = null;
		Bitmap frame = null;
		Bitmap numbers = null;
		int wNumbers, hNumbers=0;
        private SharedPreferences mPrefs;
       	int tapX, tapY;
       	/**
       	 * Raw launcher pixel offsets, added to sprite positions when drawing and subtracted from
       	 * tap positions, so world and screen coordinates stay consistent.
       	 */
       	int offsetX, offsetY;
    	MediaPlayer mp = null;
    	boolean isSound = false;
    	/**
    	 * Canvas of the frame in progress, kept as a field between lockCanvas and
    	 * unlockCanvasAndPost.
    	 */
    	Canvas c = null;
       	/**
       	 * Counts iterations so non-preview engines spawn a random sprite only on every second
       	 * tick.
       	 */
       	int iterationCount = 0;
       	int x1, x2;

	    Paint paint = new Paint();
	    Paint paintback = new Paint();
	    Paint paintfill = new Paint();
	    Paint paintstroke = new Paint();
	    
		// countdown stuff


		int y = 0;

	    
	    @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Passing a null key makes the listener load every setting once, so the bitmaps and
            // sound state exist before the first frame.
            mPrefs = ValentineWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(mPrefs, null);
            setTouchEventsEnabled(true);
        }
    	
        /**
         * Ignores which key changed and rereads all three settings, so any single change
         * re-decodes the background, frame and sprite bitmaps.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        	readBackground(prefs.getString("background_image", "lake"));
        	readModel(prefs.getString("valentine_image", "cupids"));
        	isSound = prefs.getBoolean("valentine_sound", true);
        	// playSound only builds a player when none exists, so repeated changes with sound on
        	// do not restart the music.
        	if (isSound == true)
        		playSound();
        	else if (mp != null) {
        		if (mp.isPlaying())
        			mp.stop();
            	mp.release();
            	mp = null;
            }        		
        } 

        @Override
    	public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
    		super.onDesiredSizeChanged(desiredWidth, desiredHeight);
    		desiredMinimumWidth = desiredWidth;    		 
    		
    	}
        
        /**
         * Values other than the three listed leave anim01 as it was; on the first call that means
         * it stays null.
         */
        private void readModel(String imageModel) {
    		
    		if (imageModel.equals("cupids"))
    			anim01 = BitmapFactory.decodeResource(getResources(), R.drawable.cupid_on);
    		
    		if (imageModel.equals("hearts"))
    			anim01 = BitmapFactory.decodeResource(getResources(), R.drawable.heart_glow);
    			
    		if (imageModel.equals("stars")) 
    			anim01 = BitmapFactory.decodeResource(getResources(), R.drawable.whitestar);

    	}
        
        /**
         * Every call decodes the frame and number-tile bitmaps again at half resolution
         * (inSampleSize 2), then the background chosen by name; an unknown name leaves bckg null.
         */
        private void readBackground(String imageBackground) {
	    		options.inPurgeable = true;
	    		options.inSampleSize = 2;
	    		// base heart frame
	    		frame = BitmapFactory.decodeResource(getResources(), R.drawable.heart_pink270, options);
	    		// numbers hearts
	    		numbers = BitmapFactory.decodeResource(getResources(), R.drawable.heartpink, options);
	    		// Tile size used to centre each countdown number on its heart tile in draw.
	    		wNumbers = numbers.getWidth();
	    		hNumbers = numbers.getHeight();
	    		
    			// background thingie
			if (bckg != null) bckg = null;
			if (imageBackground.equals("lake")) 
			    bckg = BitmapFactory.decodeResource(getResources(), R.drawable.valentinered1280, options);
			else if (imageBackground.equals("flower")) 
			    bckg = BitmapFactory.decodeResource(getResources(), R.drawable.valentinepink1280, options);
			else if (imageBackground.equals("moon")) 
			    bckg = BitmapFactory.decodeResource(getResources(), R.drawable.valentinemoon1280, options);
			else if (imageBackground.equals("hearts")) 
			    bckg = BitmapFactory.decodeResource(getResources(), R.drawable.coupleback1280, options);
		}	 
	        
        /**
         * Creates, loops and starts the music only when no player exists; the player is released
         * to null by onDestroy or by turning sound off.
         */
        public void playSound() {
        	if (mp == null) {
        		try {
        			mp = MediaPlayer.create(getApplicationContext(), R.raw.goldberg);
    	        } catch (Exception e) { }
        		mp.setLooping(true);
        		try {
        			mp.prepare();
        		} catch (Exception e) { }
        		mp.start();
        	}
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            // A player that is still playing is stopped; any player is released and dropped here.
            if (mp != null) {
            	if (mp.isPlaying())
            		mp.stop();
            	mp.release();
            	mp = null;
            }
        }
        
        /**
         * Example: a 480x800 surface outside preview gives width 960, visibleWidth 480, and a
         * frame anchored at (120, 200). Twenty sprites are seeded across that area on every
         * surface change, on top of any that still exist.
         */
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	this.height = height;
            if(isPreview()) {
            	this.width = width;
            } else {
                this.width = width * 2;
            }
            visibleWidth = width;
            mCenterX = width / 4.0f;
        	mCenterY = height / 4.0f;    
            for (int i = 0; i < 20; i++) {
            	createRandomcupid();
            }
            super.onSurfaceChanged(holder, format, width, height);
        }
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// A launcher offset of -240 becomes a background source starting at x 240, moving the
			// visible window right as the user scrolls.
			this.xPixelOffset = -1*xPixelOffset;
			this.offsetX = xPixelOffset;
			this.offsetY = yPixelOffset;
			this.xOffsetStep = xOffsetStep;
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}
	 
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            if (WallpaperManager.COMMAND_TAP.equals(action)) {
            	ValentineSettings.setTap(true);
                this.tapX = x;
                this.tapY = y;
                // Subtracting the offset here and adding it back in draw puts the new sprite right
                // under the finger; with offsetX -240, a tap at x 100 is stored at 340 and drawn
                // at 100.
                createcupid(x - offsetX, y - offsetY);
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }
        
        
        @Override
        protected void drawFrame() {
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            try {
                c = surfaceHolder.lockCanvas();
                // lockCanvas can return null while the surface is unavailable; the frame is then
                // skipped and nothing is unlocked.
                if (c != null) {
                    synchronized (surfaceHolder) {
                        onDraw(c);
                    }
                }
            } finally {
                // Posting in finally returns the locked canvas even if onDraw throws.
                if (c != null) surfaceHolder.unlockCanvasAndPost(c);
            }
        }  
           
 
        private void renderBackGround(Canvas c) {
        	// paint background
            Rect dst = this.surfaceFrame;
            // Copies a window of the background as wide as the surface, starting at the scroll
            // position, and stretches it to the whole surface frame.
            Rect src = new Rect(this.xPixelOffset, 0, this.xPixelOffset + dst.right, bckg.getHeight());
            c.drawBitmap(bckg, src, dst, null);   
            // paint heart background overlay (pink heart)
            c.drawBitmap(frame, mCenterX, mCenterY, null);
            // paint "until" text, or "Happy" on Valentine's Day
            if (ValentineSettings.isValentine() == false) {
		    	paint.setTextSize(32);
		    	paint.setTypeface(Typeface.DEFAULT_BOLD);
		    	paint.setColor(Color.rgb(241, 186, 255));
		    	paint.setStyle(Style.FILL);
		    	c.drawText("until", mCenterX, mCenterY + 64, paint);
			    paint.setColor(Color.rgb(255, 0, 84));
			    paint.setStyle(Style.STROKE);
			    paint.setStrokeWidth((float) 1.5);
			    c.drawText("until", mCenterX, mCenterY + 64, paint);
            }
            else {
		    	paint.setTextSize(32);
		    	paint.setTypeface(Typeface.DEFAULT_BOLD);
		    	// fill
		    	paint.setColor(Color.rgb(241, 186, 255));
		    	paint.setStyle(Style.FILL);
		    	c.drawText("Happy", mCenterX, mCenterY + 64, paint);
		    	// stroke
		    	paint.setColor(Color.rgb(255, 0, 84));
		    	paint.setStyle(Style.STROKE);
		        paint.setStrokeWidth((float) 1.5);
		        c.drawText("Happy", mCenterX, mCenterY + 64, paint);
            }
        }
         
        /**
         * Background and label first, then countdown and sprites, so sprites always appear on top.
         */
        protected void onDraw(Canvas c) {
			// get background set
			renderBackGround(c);
			draw(c);
        }
		
		
        void draw(Canvas c) {
			if (ValentineSettings.isValentine() == false) {
	        	// get display metrics
		        float px = 12 * getResources().getDisplayMetrics().density;
		        
		        paint.setTextSize(2 * px);
				paintback.setAntiAlias(true);
	        	paintback.setStyle(Style.FILL);
				// Text size here is 24 dp (2 x 12 x density); the tile positions below derive from
				// the measured widths of the countdown strings.
				y = (int) paint.measureText(ValentineSettings.getDays());
				// Example: if the days string measures 30 px, x2 = 60, x1 = 62, x2 = 122; hours
				// then start at x1 = 124. The cast applies before doubling, so widths are
				// truncated first.
				x2 = (int) paint.measureText(ValentineSettings.getDays())*2; 
				x1 = x2 + 2;
				x2 = x1 + (int) paint.measureText(ValentineSettings.getDays())*2;
				// display days
				c.drawBitmap(numbers, x1-mCenterX/6+5, mCenterY-hNumbers, paintback);
				paint.setAntiAlias(true);
	        	paint.setARGB(240, 241, 186, 255);
	        	paint.setStyle(Style.FILL);
	        	paint.setTextAlign(Align.CENTER);
				// Centred alignment puts the number halfway across its tile, and the 5 px shift
				// lowers it toward the tile's centre.
				c.drawText(ValentineSettings.getDays(), x1-mCenterX/6+5 + wNumbers/2, mCenterY-hNumbers/2 + 5, paint);
				// stroke
	        	paintstroke.setAntiAlias(true);
	        	paintstroke.setTypeface(Typeface.DEFAULT_BOLD);
	        	// fill
	        	paintstroke.setColor(Color.WHITE);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.FILL);
	        	c.drawText("DAYS", x1-mCenterX/6+14, mCenterY + 7, paintstroke);
	        	// stroke
	        	paintstroke.setColor(Color.BLACK);
	        	paintstroke.setStrokeWidth((float).5);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.STROKE);
	        	c.drawText("DAYS", x1-mCenterX/6+14, mCenterY + 7, paintstroke);
	        	// display hours
	        	x1 = x2 + 2;
				x2 = x1 + (int) paint.measureText(ValentineSettings.getHours())*2;
				c.drawBitmap(numbers, x1-mCenterX/6+5, mCenterY-hNumbers, paintback);
				paint.setTextAlign(Align.CENTER);
				c.drawText(ValentineSettings.getHours(), x1-mCenterX/6+5 + wNumbers/2, mCenterY-hNumbers/2 + 5, paint);
				// stroke
	        	paintstroke.setAntiAlias(true);
	        	paintstroke.setTypeface(Typeface.DEFAULT_BOLD);
	        	// fill
	        	paintstroke.setColor(Color.WHITE);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.FILL);
	        	c.drawText("HOURS", x1-mCenterX/6+9, mCenterY + 7, paintstroke);
	        	// stroke
	        	paintstroke.setColor(Color.BLACK);
	        	paintstroke.setStrokeWidth((float).5);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.STROKE);
	        	c.drawText("HOURS", x1-mCenterX/6+9, mCenterY + 7, paintstroke);
	        	// display minutes
	        	x1 = x2 + 2;
				x2 = x1 + (int) paint.measureText(ValentineSettings.getMinutes())*2;
				c.drawBitmap(numbers, x1-mCenterX/6+5, mCenterY-hNumbers, paintback);
				paint.setTextAlign(Align.CENTER);
				c.drawText(ValentineSettings.getMinutes(), x1-mCenterX/6+5 + wNumbers/2, mCenterY-hNumbers/2 + 5, paint);
				// stroke
	        	paintstroke.setAntiAlias(true);
	        	paintstroke.setTypeface(Typeface.DEFAULT_BOLD);
	        	// fill
	        	paintstroke.setColor(Color.WHITE);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.FILL);
	        	c.drawText("MINUTES", x1-mCenterX/6+2, mCenterY + 7, paintstroke);
	        	// stroke
	        	paintstroke.setColor(Color.BLACK);
	        	paintstroke.setStrokeWidth((float).5);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.STROKE);
	        	c.drawText("MINUTES", x1-mCenterX/6+2, mCenterY + 7, paintstroke);
	            // display seconds
	        	x1 = x2 + 2;
				c.drawBitmap(numbers, x1-mCenterX/6+5, mCenterY-hNumbers, paintback);
				paint.setTextAlign(Align.CENTER);
				c.drawText(ValentineSettings.getSeconds(), x1-mCenterX/6+5 + wNumbers/2, mCenterY-hNumbers/2 + 5, paint);
				// stroke
	        	paintstroke.setAntiAlias(true);
	        	paintstroke.setTypeface(Typeface.DEFAULT_BOLD);
	        	// fill
	        	paintstroke.setColor(Color.WHITE);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.FILL);
	        	c.drawText("SECONDS", x1-mCenterX/6+5, mCenterY + 7, paintstroke);
	        	// stroke
	        	paintstroke.setColor(Color.BLACK);
	        	paintstroke.setStrokeWidth((float).5);
	        	paintstroke.setTextSize(12 * getResources().getDisplayMetrics().density);
	        	paintstroke.setStyle(Style.STROKE);
	        	c.drawText("SECONDS", x1-mCenterX/6+5, mCenterY + 7, paintstroke);
			}
        	// end countdown stuff
        	
	    	synchronized (cupids) {
    			for (ValentineCupid p : cupids) {
    				// skip invisible cupids and those outside the visible area
    				if (p.alpha == 0) continue;
    				// Culls sprites entirely outside the visible window; with offsetX -240 and
    				// visibleWidth 480, only sprites overlapping world x 240 to 720 are drawn.
    				if (p.x - p.radius > -this.offsetX + this.visibleWidth) continue;
    				if (p.x + p.radius < -this.offsetX) continue;
    				
    				paint.setAntiAlias(true);
    				// Alpha and colour go through the paint, so the bitmap is drawn faded by the
    				// sprite's alpha.
    				paint.setColor(Color.argb(p.alpha, Color.red(p.color), Color.green(p.color), Color.blue(p.color)));
    				c.drawBitmap(anim01, p.x + this.offsetX, p.y + this.offsetY, paint);
    			}
    		}
    		
	    	try {
    			// An IllegalStateException whose message says the restore underflowed is ignored;
    			// any other is thrown again.
    			c.restore();
    		} catch (IllegalStateException e) {
	    		// restore() without a matching save() throws; that specific case is harmless
	    		if (null != e.getMessage() &&
	    			(e.getMessage().contains("Underflow in restore") ||
	    			 e.getCause().getMessage().contains("Underflow in restore"))) {
	    			// swallow this specific Exception
	    		} else {
	    			// rethrow
	    			throw e;
	    		}
	    	}
    	}

    	@Override
        protected void iteration() {
        	synchronized (cupids) {
        		// Removing through the iterator is what allows finished sprites to leave the set
        		// during the loop without a ConcurrentModificationException.
        		Iterator<ValentineCupid> iter = cupids.iterator();
        		while (iter.hasNext()) {
        			ValentineCupid p = iter.next();
        			p.tick();
        			
        			if (p.isDone()) {
        				iter.remove();
        			}
        		}
        		
        		iterationCount++;
        		// Preview spawns every tick; the full wallpaper spawns every second tick, on top
        		// of the sprites added by taps.
        		if (isPreview() || iterationCount % 2 == 0) {
        			createRandomcupid();
        		}
        	}
        	// Called after the lock is released so the base loop's own work runs without holding
        	// the sprite set.
        	super.iteration();
        }
        
        void createRandomcupid() {
        	// Picks a point anywhere in the spawn area, which outside preview includes the
        	// off-screen half.
        	createcupid((int) (width * Math.random()), (int) (height * Math.random()));
        }
        
		int getColor(float hue) { 
        	// Maps a 0 to 1 hue onto HSV degrees at full saturation and brightness; 0.5 gives 180
        	// degrees.
        	float[] hsv = new float[] { hue * 360, 1, 1 };
        	return Color.HSVToColor(hsv);
        }
        
        void createcupid(int x, int y) {
        	// create a cupid with random properties
        	float vy = (float) (40 + 20 * Math.random());
        	// Hue follows the vertical position with up to 0.05 random spread either way, so
        	// sprites at the same height share similar colours.
        	float hue = y / (float) height + 0.05f - (float) (0.100f * Math.random());
        	// bounding the hue to 0-1
        	if (hue < 0) hue++;
        	// Wraps one step only: with y at 0.98 of the height and a random of 0, the hue is 1.03
        	// and becomes 0.03.
        	if (hue > 1) hue--;
			int color = getColor(hue);
			// Radius is 40 to 59, since the random part truncates to 0 to 19.
			int radius = 40 + (int) (20 * Math.random());
        	
        	// create particle
        	ValentineCupid p = new ValentineCupid(x, y, vy, color, radius);
        	
        	synchronized (cupids) {
        		// Taps, surface changes and iteration all call this, so the add must hold the same
        		// lock as iteration and drawing.
        		cupids.add(p);
        	}
        }
    }

}
