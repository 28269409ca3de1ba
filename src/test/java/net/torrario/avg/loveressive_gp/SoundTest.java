/*
 * Robolectric tests for the script's sound commands: background music, effects, voices, their
 * waits and fades, the delay queue, voice settings and vibration. run() starts the activity and
 * writes one-line files for five sound names. It then writes the script, taps the title and runs
 * 32 ms of frames, so the first commands have already run when a test checks anything. In players,
 * channel 0 holds music, 1 effects and 5 voices. plays() checks one of these channels.
 */
package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
	private static Avg run(String... lines) throws Exception {
		Avg avg = Play.start(null);
		for (String name : new String[] { "bgm/theme", "bgm/calm", "se/hit", "voice/v01", "voice/v02" })
			Play.write(avg, name + ".snd", Arrays.asList("sound"));
		Play.write(avg, "script/initial.src", Arrays.asList(lines));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 32);
		return avg;
	}

	/**
	 * The channel must hold a player that is playing. A null file skips the data source check;
	 * otherwise the source must be that name's path in storage.
	 */
	private static boolean plays(Avg avg, int ch, String file) {
		MediaPlayer player = avg.tmediaplayer.players[ch];
		return player != null && player.isPlaying() && (file == null
				|| shadowOf(player).getDataSource().equals(DataSource.toDataSource(avg.tstorage.getFile(file).getPath())));
	}

	@Test
	public void bgmSeAndVoicePlayOnTheirChannels() throws Exception {
		// The effect outlasts the voice: at 1200 ms it still plays while the voice has stopped,
		// and by 2200 ms channel 1 is freed. The looping music goes on throughout.
		Avg avg = run("#bgm theme", "#se hit 2", "#voice v01", "Hello", "*");
		assertTrue(plays(avg, 0, "bgm/theme.snd"));
		assertTrue(avg.tmediaplayer.players[0].isLooping());
		// The music is recorded by its full path, and the voice only by name.
		assertEquals("bgm/theme.snd", avg.localdata.script.getBGM());
		assertTrue(plays(avg, 1, "se/hit.snd"));
		assertTrue(plays(avg, 5, "voice/v01.snd"));
		assertEquals("v01", avg.localdata.script.getVoice());
		Play.frames(avg, 1200);
		assertTrue(plays(avg, 1, "se/hit.snd"));
		assertFalse(avg.tmediaplayer.isPlayingVoice());
		Play.frames(avg, 1000);
		assertNull(avg.tmediaplayer.players[1]);
		assertTrue(plays(avg, 0, "bgm/theme.snd"));
	}

	@Test
	public void stopsAtOnceOrFadesOut() throws Exception {
		// '#se stop' frees channel 1 at once. '#bgm stop 400' fades: at 300 ms the theme still
		// plays with left volume strictly between 0 and 1, and getBGM still returns it. By 600 ms
		// the voice and music channels are empty and getBGM is null.
		Avg avg = run("#bgm theme", "#se hit 0", "#wait 100", "#se stop", "#bgm stop 400", "#wait 200", "#voice v01",
				"#voice stop", "#bgm calm", "#bgm stop", "Done", "*");
		Play.frames(avg, 300);
		assertNull(avg.tmediaplayer.players[1]);
		assertTrue(plays(avg, 0, "bgm/theme.snd"));
		float volume = shadowOf(avg.tmediaplayer.players[0]).getLeftVolume();
		assertTrue(volume > 0 && volume < 1);
		assertEquals("bgm/theme.snd", avg.localdata.script.getBGM());
		Play.frames(avg, 300);
		assertNull(avg.tmediaplayer.players[5]);
		assertNull(avg.tmediaplayer.players[0]);
		assertNull(avg.localdata.script.getBGM());
	}

	@Test
	public void seAndVoiceWaitsHoldUntilTheSoundEnds() throws Exception {
		// '#se wait' holds PhaseSEWait, so f1 is still 0 at 900 ms and 1 by 1100 ms. '#voice wait'
		// then holds PhaseVoiceWait until f2 is set by 2200 ms, and the recorded voice is cleared.
		Avg avg = run("#se hit", "#se wait", "#set f1 1", "#voice v01", "#voice wait", "#set f2 1", "Done", "*");
		assertEquals(Avg.PhaseSEWait, avg.getPhase());
		Play.frames(avg, 900);
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		Play.frames(avg, 200);
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals(Avg.PhaseVoiceWait, avg.getPhase());
		Play.frames(avg, 1100);
		assertEquals(1, avg.localdata.flags.getLocalFlag(2));
		assertNull(avg.localdata.script.getVoice());
	}

	@Test
	public void resoggPlaysTheRawResourceAndMissingFilesArePassedOver() throws Exception {
		// '#se2' plays a raw resource, so its player has no storage path to compare. Unknown music
		// and effect names start nothing, and the script goes on to f1 and Done.
		Avg avg = run("#se2 sys_logo_00", "#bgm nothing", "#se nothing", "#set f1 1", "Done", "*");
		assertTrue(plays(avg, 1, null));
		Play.frames(avg, 32);
		assertNull(avg.tmediaplayer.players[0]);
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	@Test
	public void voiceNeedsVoiceModeVolumeAndNoSkip() throws Exception {
		Avg avg = run("#keywait", "#voice v01", "#keywait", "#voice v02", "#keywait", "#voice v01", "Done", "*");
		// Each keywait lets the test change a setting before the next voice: voice mode off, then
		// volume 0, then skip mode with Enter. None of the three starts a voice player, although
		// the first still records v01.
		avg.globaldata.environment.voiceMode = false;
		Play.tap(avg, 400, 400);
		Play.frames(avg, 32);
		assertNull(avg.tmediaplayer.players[5]);
		assertEquals("v01", avg.localdata.script.getVoice());
		avg.globaldata.environment.voiceMode = true;
		avg.globaldata.environment.voiceVolume = 0;
		Play.tap(avg, 400, 400);
		Play.frames(avg, 32);
		assertNull(avg.tmediaplayer.players[5]);
		avg.globaldata.environment.voiceVolume = 100;
		avg.setSkipFlag(true);
		// Enter goes through the key handler to pass the keywait while skip is on.
		avg.tKey.key(android.view.KeyEvent.KEYCODE_ENTER);
		Play.frames(avg, 32);
		assertNull(avg.tmediaplayer.players[5]);
	}

	@Test
	public void onlyTheLastSoundOfARunPlaysAndDelayQueuesThem() throws Exception {
		// Of two #bgm lines in a row only calm plays. '#delay 300' holds the #se that follows, so
		// channel 1 is empty at first and plays hit by 320 ms.
		Avg avg = run("#bgm theme", "#bgm calm", "#delay 300", "#se hit", "#delay off", "Done", "*");
		assertTrue(plays(avg, 0, "bgm/calm.snd"));
		assertNull(avg.tmediaplayer.players[1]);
		Play.frames(avg, 320);
		assertTrue(plays(avg, 1, "se/hit.snd"));
	}

	@Test
	public void vibrationFollowsTheEnvironment() throws Exception {
		Avg avg = run("#vibration 200", "#keywait", "#vibration 300", "Done", "*");
		// The shadow keeps the last duration. It stays 200 because vibration mode is off when the
		// 300 ms command runs.
		Vibrator vibrator = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
		avg.globaldata.environment.vibrationMode = false;
		Play.tap(avg, 400, 400);
		Play.frames(avg, 32);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}
}
