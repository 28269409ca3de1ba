package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * チャンネルごとの MediaPlayer（0:BGM 1:SE 5:ボイス）。.resogg は同じ名前の raw リソース。
 */
public class TMediaPlayer {
	private static final int Channels = 6;

	private Avg avg;
	MediaPlayer[] players = new MediaPlayer[Channels];
	private int[] loops = new int[Channels];
	private long[] fadeStart = new long[Channels];
	private int[] fadeTime = new int[Channels];

	public TMediaPlayer(Context context) {
		avg = (Avg) context;
	}

	// loop 0 は無限、n は n 回
	public void play(final int ch, String file, boolean flag, int loop) {
		stop(ch, true);
		MediaPlayer player = new MediaPlayer();
		try {
			if (file.endsWith(".resogg")) {
				String name = file.substring(0, file.length() - ".resogg".length());
				int id = avg.getResources().getIdentifier(name, "raw", avg.getPackageName());
				player.setDataSource(avg, Uri.parse("android.resource://" + avg.getPackageName() + "/" + id));
			} else {
				File path = avg.tstorage.getFile(file);
				if (!path.isFile())
					throw new java.io.FileNotFoundException(file);
				player.setDataSource(path.getPath());
			}
			player.setLooping(loop == 0);
			player.prepare();
		} catch (Exception e) {
			LogUtil.log("sound skipped:" + file + " " + e);
			player.release();
			return;
		}
		loops[ch] = loop;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (--loops[ch] > 0) {
					mp.seekTo(0);
					mp.start();
				} else
					stop(ch, true);
			}
		});
		player.start();
		players[ch] = player;
	}

	public void playVoice(String name) {
		play(5, TScript.VoicePath + "/" + name + TScript.VoiceExt, false, 1);
		float volume = avg.globaldata.environment.getVoiceVolume() / 100f;
		if (players[5] != null)
			players[5].setVolume(volume, volume);
	}

	public void stop(int ch, boolean now) {
		fadeTime[ch] = 0;
		if (players[ch] != null) {
			players[ch].stop();
			players[ch].release();
			players[ch] = null;
		}
	}

	// ms かけて音を小さくしてから止める
	public void stop(int ch, int ms) {
		if (players[ch] == null)
			return;
		if (ms <= 0) {
			stop(ch, true);
			return;
		}
		fadeStart[ch] = avg.currentTime;
		fadeTime[ch] = ms;
	}

	public boolean isPlaying(int ch) {
		return players[ch] != null && players[ch].isPlaying();
	}

	public boolean isPlayingVoice() {
		return isPlaying(5);
	}

	public void tick() {
		for (int ch = 0; ch < Channels; ch++) {
			if (fadeTime[ch] > 0 && players[ch] != null) {
				long t = avg.currentTime - fadeStart[ch];
				if (t >= fadeTime[ch])
					stop(ch, true);
				else {
					float volume = 1f - (float) t / fadeTime[ch];
					players[ch].setVolume(volume, volume);
				}
			}
		}
	}

	public void release() {
		for (int ch = 0; ch < Channels; ch++)
			stop(ch, true);
	}
}
