/*
 * Unit tests of the wallpaper engine, each started through ValentineStart.attach on a 480x800
 * surface and drawn by calling onDraw on an off-screen bitmap. Colours are compared against the
 * placeholder constants: lake background, heart frame, number tile and sprite. The tests cover
 * default loading, the step loop and how it stops, scroll offsets for drawing and taps, reaction
 * to preference changes, the sprite area in and out of preview, and hue wrapping.
 */
package com.jalvafen.valentine2012;

import static com.jalvafen.valentine2012.ValentineStart.runFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValentineWallpaperTest {
	// The placeholders' colours
	static final int LAKE = Color.rgb(150, 10, 40);
	static final int MOON = Color.rgb(20, 30, 90);
	static final int FRAME = Color.rgb(190, 40, 110);
	static final int TILE = Color.rgb(110, 0, 70);
	static final int CUPID = Color.rgb(255, 200, 40);

	/**
	 * The engine is created and sized but stays hidden, so no step runs until a test calls
	 * onVisibilityChanged(true).
	 */
	static ValentineWallpaper.ValentineEngine start(boolean preview) throws Exception {
		ValentineWallpaper.ValentineEngine engine = ValentineStart.attach(preview, 480, 800);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		return engine;
	}

	static Bitmap frame(ValentineWallpaper.ValentineEngine engine) {
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		engine.onDraw(new Canvas(frame));
		return frame;
	}

	/**
	 * The middle pixel identifies which placeholder bitmap was loaded, since each placeholder has
	 * one flat colour there.
	 */
	static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void startLoadsDefaultSettingsAndPlaysMusic() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		assertEquals(LAKE, centre(engine.bckg));
		assertEquals(FRAME, centre(engine.frame));
		assertEquals(TILE, centre(engine.numbers));
		assertEquals(CUPID, centre(engine.anim01));
		assertTrue(engine.mp.isPlaying());
	}

	@Test
	public void loopTicksFadesAndSpawnsWhileVisible() throws Exception {
		for (boolean preview : new boolean[] { true, false }) {
			ValentineWallpaper.ValentineEngine engine = start(preview);
			// At vy 50 each tick moves the sprite up 50 x 0.04 = 2 px and takes 2 from alpha; 400
			// ms gives about 10 ticks.
			ValentineCupid old = new ValentineCupid(100, 400, 50, Color.RED, 40);
			engine.cupids.clear();
			engine.cupids.add(old);
			engine.onVisibilityChanged(true);
			runFrames(400);
			assertTrue(old.y < 400 && old.alpha < 255);
			int steps = engine.iterationCount;
			assertTrue(steps > 5);
			// The expected count is the placed sprite plus one new sprite per step in preview, or
			// one per two steps otherwise.
			assertEquals(1 + (preview ? steps : steps / 2), engine.cupids.size());
			// 10000 ms is 250 more ticks; alpha reaches 0 after 128 ticks (255 / 2 rounded up), so
			// the placed sprite must have been removed.
			runFrames(10000);
			assertFalse(engine.cupids.contains(old));
			engine.onVisibilityChanged(false);
			engine.onDestroy();
		}
	}

	@Test
	public void hidingDestroyingOrLosingTheSurfaceStopsTheLoop() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		engine.onVisibilityChanged(true);
		// The step run on becoming visible is already counted, so any later increase would mean
		// the pending step survived hiding.
		engine.onVisibilityChanged(false);
		int steps = engine.iterationCount;
		runFrames(1000);
		assertEquals(steps, engine.iterationCount);

		engine.onVisibilityChanged(true);
		// Becoming visible again runs one step at once (steps + 1); losing the surface must remove
		// the step that it posted.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		runFrames(1000);
		assertEquals(steps + 1, engine.iterationCount);

		MediaPlayer music = engine.mp;
		engine.onVisibilityChanged(true);
		// The same holds for onDestroy, which must also release the player: release() leaves the
		// shadow in State.END.
		engine.onDestroy();
		runFrames(1000);
		assertEquals(steps + 2, engine.iterationCount);
		assertNull(engine.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		// A destroyed engine no longer follows the settings
		RuntimeEnvironment.getApplication().getSharedPreferences(ValentineWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("background_image", "moon").commit();
		assertEquals(LAKE, centre(engine.bckg));
		assertNull(engine.mp);
	}

	@Test
	public void frameDrawsBackgroundHeartLabelAndOnlyVisibleSprites() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		// With -240 the window starts at sprite x 240, so the first sprite at 540 is drawn at 300
		// and the second at 190 lands at -50, and its 40 px radius ends at -10.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		engine.cupids.clear();
		// On screen at x 300; and one whose radius ends left of the window, though its bitmap
		// would reach into it
		engine.cupids.add(new ValentineCupid(540, 600, 0, Color.RED, 40));
		engine.cupids.add(new ValentineCupid(190, 100, 0, Color.RED, 40));
		Bitmap frame = frame(engine);
		assertEquals(LAKE, frame.getPixel(470, 790));
		// Pixel 220,320 lies on the heart frame, drawn over the background.
		assertEquals(FRAME, frame.getPixel(220, 320));
		assertEquals(CUPID, frame.getPixel(336, 636));
		assertEquals(LAKE, frame.getPixel(10, 136));
		// The label is detected by counting label-coloured pixels in its box (x 120 to 239, y 230
		// to 269) rather than by reading the text.
		int label = 0;
		for (int x = 120; x < 240; x++)
			for (int y = 230; y < 270; y++)
				if (frame.getPixel(x, y) == Color.rgb(241, 186, 255)) label++;
		assertTrue(label > 50);
	}

	@Test
	public void tapAddsSpriteUnderTheFingerAtTheScrollOffset() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		engine.cupids.clear();
		ValentineSettings.setTap(false);
		// COMMAND_DROP must neither add a sprite nor set the tap flag; only COMMAND_TAP counts.
		engine.onCommand(WallpaperManager.COMMAND_DROP, 100, 300, 0, null, false);
		assertTrue(engine.cupids.isEmpty());
		assertFalse(ValentineSettings.isTap());

		engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 300, 0, null, false);
		assertTrue(ValentineSettings.isTap());
		ValentineCupid p = engine.cupids.iterator().next();
		// The touch is shifted by the scroll: 100 - (-240) = 340, while y stays at 300.
		assertEquals(340, p.x, 0);
		assertEquals(300, p.y, 0);
	}

	@Test
	public void scrollMovesBackgroundWindowAndSprites() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		engine.cupids.clear();
		engine.cupids.add(new ValentineCupid(600, 600, 0, Color.RED, 40));
		// A background as wide as two screens, lake on the left, moon on the right
		engine.bckg = Bitmap.createBitmap(960, 800, Bitmap.Config.ARGB_8888);
		engine.bckg.eraseColor(LAKE);
		Paint moon = new Paint();
		moon.setColor(MOON);
		new Canvas(engine.bckg).drawRect(480, 0, 960, 800, moon);
		Bitmap frame = frame(engine);
		// At offset 0 the window shows background x 0 to 479, all lake, and the sprite at 600 lies
		// past the right edge, so 396,636 stays background.
		assertEquals(LAKE, frame.getPixel(400, 700));
		assertEquals(LAKE, frame.getPixel(396, 636));

		// At -240, frame x 200 maps to background 440 (lake) and 400 maps to 640 (moon), while the
		// sprite moves to 360 and covers 396,636.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		frame = frame(engine);
		assertEquals(LAKE, frame.getPixel(200, 700));
		assertEquals(MOON, frame.getPixel(400, 700));
		assertEquals(CUPID, frame.getPixel(396, 636));
	}

	@Test
	public void settingsChangeReloadsRunningEngine() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		MediaPlayer music = engine.mp;
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(ValentineWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("background_image", "moon").commit();
		assertEquals(MOON, centre(engine.bckg));
		// Changing only the background must reuse the running player rather than restart the
		// music.
		assertSame(music, engine.mp);

		prefs.edit().putString("valentine_image", "stars").commit();
		Bitmap stars = engine.anim01;
		assertEquals(Color.WHITE, centre(stars));
		// An unknown model keeps the sprite bitmap that was there
		prefs.edit().putString("valentine_image", "ghosts").commit();
		assertSame(stars, engine.anim01);

		// Turning sound off must null the field and release the old player.
		prefs.edit().putBoolean("valentine_sound", false).commit();
		assertNull(engine.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void spriteAreaIsTwiceTheSurfaceOutsidePreview() throws Exception {
		for (boolean preview : new boolean[] { true, false }) {
			float right = 0;
			for (ValentineCupid p : start(preview).cupids) right = Math.max(right, p.x);
			// Outside preview sprites are spread over twice the surface width, so at least one
			// must sit at x 480 or beyond; in preview none may.
			assertEquals(preview, right < 480);
		}
	}

	@Test
	public void hueWrapsIntoZeroToOneAtTheSurfaceEdges() throws Exception {
		ValentineWallpaper.ValentineEngine engine = start(false);
		engine.cupids.clear();
		for (int i = 0; i < 40; i++) {
			// Calls at y 0 and y 800 place sprites on the top and bottom edges, where the hue
			// leaves the 0 to 1 range and must wrap.
			engine.createcupid(i, 0);
			engine.createcupid(i, 800);
		}
		// Hues just below 0 wrap to magenta reds, just above 1 to orange reds
		boolean magenta = false, orange = false;
		for (ValentineCupid p : engine.cupids) {
			if (p.y == 0) magenta |= Color.blue(p.color) > 0;
			else orange |= Color.green(p.color) > 0;
		}
		assertTrue(magenta && orange);
	}
}
