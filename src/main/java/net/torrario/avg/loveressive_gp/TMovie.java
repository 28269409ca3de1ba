/*
 * Plays storage video in a VideoView inside a black full-screen FrameLayout added over the
 * activity, and removes it on completion or on a tap. isBusy is true from play until stop, so
 * callers can poll it to hold the script.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * ムービー再生。storage の movie/NAME.mp4 を全画面で流し、終わるかタップで消す。
 */
public class TMovie {
	private Avg avg;
	private FrameLayout layout;
	private VideoView videoView;

	public TMovie(Context context) {
		avg = (Avg) context;
	}

	public void play(String name) {
		videoView = new VideoView(avg);
		videoView.setVideoPath(avg.tstorage.getFile("movie/" + name + ".mp4").getPath());
		// 再生できない時は VideoView のエラーダイアログの OK でも終わる
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		layout = new FrameLayout(avg);
		layout.setBackgroundColor(0xff000000);
		layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release stops playback; returning true consumes every touch so views
				// underneath get none.
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					stop();
				return true;
			}
		});
		layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		avg.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoView.start();
	}

	private void stop() {
		// Completion and touch can both reach stop, so a second call does nothing.
		if (layout == null)
			return;
		videoView.stopPlayback();
		((ViewGroup) layout.getParent()).removeView(layout);
		// Clearing layout makes isBusy false.
		layout = null;
		videoView = null;
	}

	public boolean isBusy() {
		return layout != null;
	}
}
