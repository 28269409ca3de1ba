package net.torrario.avg.loveressive_gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the engine under Robolectric, the host here: mvn -q test -Dtest=Play -Dplay.data=DIR -Dplay.input=FILE.
 * DIR is copied into the app's storage; FILE holds one command a line (tap X Y, wait MS, menu TITLE, back,
 * button positive|negative|neutral, shot FILE.png, pause). The tests drive the engine through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "net.torrario.avg.loveressive_gp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	static final int MediaDuration = 1000;
	static ActivityController<Avg> controller;

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		Avg avg = start(Paths.get(System.getProperty("play.data")));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play.input")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			System.out.println("> " + line);
			switch (w[0]) {
			case "tap": tap(avg, Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "wait": frames(avg, Integer.parseInt(w[1])); break;
			case "menu": System.out.println(menu(avg, w[1]) ? "menu " + w[1] : "menu hidden"); break;
			case "back": key(avg, KeyEvent.KEYCODE_BACK); break;
			case "button": button(w[1]); break;
			case "shot": shot(avg, w[1]); break;
			case "pause": pause(); break;
			default: System.out.println("unknown command: " + w[0]);
			}
			frames(avg, 0);
			System.out.println("phase " + avg.getPhase() + "  toast " + ShadowToast.getTextOfLatestToast());
		}
	}

	// DIR into storage, a duration for every sound and movie, then the activity as the launcher starts it
	static Avg start(Path data) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MediaDuration, 0));
		// frames come at vsync as the clock passes it, without moving the clock on
		ShadowChoreographer.setPaused(true);
		Activity context = Robolectric.buildActivity(Activity.class).get();
		File storage = context.getExternalFilesDir(null);
		if (data != null) {
			try (Stream<Path> files = Files.walk(data)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = storage.toPath().resolve(data.relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(to);
					else
						Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		controller = Robolectric.buildActivity(Avg.class).setup();
		Avg avg = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		return avg;
	}

	// advances the clock in 16 ms frames, drawing the window each frame as the display does (view
	// animations run while drawn); then hands a started activity's result back to Avg
	static void frames(Avg avg, int ms) throws Exception {
		for (int t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			draw(avg);
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next = shadowOf(avg).getNextStartedActivityForResult();
		if (next != null) {
			Intent intent = next.intent;
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity started = Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(avg).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the finger stays down for one frame, as a real tap does
	static void tap(Avg avg, int x, int y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
			avg.dispatchTouchEvent(event);
			event.recycle();
			if (action == MotionEvent.ACTION_DOWN)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	// the app goes to the background and comes back, as when the player presses Home and returns
	static void pause() {
		controller.pause().stop().restart().resume();
	}

	static void key(Avg avg, int code) {
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	// the options menu as the activity prepares it; false when it is not shown
	static boolean menu(Avg avg, String title) {
		RoboMenu menu = new RoboMenu(avg);
		avg.onCreateOptionsMenu(menu);
		if (!avg.onPrepareOptionsMenu(menu))
			return false;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString()))
				return avg.onOptionsItemSelected(item);
		}
		return false;
	}

	static void button(String which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int id = "positive".equals(which) ? AlertDialog.BUTTON_POSITIVE
				: "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		dialog.getButton(id).performClick();
	}

	static Bitmap draw(Avg avg) {
		View decor = avg.getWindow().getDecorView();
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void shot(Avg avg, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw(avg).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot " + file);
	}

	// a new app with script/initial.src of these lines, Start tapped
	static Avg story(String... lines) throws Exception {
		Avg avg = start(null);
		write(avg, "script/initial.src", java.util.Arrays.asList(lines));
		tap(avg, 400, 290);
		frames(avg, 32);
		return avg;
	}

	static void image(Avg avg, String path, int width, int height, int color) throws Exception {
		File file = avg.tstorage.getFile(path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void write(Avg avg, String path, List<String> lines) throws Exception {
		File file = avg.tstorage.getFile(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), lines);
	}
}
