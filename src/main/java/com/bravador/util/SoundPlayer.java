/*
 * Plays one sound resource at a time through a MediaPlayer and frees the player when playback
 * completes or fails, so a finished sound must be loaded again before it can play.
 */
package com.bravador.util;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	protected Context context = null;
	protected MediaPlayer player = null;
	protected int resId = 0;
	protected String source = null;
	
	public SoundPlayer(Context context) {
		this.context = context;
	}
	
	public void release() {
		this.resId = 0;
		this.source = null;
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	public void load(int resId) {
		// release resets resId to 0 first, so any nonzero id creates a fresh player.
		this.release();
		if (this.resId != resId) {
			this.player = MediaPlayer.create(this.context, resId);
			this.player.setOnCompletionListener(this);
			this.player.setOnErrorListener(this);
			this.resId = resId;
		}
	}
	
	public void play() {
		if (this.player != null) {
			try {
				if (this.player.isPlaying()) {
					this.player.stop();
				}
				// A stopped player must be prepared before start. A newly created player is
				// already prepared, so prepare throws there and the empty catch lets start
				// proceed.
				this.player.prepare();
			}
			catch (Exception e) {}
			try {
				this.player.start();
			}
			catch (Exception e) {}
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		this.release();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.release();
		return false;
	}
}
