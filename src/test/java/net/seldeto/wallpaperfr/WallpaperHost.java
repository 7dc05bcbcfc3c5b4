/*
 * Captures the engine's drawing by having Screen hand out a new bitmap on each lockCanvas and
 * append it to shown when it is posted. width, height and shown are static and shared between
 * start() and Screen, so start() has to run before the engine draws. start() resets them, then
 * calls create, surface created, surface changed and visible in that order. idle() and tap() then
 * move time and input forward.
 */
package net.seldeto.wallpaperfr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part and no more, a stand-in for the phone's screen and window system, which
 * Robolectric does not give a wallpaper engine: Screen is the surface, drawing on a bitmap of the
 * screen's size; start() gives the engine its surface as the window system does, and sets it
 * visible. Run by itself (mvn -B test -Dtest=WallpaperHost), it is the start: it shows the
 * wallpaper on a 480x800 screen, taps it once and writes each frame shown to target/screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	static int width;
	static int height;
	/** Every frame the engine has posted to the screen, in order. */
	static final List<Bitmap> shown = new ArrayList<Bitmap>();

	@Implements(Surface.class)
	public static class Screen {
		private Bitmap frame;

		@Implementation
		protected Canvas lockCanvas(Rect dirty) {
			// A new bitmap on every lock means each entry in shown keeps its own pixels; the dirty
			// rect is ignored and the whole screen size is used.
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}

		@Implementation
		protected void unlockCanvasAndPost(Canvas canvas) {
			// Appends the bitmap from the most recent lockCanvas, so locks and posts must
			// alternate.
			shown.add(frame);
		}
	}

	static WallpaperService.Engine start(int width, int height) throws Exception {
		WallpaperHost.width = width;
		WallpaperHost.height = height;
		shown.clear();
		WallpaperService.Engine engine = Robolectric.setupService(WallpaperFR.class).onCreateEngine();
		// Set before the lifecycle calls below, any of which may draw; the tests count two frames
		// posted by this method.
		allowDrawing(engine, true);
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** The window system allows drawing once the engine has its surface, and stops it when the surface goes. */
	static void allowDrawing(WallpaperService.Engine engine, boolean allowed) throws Exception {
		// The field is private to the framework's Engine, so it is reached by reflection; if the
		// platform lacks it, NoSuchFieldException goes to the caller.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, allowed);
	}

	/** Lets the main looper run for the given number of 250 ms frames. */
	static void idle(int frames) {
		// Moves the looper's clock forward and runs whatever falls due; for example, idle(27)
		// covers 6750 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250L * frames));
	}

	static void tap(WallpaperService.Engine engine) {
		// Taps the middle of the screen, (240, 400) on 480x800.
		engine.onCommand(WallpaperManager.COMMAND_TAP, width / 2, height / 2, 0, null, false);
	}

	@Test
	public void show() throws Exception {
		WallpaperService.Engine engine = start(480, 800);
		idle(27);
		tap(engine);
		idle(4);
		File dir = new File("target/screen");
		dir.mkdirs();
		// Writes 33 frames (2 from start(), 27 idle, 4 after the tap) as 00.png to 32.png,
		// replacing files of the same name.
		for (int i = 0; i < shown.size(); i++) {
			File file = new File(dir, String.format("%02d.png", i));
			try (FileOutputStream out = new FileOutputStream(file)) {
				shown.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(file);
		}
	}
}
