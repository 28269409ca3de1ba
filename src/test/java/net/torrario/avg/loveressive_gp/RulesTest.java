/*
 * Checks engine rules one by one: TF's number and word parsing, TShake's timing, TKey's mapping of
 * touches and keys to canvas points and statuses, and the script interpreter's flags, expressions
 * and jumps. The last two tests run real scripts through Play's helpers.
 */
package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	@Test
	public void scriptWordsParse() {
		// The whole string must parse, so "12a" gives 0 rather than 12, and a bad float gives 0 as
		// well.
		assertEquals(-12, TF.strToInt("-12"));
		assertEquals(0, TF.strToInt("12a"));
		assertEquals(1.5f, TF.strToFloat("1.5"), 0);
		assertEquals(0, TF.strToFloat("x"), 0);
		// skipSpace returns the index of the first non-blank at or after the start, or the length
		// if there is none; skipWord returns the index just past the word, 3 for "#if".
		assertEquals(2, TF.skipSpace(" \tab", 0));
		assertEquals(3, TF.skipSpace("   ", 1));
		assertEquals(3, TF.skipWord("#if a", 0));
		assertEquals(2, TF.skipWord("ab", 0));
	}

	@Test
	public void shakeFlipsEachIntervalAndEnds() {
		TShake shake = new TShake();
		assertNull(shake.get(0));
		// The asserts trace the arguments: y swings ±4 every 50 ms, x swings ±3 every 100 ms,
		// starting at 1000 and ending 200 ms later, when the offset is zero and the shake is no
		// longer active.
		shake.set(4, 3, 50, 100, 200, 1000);
		TPoint p = shake.get(1000);
		assertEquals(-3, p.x);
		assertEquals(-4, p.y);
		p = shake.get(1050);
		assertEquals(-3, p.x);
		assertEquals(4, p.y);
		assertEquals(3, shake.get(1100).x);
		p = shake.get(1200);
		assertEquals(0, p.x);
		assertEquals(0, p.y);
		assertFalse(shake.isAction());
		// A length of 0 keeps shaking with no end.
		shake.set(4, 3, 50, 100, 0, 1000);
		assertTrue(shake.get(1000000).y != 0);
	}

	@Test
	public void touchesBecomeCanvasPointsAndStatuses() throws Exception {
		Avg avg = Play.start(null);
		TKey key = avg.tKey;
		long now = SystemClock.uptimeMillis();
		// The 800x480 window holds the 640x360 canvas at 1.25, 800 by 450, with 15 px above it:
		// (400,240) becomes (400/1.25, (240-15)/1.25) = (320,180).
		avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
		assertEquals(1, key.getStatus());
		assertEquals(320, key.getDownPoint().x);
		assertEquals(180, key.getDownPoint().y);
		// (0,15) is the canvas's top-left corner; (800,465) below is (640,360).
		avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 15, 0));
		assertEquals(8, key.getStatus());
		assertEquals(0, key.getCurrentPoint().x);
		assertEquals(0, key.getCurrentPoint().y);
		avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 800, 465, 0));
		assertEquals(4, key.getStatus());
		assertEquals(640, key.getCurrentPoint().x);
		assertEquals(360, key.getCurrentPoint().y);
		key.clear();
		assertEquals(0, key.getStatus());
		assertNull(key.getDownPoint());
		// Enter counts as a tap; A does not.
		Play.key(avg, KeyEvent.KEYCODE_ENTER);
		assertTrue(key.isTap());
		key.clearKeyCode();
		Play.key(avg, KeyEvent.KEYCODE_A);
		assertFalse(key.isTap());
	}

	@Test
	public void flagTypesAndExpressionsAsScriptsRunThem() throws Exception {
		// Traced: f1 = s3 + 2 = 7; the #if is (14-4)==10 with w2==7 and -7<-6, so it jumps to yes
		// and skips #set f9 1; f8 = 7%4 = 3, then division by 0 leaves 0; 3-2-1 is 0 from the
		// left; f4 = (0-1)*-1 = 1; f3 = ((0|6)^3)&4 = 4; || and && give 1 or 0, so both sides of
		// the last #if are 2.
		Avg avg = Play.story("#set s3 5", "#set f1 s3", "#add f1 2", "#set w2 f1", "#set t4 1", "#set 9 4",
				"#if (f1*2-4)==10&&w2==7&&t4==1&&!t5&&-f1<-6 yes", "#set f9 1", "#label yes",
				"#set f8 f1%4", "#div f8 0", "#set f7 3-2-1", "#if t0&&!t2", "#set f6 1", "#else", "#set f6 2",
				"#endif", "#if s3>9", "#set f5 1", "#else", "#set f5 2", "#endif", "#sub f4 1",
				"#mul f4 -1", "#or f3 6", "#xor f3 3", "#and f3 4", "#if 2==(0||1)+1&&2==(1&&0)+2", "#set f2 1",
				"#endif", "Done", "*");
		Play.frames(avg, 100);
		LocalData.LocalFlags f = avg.localdata.flags;
		assertEquals(5, avg.globaldata.flags.getGlobalFlag(3));
		assertEquals(7, f.getLocalFlag(1));
		// w flags are stored in the local array after the localFlagSize plain flags.
		assertEquals(7, f.getLocalFlag(avg.settings.localFlagSize + 2));
		assertTrue(avg.globaldata.flags.getTitleMenuFlag(4));
		assertEquals(0, f.getLocalFlag(9));
		assertEquals(0, f.getLocalFlag(8));
		assertEquals(0, f.getLocalFlag(7));
		assertEquals(1, f.getLocalFlag(6));
		assertEquals(2, f.getLocalFlag(5));
		assertEquals(1, f.getLocalFlag(4));
		assertEquals(4, f.getLocalFlag(3));
		assertEquals(1, f.getLocalFlag(2));
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	@Test
	public void gotoCallReturnAndNextMoveThroughScripts() throws Exception {
		Avg avg = Play.start(null);
		Play.write(avg, "script/sub.src", Arrays.asList("#set f1 1", "#return"));
		// In last, f3 copies f2, which is 2 after two calls that each add f1 = 1; the #next ends
		// initial, so #set f2 7 never runs.
		Play.write(avg, "script/last.src", Arrays.asList("#label here", "#set f3 f2", "#wait 300", "#title"));
		Play.write(avg, "script/initial.src", Arrays.asList("#goto skip", "#set f2 9", "#label skip",
				"#call sub", "#add f2 f1", "#call sub:nowhere", "#add f2 f1", "#next last", "#set f2 7"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseWait, avg.getPhase());
		assertEquals(2, avg.localdata.flags.getLocalFlag(3));
		assertEquals("last", avg.localdata.script.getStatus().getName());
		Play.frames(avg, 300);
		// #title after the 300 ms wait returns to the title with the local flags reset.
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		assertEquals(0, avg.localdata.flags.getLocalFlag(3));
		// a jump to nowhere stops the story there
		Play.write(avg, "script/initial.src", Arrays.asList("#goto nowhere", "#set f2 9"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseScript, avg.getPhase());
		assertEquals(0, avg.localdata.flags.getLocalFlag(2));
	}
}
