/*
 * Checks what saves keep and what loads restore: choices stopping skip, flag-driven selects,
 * savepoints under #autosave, the whole story state brought back by Load on the title, the page
 * saved on pause, the thumbnail, and read marks that outlast a restart. Save files are key=value
 * text, so dat reads them as Properties.
 */
package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	static Properties dat(Avg avg, String path) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(avg.tstorage.getFile(path))) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void aChoiceStopsSkipSavesAndTakesTheTappedBranch() throws Exception {
		Avg avg = Play.story("Hi", "*", "#setselect 2", "#select left right", "Go left", "Go right", "#label left",
				"Left", "*");
		Play.write(avg, "script/right.src", Arrays.asList("#savepoint", "Right", "*"));
		// Skip runs past Hi to the select, which turns skip off; a savepoint at the select fills
		// slot 0 and its thumbnail.
		Play.menu(avg, "Skip");
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseSelect, avg.getPhase());
		assertFalse(avg.getSkipFlag());
		assertTrue(avg.tSelect.getVisible());
		assertTrue(avg.tSaveLoad.exists(0));
		assertNotNull(avg.tstorage.loadImage("save/save00.jpg"));
		// the second button (canvas y 180..220)
		Play.tap(avg, 400, 265);
		Play.frames(avg, 100);
		assertFalse(avg.tSelect.getVisible());
		assertEquals(Avg.PhaseScript, avg.getPhase());
		// right names no label in initial, so the story continues in right.src; f0 holds the
		// zero-based index of the tapped button, 1.
		assertEquals("Right", avg.tMessage.meswin.text);
		assertEquals(1, avg.localdata.flags.getLocalFlag(0));
		assertEquals("2", dat(avg, "global.dat").getProperty("select.2"));
	}

	@Test
	public void fselectShowsAndEnablesByFlagBits() throws Exception {
		// f6=4 shows nothing of two options; f5=5 shows a and c, f5&f6=4 enables c only
		Avg avg = Play.story("#set f5 5", "#set f6 4", "#fselect f6 f6 x y", "X", "Y", "#fselect f5 f6 a b c",
				"Go a", "Go b", "Go c", "#label a", "A", "*", "#label c", "C", "*");
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseSelect, avg.getPhase());
		// Window y 184 and 246 are canvas y 135 and 185, inside a and c; a is shown but not
		// enabled, so the two differ.
		assertNotEquals(Play.draw(avg).getPixel(160, 184), Play.draw(avg).getPixel(160, 246));
		// Canvas y 150, button a: the tap is ignored and the select stays open.
		Play.tap(avg, 400, 202);
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseSelect, avg.getPhase());
		Play.tap(avg, 400, 265);
		Play.frames(avg, 100);
		assertEquals("C", avg.tMessage.meswin.text);
		assertEquals(1, avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void savePointsWriteSlotZeroUnlessAutosaveIsOff() throws Exception {
		Avg avg = Play.start(null);
		Play.write(avg, "script/sub.src", Arrays.asList("#wait 200"));
		Play.write(avg, "script/initial.src", Arrays.asList("#set f1 1", "#savepoint", "#autosave off", "#set f1 2",
				"#savepoint", "#wait 200", "#autosave on", "#call sub"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseWait, avg.getPhase());
		Properties save = dat(avg, "save/save00.dat");
		// flags lists f0, f1 and so on; the third field of status is the zero-based script line, 1
		// for the first #savepoint.
		assertTrue(save.getProperty("flags").startsWith("0,1,"));
		assertEquals("initial,initial,1", save.getProperty("status"));
		Play.frames(avg, 300);
		save = dat(avg, "save/save00.dat");
		assertTrue(save.getProperty("flags").startsWith("0,2,"));
		assertEquals("initial,initial,7", save.getProperty("status"));
	}

	@Test
	public void titleLoadBringsBackTheSavedStory() throws Exception {
		Avg avg = Play.start(null);
		Play.image(avg, "img/bg1.img", 640, 360, 0xff2e7d32);
		Play.image(avg, "img/girl.img", 100, 200, 0xffff80ab);
		Play.image(avg, "img/x.img", 100, 200, 0xff0000ff);
		Play.write(avg, "bgm/theme.snd", Arrays.asList("x"));
		Play.write(avg, "script/sub.src", Arrays.asList("#savepoint", "#wait 300", "In sub", "*", "#return"));
		Play.write(avg, "script/initial.src", Arrays.asList("#layer set bg bg1 0 0 1.0 255 0",
				"#layer set girl girl 0 0 1.0 200 3 nosync", "#layer set x x 0 0 1.0 255 3 nosync",
				"#layer hide x notime 0 nosync", "#layer move girl 10,0,200:-10,0,200 loop nosync",
				"#layer camera 20 10 1.5 0 nosync", "#bgm theme", "#tweet enabled", "#set f3 7", "Before", "*",
				"#call sub", "After", "*"));
		// no save yet: Load does nothing
		Play.tap(avg, 400, 352);
		Play.frames(avg, 32);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		Play.tap(avg, 400, 290);
		Play.frames(avg, 500);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 100);
		assertEquals(Avg.PhaseWait, avg.getPhase());
		String order = avg.tCanvasDelta.layerOrder.toString();
		List<String> stack = new ArrayList<String>();
		for (ScriptStatus s : avg.localdata.script.getStack())
			stack.add(s.getSaveString());
		int girl = Play.draw(avg).getPixel(362, 202);
		assertNotEquals(0xff2e7d32, girl);
		Play.menu(avg, "Title");
		Play.frames(avg, 32);
		assertEquals(Avg.PhaseTitle, avg.getPhase());

		Play.tap(avg, 400, 352);
		Play.frames(avg, 32);
		assertEquals(Avg.PhaseWait, avg.getPhase());
		Properties save = dat(avg, "save/save00.dat");
		// Layers are numbered from 0; the loop ends at the first missing index.
		for (int i = 0; save.getProperty("layer." + i) != null; i++)
			assertEquals(save.getProperty("layerparam." + i),
					avg.tCanvasDelta.layerMap.get(save.getProperty("layer." + i)).getParam());
		assertEquals(order, avg.tCanvasDelta.layerOrder.toString());
		List<String> loaded = new ArrayList<String>();
		for (ScriptStatus s : avg.localdata.script.getStack())
			loaded.add(s.getSaveString());
		assertEquals(stack, loaded);
		assertEquals(7, avg.localdata.flags.getLocalFlag(3));
		assertEquals(20, avg.localdata.script.getCameraX());
		assertEquals(1.5f, avg.localdata.script.getCameraScale(), 0);
		assertTrue(avg.localdata.script.getTsubuyakkiButton());
		assertTrue(avg.tmediaplayer.isPlaying(0));
		assertEquals("Before", avg.tMessage.meswin.text);
		assertTrue(avg.tMessage.meswin.getVisible());
		assertEquals(girl, Play.draw(avg).getPixel(362, 202));
		// Loading resumes at the wait in sub, then shows In sub, and the #return leads back to
		// After.
		Play.frames(avg, 700);
		assertEquals("In sub", avg.tMessage.meswin.text);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 300);
		assertEquals("After", avg.tMessage.meswin.text);
	}

	@Test
	public void leavingDuringTheStorySavesThePageForLoad() throws Exception {
		Avg avg = Play.start(null);
		Play.write(avg, "script/initial.src", Arrays.asList("First", "*", "Second", "*", "Added", "**", "Fourth", "*"));
		// leaving on the title saves nothing
		Play.pause();
		assertFalse(avg.tSaveLoad.exists(0));
		Play.tap(avg, 400, 290);
		for (int i = 0; i < 2; i++) {
			Play.frames(avg, 500);
			Play.tap(avg, 400, 400);
		}
		Play.frames(avg, 500);
		Play.pause();
		Play.menu(avg, "Title");
		Play.frames(avg, 32);
		Play.tap(avg, 400, 352);
		Play.frames(avg, 500);
		// Load shows the page as it stood at the pause, with the text from both lines joined.
		assertEquals("SecondAdded", avg.tMessage.meswin.text);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 500);
		assertEquals("Fourth", avg.tMessage.meswin.text);
	}

	@Test
	public void theSaveRightAfterLoadShowsLayersWhereTheyWere() throws Exception {
		Avg avg = Play.start(null);
		Play.image(avg, "img/bg1.img", 640, 360, 0xff2e7d32);
		Play.image(avg, "img/mk.img", 80, 80, 0xffe53935);
		Play.write(avg, "script/initial.src", Arrays.asList("#layer set bg bg1 0 0 1.0 255 0",
				"#layer set m mk -200 -100 1.0 255 3 nosync", "#savepoint", "Saved", "*", "#title"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 500);
		Play.tap(avg, 400, 400);
		Play.frames(avg, 100);
		Play.tap(avg, 400, 352);
		Play.frames(avg, 32);
		// the load goes on at the savepoint, whose thumbnail (a fifth of the canvas) is that first frame
		Bitmap thumbnail = avg.tstorage.loadImage("save/save00.jpg");
		assertTrue(Color.red(thumbnail.getPixel(24, 16)) > 0xb0);
		assertTrue(Color.red(thumbnail.getPixel(64, 36)) < 0x80);
	}

	@Test
	public void readMessagesLetSkipGoOnAfterARestart() throws Exception {
		// a '*' line with trailing blanks is a read mark as well
		String[] lines = { "#kidoku 10", "One", "*", "Two", "*       ", "#savepoint", "Three", "*" };
		Avg avg = Play.story(lines);
		for (int i = 0; i < 2; i++) {
			Play.frames(avg, 500);
			Play.tap(avg, 400, 400);
		}
		Play.frames(avg, 100);
		assertEquals("Three", avg.tMessage.meswin.text);
		// a new app: the read marks come from global.dat
		avg = Play.story(lines);
		Play.menu(avg, "Skip");
		Play.frames(avg, 300);
		assertEquals("Three", avg.tMessage.meswin.text);
		assertFalse(avg.getSkipFlag());
	}
}
