/*
 * Robolectric tests of the title screen and the basic script flow: typed messages and page waits,
 * novel and window modes, face pictures, and layers with fade, rule and mask wipes. Each test
 * starts the activity, steps frames, taps, and checks the phase, the message window state, or
 * pixels read from Play.draw. Canvas points are 1.25 times larger on screen from the top left,
 * which gives the sampled and tapped coordinates.
 */
package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTest {
	@Test
	public void startsOnTitleAndStaysWithoutInitialScript() throws Exception {
		Avg avg = Play.start(null);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		assertEquals(0xff1a2a5a, Play.draw(avg).getPixel(400, 100));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 32);
		// Without script/initial.src the tap only shows a toast naming the path, and the phase
		// stays on the title.
		assertEquals("file not found:script/initial.src", ShadowToast.getTextOfLatestToast());
		assertEquals(Avg.PhaseTitle, avg.getPhase());
	}

	@Test
	public void messagesTypeOutAndWaitForATap() throws Exception {
		// The bracketed name line and the text join into one message with a newline between them,
		// and '*' ends a page that waits for a tap.
		Avg avg = Play.story("\u3010Mio\u3011", "Hello there", "*", "Next page", "+", "Third", "*");
		TMessage.MesWin meswin = avg.tMessage.meswin;
		assertEquals("\u3010Mio\u3011\nHello there", meswin.text);
		assertTrue(meswin.getVisible());
		// typed counts the characters shown so far. It starts below the length and reaches it by
		// 1000 ms, after which the page stays until tapped.
		assertTrue(meswin.typed < meswin.text.length());
		Play.frames(avg, 1000);
		assertEquals(meswin.text.length(), meswin.typed);
		Play.frames(avg, 500);
		assertEquals("\u3010Mio\u3011\nHello there", meswin.text);
		// '+' goes on by itself to the next message, which waits again
		Play.tap(avg, 400, 400);
		Play.frames(avg, 1000);
		assertEquals("Third", meswin.text);
		assertEquals("Third", avg.localdata.script.getMessage());
	}

	@Test
	public void pagesAddUpInNovelModeAndWindowCommandsApply() throws Exception {
		// '#mesmode novel' gives mode 1 with ten lines per window. '**' keeps the page, so the
		// text adds up, and '#mes cr' adds an empty line, giving "One\n\nTwo\n". After '#mes off'
		// and '#mes on', window2 (mode 2) starts a fresh page with Top.
		Avg avg = Play.story("#mesmode novel", "One", "**", "#mes cr", "Two", "*", "#fontsize 30", "#mes off", "#mes on",
				"#mesmode window2", "Top", "*");
		TMessage.MesWin meswin = avg.tMessage.meswin;
		Play.frames(avg, 500);
		assertEquals(1, meswin.getMode());
		assertEquals(10, meswin.getWindowLineCount());
		assertEquals("One\n", meswin.text);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 500);
		assertEquals("One\n\nTwo\n", meswin.text);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 800);
		assertEquals(2, meswin.getMode());
		assertEquals("Top", meswin.text);
		assertTrue(meswin.getVisible());
	}

	@Test
	public void aFaceWithAPlaceReplacesTheShownFace() throws Exception {
		Avg avg = Play.start(null);
		// f1 has no place and goes to the bottom left. f2 is placed at canvas (300,20), which
		// covers screen (375,25)-(475,125).
		Play.image(avg, "img/f1.img", 100, 120, 0xff43a047);
		Play.image(avg, "img/f2.img", 80, 80, 0xff1e88e5);
		Play.write(avg, "script/initial.src", Arrays.asList("#face f1", "One", "*", "#face f2 300 20", "Two", "*"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 500);
		// canvas (0,240)..(100,360) at the bottom left, 1.25 times on screen
		assertEquals(0xff43a047, Play.draw(avg).getPixel(60, 400));
		Play.tap(avg, 400, 400);
		Play.frames(avg, 500);
		assertEquals(0xff1e88e5, Play.draw(avg).getPixel(425, 90));
		// The placed face replaces the first, so f1's old area no longer shows its colour.
		assertNotEquals(0xff43a047, Play.draw(avg).getPixel(60, 400));
	}

	@Test
	public void layersDrawThroughFadeAndMaskWipes() throws Exception {
		Avg avg = Play.start(null);
		Play.image(avg, "img/bg1.img", 640, 360, 0xff2e7d32);
		Play.image(avg, "img/bg2.img", 640, 360, 0xff6a1b9a);
		Play.image(avg, "chr/girl.img", 100, 200, 0xffff80ab);
		Play.write(avg, "script/initial.src", Arrays.asList("#layer set bg bg1 0 0 1.0 255 0",
				"#layer wipe fade 200", "#layer set girl girl 0 -400 1.0 255 3 char nosync", "#layer sync",
				"#keywait", "#layer set bg bg2 0 0 1.0 255 0", "#layer wipe rule80 400", "#layer move girl 100 -400 300",
				"Done", "*", "#layer mask girl nomask", "#layer wipe nomask 200", "End", "*"));
		Play.tap(avg, 400, 290);
		// After 400 ms the fade has ended and the script waits at #keywait with bg1 and the girl
		// drawn.
		Play.frames(avg, 400);
		assertEquals(Avg.PhaseKeyWait, avg.getPhase());
		assertEquals(0xff2e7d32, Play.draw(avg).getPixel(100, 100));
		assertEquals(0xffff80ab, Play.draw(avg).getPixel(400, 300));
		// The tap starts a 400 ms rule wipe to bg2 and a 300 ms move of the girl by 100 canvas
		// units. The wipe is still running at 200 ms, and by 1000 ms the girl is 125 px further
		// right, at (525,300).
		Play.tap(avg, 400, 400);
		Play.frames(avg, 200);
		assertTrue(avg.tCanvasDelta.isWipe());
		Play.frames(avg, 800);
		assertFalse(avg.tCanvasDelta.isWipe());
		assertEquals(0xff6a1b9a, Play.draw(avg).getPixel(100, 100));
		assertEquals(0xffff80ab, Play.draw(avg).getPixel(525, 300));
		assertEquals("Done", avg.tMessage.meswin.text);
		// a mask that is not there hides the layer, and a wipe with it fades
		Play.tap(avg, 400, 400);
		Play.frames(avg, 100);
		assertTrue(avg.tCanvasDelta.isWipe());
		Play.frames(avg, 500);
		assertEquals("End", avg.tMessage.meswin.text);
		// After the nomask wipe the girl's spot shows bg2, so the layer is no longer drawn.
		assertEquals(0xff6a1b9a, Play.draw(avg).getPixel(525, 300));
	}
}
