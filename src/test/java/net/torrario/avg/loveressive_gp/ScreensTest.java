/*
 * Robolectric tests that play scripted scenes for the love judgement prompt, the staff roll,
 * movies and maps. They check drawn pixels, local flags, busy state and message text. Each test
 * builds its scene with story(), then moves time with Play.frames or with idle, which advances the
 * main looper clock without drawing. Play.draw reads the frame back for pixel checks. The screen
 * is 800x480 landscape at mdpi, and the 640x360 game canvas is shown 1.25 times larger from the
 * top left, so canvas (x,y) lands at screen (1.25x, 1.25y).
 */
package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	// a script started from the title after its pictures and sounds are written
	private static Avg story(String[] images, String... lines) throws Exception {
		Avg avg = Play.start(null);
		// images holds groups of four strings: path, width, height and an ARGB colour in hex.
		// Parsing through Long and then casting lets a value such as ffe53935, which is above
		// 0x7fffffff, wrap to the same negative int that getPixel returns.
		for (int i = 0; i < images.length; i += 4)
			Play.image(avg, images[i], Integer.parseInt(images[i + 1]), Integer.parseInt(images[i + 2]),
					(int) Long.parseLong(images[i + 3], 16));
		// Each sound and the movie get one line of content so that the script's lookups of these
		// names find a file on storage.
		for (String sound : new String[] { "voice/v01.snd", "se/se_count2.snd", "movie/op.mp4" })
			Play.write(avg, sound, Arrays.asList("x"));
		Play.write(avg, "script/initial.src", Arrays.asList(lines));
		// Tapping (400,290) on the title starts script/initial.src, and 32 ms of frames lets its
		// first commands run before the test takes over.
		Play.tap(avg, 400, 290);
		Play.frames(avg, 32);
		return avg;
	}

	// the clock in 16 ms steps without drawing (one long step skips ticks while a redraw is pending)
	private static void idle(int ms) {
		// For ms=5000 this takes 313 steps (t=0..4992), so the clock moves 5008 ms. Totals are
		// rounded up to whole 16 ms steps.
		for (int t = 0; t < ms; t += 16)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/**
	 * The yes and no buttons, the frame, and three faces that differ only in fill colour, so one
	 * pixel tells which face is shown.
	 */
	private static final String[] Prompt = { "img/lovejudgementyes.img", "200", "120", "ffe53935",
			"img/lovejudgementno.img", "200", "120", "ff1e88e5", "img/lj_frame.img", "640", "100", "ff616161",
			"img/face.img", "640", "360", "ff43a047", "img/face2.img", "640", "360", "fffdd835",
			"img/face3.img", "640", "360", "ff8e24aa" };

	@Test
	public void loveJudgementYesSetsFlagZero() throws Exception {
		// f0 starts at 5, so reading 0 afterwards proves that the yes answer wrote it.
		Avg avg = story(Prompt, "#set f0 5", "#layer set girl face 0 0 1.0 255 2", "#lovejudgement girl face v01",
				"Done", "*");
		Play.frames(avg, 400);
		// After 400 ms the yes button fill shows at (211,375) and the no button at (601,375). The
		// voice plays on channel 1 meanwhile, and the message window stays empty while the prompt
		// waits.
		assertEquals(0xffe53935, Play.draw(avg).getPixel(211, 375));
		assertEquals(0xff1e88e5, Play.draw(avg).getPixel(601, 375));
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		assertTrue(avg.tmediaplayer.isPlaying(1));
		assertEquals("", avg.tMessage.meswin.text);
		Play.tap(avg, 211, 375);
		Play.frames(avg, 700);
		assertEquals(0, avg.localdata.flags.getLocalFlag(0));
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	@Test
	public void loveJudgementTimesOutToTwoAndSkipsButtonsWithTitleMenuFlagOff() throws Exception {
		// With t1 cleared, no buttons are shown. The tap at the no button's spot therefore chooses
		// nothing: the prompt stays busy and f0 stays 5.
		Avg avg = story(Prompt, "#set t1 0", "#set f0 5", "#layer set girl face 0 0 1.0 255 2",
				"#lovejudgement girl face v01", "Done", "*");
		Play.frames(avg, 400);
		Play.tap(avg, 601, 375);
		Play.frames(avg, 100);
		assertTrue(avg.tLoveJudgement.isBusy());
		assertEquals(5, avg.localdata.flags.getLocalFlag(0));
		// Time alone drives the prompt. After about 5 s face2's colour is shown, after about 10 s
		// face3's, and by about 15.7 s the time-out writes 2 to f0 and the script goes on to Done.
		idle(5000);
		assertEquals(0xfffdd835, Play.draw(avg).getPixel(400, 100));
		idle(5000);
		assertEquals(0xff8e24aa, Play.draw(avg).getPixel(400, 100));
		idle(5700);
		assertEquals(2, avg.localdata.flags.getLocalFlag(0));
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	/**
	 * Scans row by row and stops at the first matching pixel. It is used where scrolling text has
	 * no fixed position.
	 */
	private static boolean has(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == color)
					return true;
		return false;
	}

	@Test
	public void staffRollScrollsInItsColourAndTheStoryGoesOn() throws Exception {
		// 65280 is 0x00ff00, so the roll's text reads back as opaque 0xff00ff00. The roll is still
		// busy at 1000 ms, and by 2500 ms the script has gone on to Done.
		Avg avg = story(new String[0], "Hello", "+", "#staff 65280 2000", "Done", "*");
		Play.frames(avg, 1000);
		assertTrue(avg.tStaffRoll.isBusy());
		Bitmap shot = Play.draw(avg);
		assertTrue(has(shot, 0xff00ff00));
		assertEquals(0xff000000, shot.getPixel(400, 400));
		// The tracker writes hits only at VERBOSE level under the GAV3 tag, so the first such log
		// is the staff roll's screen hit.
		assertTrue(ShadowLog.getLogsForTag("GAV3").get(0).msg.contains("staffroll"));
		Play.frames(avg, 1500);
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	@Test
	public void staffRollEndsOnTimeByDefaultAfterThreeMinutes() throws Exception {
		// Without arguments the text is white and the roll runs about 180 s. idle(90000) is
		// exactly 5625 steps, and idle(89950) adds 5622 steps, giving 179952 ms, still busy.
		// idle(100) adds 7 more steps to 180064 ms, and the roll has stopped.
		Avg avg = story(new String[0], "#staff", "Done", "*");
		idle(90000);
		assertTrue(has(Play.draw(avg), 0xffffffff));
		idle(89950);
		assertTrue(avg.tStaffRoll.isBusy());
		idle(100);
		assertFalse(avg.tStaffRoll.isBusy());
		Play.frames(avg, 32);
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	/**
	 * Returns the first child of the content view's last child when that child is a VideoView,
	 * else null.
	 */
	private static VideoView video(Avg avg) {
		ViewGroup content = avg.findViewById(android.R.id.content);
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof ViewGroup && ((ViewGroup) last).getChildAt(0) instanceof VideoView
				? (VideoView) ((ViewGroup) last).getChildAt(0) : null;
	}

	@Test
	public void movieEndsOnCompletionOrTap() throws Exception {
		// Two movies in a row: the first is ended through its completion listener, the second by a
		// tap.
		Avg avg = story(new String[0], "#movie op", "#movie op", "Done", "*");
		VideoView view = video(avg);
		assertTrue(shadowOf(view).getVideoPath().endsWith("movie/op.mp4"));
		Play.frames(avg, 500);
		// After 500 ms the movie's container fills the whole 800 px width.
		assertEquals(800, ((View) view.getParent()).getWidth());
		// Completion is fired by calling the listener kept by the shadow, with the MediaPlayer
		// argument passed as null.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		Play.frames(avg, 32);
		// The second #movie puts up a new VideoView. The message stays empty until that movie is
		// gone too.
		assertTrue(video(avg) != null && video(avg) != view);
		assertEquals("", avg.tMessage.meswin.text);
		Play.tap(avg, 400, 240);
		Play.frames(avg, 100);
		assertEquals(null, video(avg));
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	private static final String[] Maps = { "img/mapbg.img", "640", "360", "ff263238", "img/map0.img", "640", "360",
			"ff5d4037", "img/itema.img", "100", "80", "ffff7043", "img/itemb.img", "100", "80", "ff00acc1" };

	@Test
	public void mapItemChosenSetsFlagAndJumpsToItsLabel() throws Exception {
		Avg avg = story(Maps, "#map clean", "#map bg mapbg", "#map set 1 itema 100 100 1 went",
				"#map set 2 itemb 300 100 1", "#map window 0 250 200", "#map start", "Stayed", "*", "#label went",
				"Went", "*");
		Play.frames(avg, 100);
		Bitmap shot = Play.draw(avg);
		// Item a at canvas (100,100), 100x80, covers screen (125,125)-(250,225), so (187,165) is
		// inside it. (25,40) shows the map background.
		assertEquals(0xffff7043, shot.getPixel(187, 165));
		assertEquals(0xff263238, shot.getPixel(25, 40));
		// (400,390) is canvas (320,312), which the map window covers, so the background colour
		// does not show there. The message window is hidden while the map is up.
		assertTrue(shot.getPixel(400, 390) != 0xff263238);
		assertFalse(avg.tMessage.meswin.getVisible());
		Play.tap(avg, 187, 165);
		Play.frames(avg, 100);
		// Choosing item 1 writes its number to f0 and jumps to label went, skipping Stayed.
		assertEquals(1, avg.localdata.flags.getLocalFlag(0));
		assertEquals("Went", avg.tMessage.meswin.text);
	}

	@Test
	public void numberedMapDrawsUnderItemsUntilChosen() throws Exception {
		Avg avg = story(Maps, "#map clean", "#map set 3 itemb 200 150 1", "#map0", "Done", "*");
		Play.frames(avg, 100);
		assertEquals(0xff5d4037, Play.draw(avg).getPixel(12, 27));
		// Item b at canvas (200,150), 100x80, covers screen (250,187.5)-(375,287.5), so the tap at
		// (312,227) hits it.
		Play.tap(avg, 312, 227);
		Play.frames(avg, 100);
		assertEquals(3, avg.localdata.flags.getLocalFlag(0));
		assertEquals("Done", avg.tMessage.meswin.text);
		// Once the item is chosen, the map0 picture is gone and (12,27) is black.
		assertEquals(0xff000000, Play.draw(avg).getPixel(12, 27));
	}

	@Test
	public void mapItemsNeedTheirConditionAndEnabledState() throws Exception {
		// f5 is 0, so item 1's condition f5==1 fails and it is not drawn. Item 2 is disabled and
		// drawn dimmed, and item 3 is disabled and then enabled again.
		Avg avg = story(Maps, "#set f5 0", "#map clean", "#map set 1 itema 100 100 f5==1", "#map set 2 itemb 300 100 1",
				"#map set 3 itema 500 100 1", "#map disabled 2", "#map disabled 3", "#map enabled 3", "#map start",
				"Done", "*");
		Play.frames(avg, 100);
		Bitmap shot = Play.draw(avg);
		assertEquals(0xff000000, shot.getPixel(187, 165));
		int dimmed = shot.getPixel(437, 165);
		assertTrue(dimmed != 0xff00acc1 && dimmed != 0xff000000);
		// Taps on the undrawn item 1 and the disabled item 2 choose nothing: the map stays busy
		// and f0 stays 0.
		Play.tap(avg, 187, 165);
		Play.frames(avg, 50);
		Play.tap(avg, 437, 165);
		Play.frames(avg, 50);
		assertTrue(avg.tGeneralMap.isBusy());
		assertEquals(0, avg.localdata.flags.getLocalFlag(0));
		// (687,165) is canvas (549.6,132), inside item 3 at (500,100).
		Play.tap(avg, 687, 165);
		Play.frames(avg, 100);
		assertEquals(3, avg.localdata.flags.getLocalFlag(0));
		assertEquals("Done", avg.tMessage.meswin.text);
	}
}
