package com.jalvafen.valentine2012;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Base of an animated wallpaper: while it is visible, its engine runs a loop on a Handler whose
 * every step calls iteration() and then drawFrame().
 */
public abstract class AnimationWallpaper extends WallpaperService {

	protected abstract class AnimationEngine extends Engine {
		// Delay between two steps of the loop, in milliseconds
		private static final long FRAME_DELAY = 40;
		private final Handler mHandler = new Handler();
		private boolean mVisible;

		private final Runnable mStep = new Runnable() {
			public void run() {
				iteration();
				drawFrame();
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mStep);
		}

		/**
		 * Becoming visible runs a step at once, which schedules the next; becoming hidden stops
		 * the loop.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				mStep.run();
			} else {
				mHandler.removeCallbacks(mStep);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mHandler.removeCallbacks(mStep);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			drawFrame();
		}

		/**
		 * Draws the current state of the animation.
		 */
		protected abstract void drawFrame();

		/**
		 * Advances the animation by one step; this base part schedules the next step while the
		 * wallpaper is visible.
		 */
		protected void iteration() {
			mHandler.removeCallbacks(mStep);
			if (mVisible) {
				mHandler.postDelayed(mStep, FRAME_DELAY);
			}
		}
	}
}
