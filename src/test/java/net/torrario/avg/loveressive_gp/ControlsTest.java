/*
 * Robolectric tests that play small scripts through the Play helpers and check the game menu, the
 * log, skip, auto and the feed panel by counting frames, tapping and reading the message text. run
 * writes two voice files and the script as initial.src, then taps the title to start. With an
 * 800x480 display TScreenStatus gives an 800x450 surface 15 px from the top, so screen taps divide
 * by 1.25 after subtracting 15.
 */
package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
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
public class ControlsTest {
	/**
	 * Colors expected at pixel (738, 17) of a drawn frame while the skip or auto indicator is on.
	 */
	private static final int SkipColor = 0xffd84315;
	private static final int AutoColor = 0xff00897b;

	private static Avg run(List<String> lines) throws Exception {
		Avg avg = Play.start(null);
		for (String name : new String[] { "v01", "v02" })
			Play.write(avg, "voice/" + name + ".snd", Arrays.asList("sound"));
		Play.write(avg, "script/initial.src", lines);
		// Maps to canvas point (320, 220), in the title button column.
		Play.tap(avg, 400, 290);
		Play.frames(avg, 48);
		return avg;
	}

	private static ListView logList(Avg avg) {
		// The log list is the first child of the last view added to absoluteLayout.
		return (ListView) ((ViewGroup) avg.absoluteLayout.getChildAt(avg.absoluteLayout.getChildCount() - 1)).getChildAt(0);
	}

	private static boolean voice(Avg avg, String name) {
		// The voice channel is players[5]; its data source is compared with the voice file path.
		return avg.tmediaplayer.isPlayingVoice() && shadowOf(avg.tmediaplayer.players[5]).getDataSource()
				.equals(DataSource.toDataSource(avg.tstorage.getFile("voice/" + name + ".snd").getPath()));
	}

