/*
 * Attaches the wallpaper engine by hand, since Robolectric binds the service but not the engine,
 * then drives one full session: draw, animate, scroll, tap, change a setting, open About and tear
 * down. attach is shared with ValentineWallpaperTest, and runFrames advances the paused main
 * looper so that posted animation steps run. Each stage prints what it observed, and one frame is
 * written as a PNG under target.
 */
package com.jalvafen.valentine2012;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * The start example: runs the wallpaper, its settings and its About screen in their host, with
 * Robolectric standing in for the device, a 480x800 hdpi phone. Run it with
 * mvn test -Dtest=ValentineStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValentineStart {

	/**
	 * Host part, what Android's wallpaper manager does and Robolectric does not: binds the
	 * service, knows the device's media, attaches the engine (preview or not) and sizes its
	 * surface frame.
	 */
	static ValentineWallpaper.ValentineEngine attach(boolean preview, int width, int height) throws Exception {
		// Every data source is given a 60000 ms duration with no preparation delay, so the
		// engine's music player has media info to prepare and start against.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ValentineWallpaper service = Robolectric.setupService(ValentineWallpaper.class);
		ValentineWallpaper.ValentineEngine engine = (ValentineWallpaper.ValentineEngine) service.onCreateEngine();
		// Unsafe.allocateInstance creates the wrapper without running its constructor, so none of
		// its service binding is needed. Only mIsPreview is then set, which is what
		// Engine.isPreview reads through mIWallpaperEngine.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object wrapper = ((Unsafe) unsafe.get(null)).allocateInstance(
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
		// The holder's frame Rect is changed in place, so code that reads the surface frame sees
		// width by height.
		engine.getSurfaceHolder().getSurfaceFrame().set(0, 0, width, height);
		return engine;
	}

	/**
	 * idleFor moves the looper clock forward and runs every step that falls due. With the 40 ms
	 * frame delay, 2000 ms gives about 50 steps.
	 */
	static void runFrames(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void start() throws Exception {
		// Order matters: onCreate loads settings, onSurfaceChanged draws once, and becoming
		// visible runs the first step, which posts the rest.
		ValentineWallpaper.ValentineEngine engine = attach(false, 480, 800);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		System.out.println("wallpaper: created 480x800, visible, " + engine.cupids.size() + " sprites");
		runFrames(2000);
		System.out.println("wallpaper: after 2 s of frames, " + engine.cupids.size() + " sprites");
		// A 0.5 offset with a 0.5 step selects the middle of three pages; -240 shifts the view by
		// half of the 480 px screen.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 300, 0, null, false);
		System.out.println("wallpaper: scrolled to the middle page, tapped at 100,300, tap flag " + ValentineSettings.isTap());
		runFrames(1000);
		// onDraw paints onto this bitmap rather than onto the holder's surface, so the PNG shows
		// exactly what one frame contains.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		engine.onDraw(new Canvas(frame));
		try (FileOutputStream out = new FileOutputStream("target/valentine-frame.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wallpaper: frame written to target/valentine-frame.png, " + engine.cupids.size()
				+ " sprites, music playing " + (engine.mp != null && engine.mp.isPlaying()));

		// The wallpaper chooser's Settings button
		ActivityController<ValentineSettings> settings = Robolectric.buildActivity(ValentineSettings.class).setup();
		// The old reference is kept so that an identity check shows whether the preference change
		// made the engine load a new bitmap.
		Bitmap before = engine.bckg;
		((ListPreference) settings.get().findPreference("background_image")).setValue("moon");
		System.out.println("settings: background set to moon, screen closed " + settings.get().isFinishing()
				+ ", engine background reloaded " + (engine.bckg != before) + ", colour #"
				+ Integer.toHexString(engine.bckg.getPixel(0, 0)));
		// Taken before the settings screen is destroyed; its intent then launches AboutActivity as
		// the chooser would.
		Preference about = settings.get().findPreference("about");
		settings.pause().stop().destroy();

		ActivityController<AboutActivity> aboutScreen = Robolectric.buildActivity(AboutActivity.class, about.getIntent()).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("about: dialog '" + shadowOf(dialog).getTitle() + "': " + shadowOf(dialog).getMessage());
		dialog.cancel();
		// Idling lets the posted cancel callback run before the finishing state is read.
		runFrames(100);
		System.out.println("about: dialog cancelled, screen closed " + aboutScreen.get().isFinishing());

		// Hiding removes the pending step before destroy; the last line reports whether the music
		// player survived.
		engine.onVisibilityChanged(false);
		engine.onDestroy();
		System.out.println("wallpaper: hidden and destroyed, music playing " + (engine.mp != null && engine.mp.isPlaying()));
	}
}
