/*
 * Drives the settings screen, the About screen and the static countdown helpers under Robolectric.
 * The first test checks the preference lists and defaults, changes one choice and expects it
 * stored in the wallpaper's shared preferences with the screen finishing. The second cancels the
 * About dialog and expects its activity to finish.
 */
package com.jalvafen.valentine2012;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ValentineSettingsTest {

	@Test
	public void settingsScreenStoresOneChangeClosesAndTriesTheAd() {
		// setup() carries the activity through create, start and resume, so the preference
		// hierarchy exists before findPreference is called.
		ActivityController<ValentineSettings> controller = Robolectric.buildActivity(ValentineSettings.class).setup();
		ValentineSettings settings = controller.get();
		ListPreference background = (ListPreference) settings.findPreference("background_image");
		ListPreference images = (ListPreference) settings.findPreference("valentine_image");
		assertArrayEquals(new String[] { "lake", "flower", "moon", "hearts" }, background.getEntryValues());
		assertArrayEquals(new String[] { "cupids", "hearts", "stars" }, images.getEntryValues());
		assertEquals("lake", background.getValue());
		assertEquals("cupids", images.getValue());
		assertTrue(((CheckBoxPreference) settings.findPreference("valentine_sound")).isChecked());
		assertEquals(AboutActivity.class.getName(),
				settings.findPreference("about").getIntent().getComponent().getClassName());
		assertFalse(settings.isFinishing());

		// One setValue both persists the choice and, as the next two assertions expect, finishes
		// the screen without any save or back press.
		images.setValue("stars");
		assertEquals("stars", settings.getSharedPreferences(ValentineWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getString("valentine_image", null));
		assertTrue(settings.isFinishing());

		// The shown InterstitialAd.isLoaded always returns false, so once the activity is torn
		// down the test expects the not-loaded message under tag TAG.
		controller.pause().stop().destroy();
		assertTrue(ShadowLog.getLogsForTag("TAG").stream()
				.anyMatch(log -> log.msg.equals("The interstitial wasn't loaded yet.")));
	}

	@Test
	public void aboutDialogClosesTheScreenWhenCancelled() {
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle());
		assertEquals("Brought to you by Example Apps", shadowOf(dialog).getMessage());
		assertFalse(controller.get().isFinishing());

		dialog.cancel();
		// Dialog.cancel delivers its cancel callback through a posted message, so the main looper
		// is idled before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void countdownHasRunOutSinceValentinesDay2020() {
		// The getters read the real clock, so the target moment has already passed and each field
		// is expected as the zero-padded "00".
		assertEquals("00", ValentineSettings.getDays());
		assertEquals("00", ValentineSettings.getHours());
		assertEquals("00", ValentineSettings.getMinutes());
		assertEquals("00", ValentineSettings.getSeconds());
		assertTrue(ValentineSettings.isValentine());
	}
}
