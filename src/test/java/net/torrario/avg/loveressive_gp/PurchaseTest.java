package net.torrario.avg.loveressive_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
	/**
	 * Set only by serve, so it stays null in tests that never call it; stop checks for that.
	 */
	private HttpServer server;
	/**
	 * A count of zero lets handlers answer at once; tests that need to watch a download in
	 * progress replace it with a count of one before starting, then call countDown.
	 */
	private CountDownLatch hold = new CountDownLatch(0);

	@After
	public void stop() {
		// Releasing the latch first means no handler is left blocked in await when the server is
		// stopped.
		hold.countDown();
		if (server != null)
			server.stop(0);
	}

	// the download server on the xml's address, serving path -> text (after hold); anything else 404
	private void serve(String... pathsAndTexts) throws Exception {
		// Arguments come in pairs, path then text: serve("a", "x") maps "/a" to the UTF-8 bytes of
		// "x". An odd count throws on the missing text.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (int i = 0; i < pathsAndTexts.length; i += 2)
			files.put("/" + pathsAndTexts[i], pathsAndTexts[i + 1].getBytes("UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// One context on "/" catches every request path, so unknown paths reach the 404 branch
		// below.
		server.createContext("/", exchange -> {
			try {
				// An interrupt is swallowed and the reply goes out anyway.
				hold.await();
			} catch (InterruptedException e) {
			}
			// Lookup is by URI path alone, so any query string is ignored.
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body; a 200 carries the exact byte count.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	// frames until the download thread has answered (bounded in real time)
	private static void download(Avg avg) throws Exception {
		// Each round sleeps 10 ms of real time for the download thread, then runs one frame so its
		// result reaches the main looper; 500 rounds cap the wait at about five seconds plus frame
		// time.
		for (int i = 0; i < 500 && avg.tDownloadFiles2.isBusy(); i++) {
			Thread.sleep(10);
			Play.frames(avg, 16);
		}
		assertFalse(avg.tDownloadFiles2.isBusy());
	}

	private static String read(Avg avg, String path) throws Exception {
		return new String(Files.readAllBytes(avg.tstorage.getFile(path).toPath()), "UTF-8");
	}

	private static boolean boughtPreference(Avg avg) {
		// The default is true, so a false result proves false was stored, while a true result
		// would also pass with nothing stored.
		return avg.getSharedPreferences("authentication", Context.MODE_PRIVATE).getBoolean("bought", true);
	}

	@Test
	public void purchaseAndCheckAreAnsweredUnpaidAndTheStoryGoesOn() throws Exception {
		Avg avg = Play.start(null);
		// This tap on the title leaves an alert dialog open for the buttons used below, and tick()
		// reports true while authentication waits.
		Play.tap(avg, 400, 415);
		Play.frames(avg, 32);
		assertTrue(avg.authentication.tick());
		Play.button("negative");
		Play.frames(avg, 32);
		assertFalse(avg.authentication.tick());
		assertEquals(Avg.PhaseTitle, avg.getPhase());

		// Set true so the script's #clearboughtflag has something to clear; f1 copied from b
		// before the clear must read 1.
		avg.authentication.bought = true;
		Play.write(avg, "script/initial.src", Arrays.asList("#set f1 b", "#clearboughtflag", "#storedialog",
				"#buycheck x android", "#if !b", "#set f2 1", "#endif", "After", "*"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 32);
		// The neutral button starts a billing activity; the next frames call builds it and hands
		// its result back.
		Play.button("neutral");
		// each frames() hands the stand-in's answer back at its end
		Play.frames(avg, 32);
		Play.frames(avg, 32);
		// After the script's buycheck, !b holds, so f2 is 1 and the story reaches After.
		Play.frames(avg, 100);
		assertFalse(avg.authentication.tick());
		assertEquals("After", avg.tMessage.meswin.text);
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals(1, avg.localdata.flags.getLocalFlag(2));
		assertFalse(avg.authentication.bought);
		assertFalse(boughtPreference(avg));
	}

	@Test
	public void paidReplyUnlocksHidesUpgradeTracksAndDownloads() throws Exception {
		serve("img/download0.img", "a", "img/download1.img", "b");
		hold = new CountDownLatch(1);
		Avg avg = Play.start(null);
		// Sampled before the unlock; the same pixel must differ once the paid reply has been
		// handled.
		int upgrade = Play.draw(avg).getPixel(310, 400);
		Play.tap(avg, 400, 415);
		Play.frames(avg, 32);
		Play.button("neutral");
		// A bare idle rather than Play.frames, which would hand the started activity's own result
		// back before the test can send its reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// the test's own paid reply in place of the stand-in's
		Intent started = shadowOf(avg).getNextStartedActivityForResult().intent;
		assertEquals("update", started.getStringExtra("Auth"));
		shadowOf(avg).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("key.phase", TAuthentication.UPDATE).putExtra("key.BooleanData", true));
		Play.frames(avg, 32);
		assertTrue(avg.authentication.tick());
		// The first GAV3 log line must carry the cd value for the update purchase.
		assertTrue(ShadowLog.getLogsForTag("GAV3").get(0).msg.contains("&cd=Auth_update_loveressive_gp"));
		assertEquals("ロック解除しました(アップデート）", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Play.button("positive");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// Busy here because hold keeps the server from answering until countDown.
		assertTrue(avg.tDownloadFiles2.isBusy());
		hold.countDown();
		download(avg);
		assertFalse(avg.authentication.tick());
		assertTrue(boughtPreference(avg));
		assertNotEquals(upgrade, Play.draw(avg).getPixel(310, 400));
		// Both served files count as downloaded.
		assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void downloadFilesWaitsThenSavesAndFlagReadsTwo() throws Exception {
		serve("img/download0.img", "first", "img/download1.img", "second");
		hold = new CountDownLatch(1);
		// #set f1 d copies the downloaded-file count into f1, so f1 stays 0 while the download
		// waits and is 2 once both files arrive.
		Avg avg = Play.story("#downloadfiles", "#set f1 d", "Done", "*");
		Play.frames(avg, 100);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		hold.countDown();
		download(avg);
		Play.frames(avg, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("first", read(avg, "img/download0.img"));
		assertEquals("second", read(avg, "img/download1.img"));
		// The count is also written to global.dat.
		assertTrue(read(avg, "global.dat").contains("downloadedfiles=2"));
		assertEquals(2, avg.localdata.flags.getLocalFlag(1));
		assertEquals("Done", avg.tMessage.meswin.text);
	}

	@Test
	public void selectFetchesTheMissingScriptThenLoadsIt() throws Exception {
		serve("script/fetched.src", "Fetched\n*\n");
		hold = new CountDownLatch(1);
		Avg avg = Play.story("#select fetched", "Fetch");
		Play.frames(avg, 100);
		// The single select option sits at this window point; its script is missing locally, so
		// the phase turns to PhaseDownloadScript until the server answers.
		Play.tap(avg, 400, 234);
		Play.frames(avg, 32);
		assertEquals(Avg.PhaseDownloadScript, avg.getPhase());
		hold.countDown();
		download(avg);
		Play.frames(avg, 100);
		assertEquals("Fetched", avg.tMessage.meswin.text);
		assertEquals("fetched", avg.localdata.script.getStatus().getName());
	}

	@Test
	public void billingRepliesEndTheWaitAndOnlyAPaidCheckUnlocks() throws Exception {
		Avg avg = Play.start(null);
		TAuthentication auth = avg.authentication;
		Intent[] unpaid = { new Intent().putExtra("key.phase", TAuthentication.UPDATE).putExtra("key.BooleanData", false),
				new Intent().putExtra("key.phase", TAuthentication.BUYCHECK), new Intent().putExtra("key.phase", TAuthentication.CANCEL),
				new Intent() };
		// Each reply is sent first with request code 1, which leaves the wait running, then with
		// code 0, which ends it; none of the four sets bought.
		for (Intent reply : unpaid) {
			avg.avgAuthentication();
			auth.activityResult(1, Activity.RESULT_OK, reply);
			assertTrue(auth.tick());
			auth.activityResult(0, Activity.RESULT_OK, reply);
			assertFalse(auth.tick());
		}
		assertFalse(auth.bought);

		avg.avgAuthentication();
		// A paid BUYCHECK reply shows its unlock message and keeps tick() true until the positive
		// button; unlike the paid UPDATE reply, it starts no download.
		auth.activityResult(0, Activity.RESULT_OK,
				new Intent().putExtra("key.phase", TAuthentication.BUYCHECK).putExtra("key.BooleanData", true));
		assertEquals("ロック解除しました(チェック処理)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(auth.tick());
		Play.button("positive");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		assertFalse(auth.tick());
		assertTrue(auth.bought);
		assertFalse(avg.tDownloadFiles2.isBusy());
	}

	@Test
	public void failedDownloadsChangeNothingAndAMissingScriptGoesToTheTitle() throws Exception {
		// Only download0 is served, so download1 gets a 404 and the whole download fails; hold is
		// left at zero, so nothing waits.
		serve("img/download0.img", "first");
		Avg avg = Play.start(null);
		avg.globaldata.environment.setDownloadedFiles(1);
		Play.write(avg, "script/initial.src", Arrays.asList("#downloadfiles", "#set f1 d", "#select nothere", "Nope"));
		Play.tap(avg, 400, 290);
		Play.frames(avg, 32);
		download(avg);
		Play.frames(avg, 100);
		assertEquals("ダウンロードできませんでした", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
		// The count stays at 1, and f1, copied from it, is 1.
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertFalse(avg.tstorage.getFile("img/download1.img").exists());
		Play.button("positive");
		Play.tap(avg, 400, 234);
		Play.frames(avg, 32);
		download(avg);
		Play.frames(avg, 32);
		// The fetch for the missing script also fails, and the story goes back to the title.
		assertFalse(avg.tstorage.getFile("script/nothere.src").exists());
		assertEquals(Avg.PhaseTitle, avg.getPhase());
	}
}