	@Test
	public void gameMenuShowsInTheStoryWhileMenuIsOn() throws Exception {
		Avg avg = run(Arrays.asList("One", "*", "#menu off", "Two", "*"));
		assertTrue(Play.menu(avg, "Skip"));
		avg.setSkipFlag(false);
		Play.frames(avg, 200);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 100);
		// After #menu off the game menu does not open, and Title leaves the story running.
		assertFalse(Play.menu(avg, "Log"));
		assertTrue(Play.menu(avg, "Title") == false && avg.getPhase() == Avg.PhaseScript);
		// Turning the menu back on from code lets Title return to the title phase, where Log is
		// not offered.
		avg.setGameMenuEnabled(true);
		assertTrue(Play.menu(avg, "Title"));
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		assertFalse(Play.menu(avg, "Log"));
	}

	@Test
	public void logListsMessagesReplaysVoicesInOrderAndHoldsTheStory() throws Exception {
		Avg avg = run(Arrays.asList("#log note", "#voice v01", "First", "*", "#voice v02", "more", "**", "Last", "*"));
		Play.frames(avg, 300);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 300);
		assertTrue(Play.menu(avg, "Log"));
		Play.frames(avg, 400);
		ListView list = logList(avg);
		// Two rows: the #log line and the page joined from First and more.
		assertEquals(2, list.getCount());
		// A tap while the log is open does not move the story on.
		Play.tap(avg, 400, 400);
		Play.frames(avg, 300);
		assertEquals("Firstmore", avg.tMessage.meswin.text);
		// Clicking the joined row plays its voices in order: v01, then v02 after 1100 frames.
		list.performItemClick(null, 1, 1);
		assertTrue(voice(avg, "v01"));
		Play.frames(avg, 1100);
		assertTrue(voice(avg, "v02"));
		// Back closes the log, and the next tap reaches Last.
		Play.key(avg, KeyEvent.KEYCODE_BACK);
		Play.frames(avg, 400);
		assertFalse(avg.tlog.getVisible());
		Play.tap(avg, 400, 400);
		Play.frames(avg, 300);
		assertEquals("Last", avg.tMessage.meswin.text);
		assertTrue(Play.menu(avg, "Title"));
		// After returning to the title the log is empty.
		avg.tlog.show();
		Play.frames(avg, 400);
		assertEquals(0, logList(avg).getCount());
	}

	@Test
	public void logJoinsOnlyVoicesThatAreThere() throws Exception {
		Avg avg = run(Arrays.asList("Plain", "*", "more", "**", "#voice v01", "Said", "*", "after", "**", "End", "*"));
		// Four taps step through the pages up to End.
		for (int i = 0; i < 4; i++) {
			Play.frames(avg, 300);
			Play.tap(avg, 400, 400);
		}
		Play.frames(avg, 300);
		assertTrue(Play.menu(avg, "Log"));
		Play.frames(avg, 400);
		ListView list = logList(avg);
		// a row without voice has no mark and plays nothing; a voiced row keeps its own voice alone
		assertNull(((TLog.Log) list.getItemAtPosition(0)).getVoice());
		assertEquals("v01", ((TLog.Log) list.getItemAtPosition(1)).getVoice());
		// Clicking the unvoiced row starts no voice.
		list.performItemClick(null, 0, 0);
		Play.frames(avg, 100);
		assertFalse(avg.tmediaplayer.isPlayingVoice());
	}

	@Test
	public void afterLoadAContinuedPageKeepsOnlyItsOwnVoice() throws Exception {
		Avg avg = run(Arrays.asList("#voice v01", "Said", "*", "after", "**", "#savepoint", "Third", "**", "#title"));
		for (int i = 0; i < 3; i++) {
			Play.frames(avg, 300);
			Play.tap(avg, 400, 400);
		}
		Play.frames(avg, 300);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		// Maps to canvas (320, 269), in the Load button column; Load restores slot 0.
		Play.tap(avg, 400, 352);
		Play.frames(avg, 300);
		assertTrue(Play.menu(avg, "Log"));
		Play.frames(avg, 400);
		// The first row after loading carries only v01.
		assertEquals("v01", ((TLog.Log) logList(avg).getItemAtPosition(0)).getVoice());
	}

	@Test
	public void logKeepsTheLatestHundred() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 105; i++)
			lines.add("#log n" + i);
		lines.addAll(Arrays.asList("Last", "*"));
		Avg avg = run(lines);
		avg.tlog.show();
		Play.frames(avg, 400);
		ListView list = logList(avg);
		// 105 #log lines plus Last make 106 entries; keeping the latest 100 drops n0 to n5, so n6
		// comes first.
		assertEquals(100, list.getCount());
		assertEquals("n6", ((TLog.Log) list.getItemAtPosition(0)).getMessage());
	}

	@Test
	public void skipRunsOnUntilATapOrOffskipAndFlashesDelays() throws Exception {
		Avg avg = run(Arrays.asList("Zero", "*", "#delay 5000", "#bgm none", "#delay off", "One", "*", "Two", "*",
				"#offskip", "Three", "*", "Four", "*", "Five", "*", "Six", "*", "Seven", "*", "Eight", "*", "Nine", "*"));
		avg.globaldata.environment.skipMode = true;
		assertTrue(Play.menu(avg, "Skip"));
		Play.frames(avg, 32);
		assertEquals(SkipColor, Play.draw(avg).getPixel(738, 17));
		Play.frames(avg, 200);
		// Skip passes #delay 5000 within 200 frames and stops at #offskip on Three, turning the
		// indicator off.
		assertEquals("Three", avg.tMessage.meswin.text);
		assertFalse(avg.getSkipFlag());
		assertTrue(Play.draw(avg).getPixel(738, 17) != SkipColor);
		assertTrue(Play.menu(avg, "Skip"));
		Play.frames(avg, 48);
		assertFalse("Three".equals(avg.tMessage.meswin.text));
		// Skipping again goes past Three until a tap stops it; the text then stays put for 300
		// frames.
		Play.tap(avg, 400, 400);
		Play.frames(avg, 16);
		assertFalse(avg.getSkipFlag());
		String shown = avg.tMessage.meswin.text;
		Play.frames(avg, 300);
		assertEquals(shown, avg.tMessage.meswin.text);
	}

	@Test
	public void autoGoesOnTwoSecondsAfterTheMessageAndItsVoice() throws Exception {
		Avg avg = run(Arrays.asList("#voice v01", "One", "*", "Two", "*", "Three", "*"));
		assertTrue(Play.menu(avg, "Auto"));
		Play.frames(avg, 32);
		assertEquals(AutoColor, Play.draw(avg).getPixel(738, 17));
		Play.frames(avg, 2800);
		// With voice v01 still counting, One stays for 2800 frames and Two appears within 400
		// more.
		assertEquals("One", avg.tMessage.meswin.text);
		Play.frames(avg, 400);
		assertEquals("Two", avg.tMessage.meswin.text);
		// A tap here does not advance, and auto no longer moves on: Two remains 2500 frames later.
		Play.tap(avg, 400, 400);
		Play.frames(avg, 2500);
		assertEquals("Two", avg.tMessage.meswin.text);
	}

	@Test
	public void feedPanelOpensClosesAndReleasesTweetWait() throws Exception {
		Avg avg = run(Arrays.asList("#tweet enabled", "#tweet post reo hi", "#tweet post mao yo", "One", "*",
				"#tweet show", "#tweet wait", "Two", "*", "#mes off", "#keywait", "#tweet disabled", "#mes on", "Three", "*"));
		// The feed button is the first child of absoluteLayout and shows while #tweet enabled is
		// in force.
		View button = avg.absoluteLayout.getChildAt(0);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(2, avg.localdata.script.getTwStatus().size());
		button.performClick();
		Play.frames(avg, 500);
		assertTrue(avg.tTsubuyakki.isVisible());
		Play.key(avg, KeyEvent.KEYCODE_BACK);
		Play.frames(avg, 500);
		assertFalse(avg.tTsubuyakki.isVisible());
		// This tap reaches #tweet show, which opens the panel while One stays shown.
		Play.tap(avg, 100, 200);
		Play.frames(avg, 500);
		assertTrue(avg.tTsubuyakki.isVisible());
		Play.frames(avg, 500);
		assertEquals("One", avg.tMessage.meswin.text);
		// The next tap closes the panel, releases #tweet wait and shows Two.
		Play.tap(avg, 100, 200);
		Play.frames(avg, 600);
		assertEquals("Two", avg.tMessage.meswin.text);
		Play.tap(avg, 100, 200);
		Play.frames(avg, 100);
		// #mes off hides the window, and the feed button with it.
		assertEquals(View.INVISIBLE, button.getVisibility());
		Play.tap(avg, 100, 200);
		Play.frames(avg, 100);
		assertEquals("Three", avg.tMessage.meswin.text);
		// After #tweet disabled the button stays hidden even once the window shows again.
		assertEquals(View.INVISIBLE, button.getVisibility());
	}
}
