package com.jalvafen.valentine2012;

/**
 * One sprite of the wallpaper's cloud: it drifts upward at its own vertical speed and fades a
 * little on every tick, until it is fully transparent.
 */
public class ValentineCupid {
	// Seconds of drift that one tick stands for
	private static final float TICK_SECONDS = 0.04f;
	// Alpha lost on every tick
	private static final int FADE = 2;

	float x, y;
	float vy;
	int color;
	int radius;
	// 255 is opaque, 0 invisible
	int alpha = 255;

	public ValentineCupid(int x, int y, float vy, int color, int radius) {
		this.x = x;
		this.y = y;
		this.vy = vy;
		this.color = color;
		this.radius = radius;
	}

	public void tick() {
		y -= vy * TICK_SECONDS;
		alpha = Math.max(0, alpha - FADE);
	}

	public boolean isDone() {
		return alpha == 0;
	}
}
