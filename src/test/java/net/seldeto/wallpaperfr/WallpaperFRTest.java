/*
 * Robolectric tests of the WallpaperFR wallpaper service, all run through WallpaperHost. Before
 * each test, start() builds an engine on a 480x800 screen. Each test then calls engine callbacks,
 * moves the main looper forward and checks the bitmaps gathered in the shared shown list.
 * shownFrom tells frames apart by comparing the screen's middle pixel with each drawable's middle
 * pixel. start() itself posts two frames, so start() followed by idle(n) gives n+2 frames.
 */
package net.seldeto.wallpaperfr;

import static net.seldeto.wallpaperfr.R.drawable.*;
import static net.seldeto.wallpaperfr.WallpaperHost.idle;
import static net.seldeto.wallpaperfr.WallpaperHost.shown;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperFRTest {

	/**
	 * The frames expected from start() followed by idle(27): the two that start() posts plus 27
	 * timed ones, 29 entries in all.
	 */
	private static final List<Integer> IDLE = Arrays.asList(f00, f01, f02, f01, f00, f01, f02, f01,
			f00, f01b, f02b, f01b, f00, f01, f02, f01, f00, f01b, f02b, f01b, f00, f01b, f02b, f01b,
			f00, f01, f02, f01, f00);
	/**
	 * The drawables shownFrom may match; if two share a middle pixel, the one later in this order
	 * wins.
	 */
	private static final int[] FRAMES = {f00, f01, f01b, f02, f02b, f10, f11, f12, f20, f21, f22};

	private WallpaperService.Engine engine;

	@Before
	public void start() throws Exception {
		// This runs before every test, so shown is cleared and its first two entries are always
		// the frames start() posted.
		engine = WallpaperHost.start(480, 800);
	}

	private static Bitmap decode(int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Without density scaling, the decoded bitmap keeps its stored pixel size, so the
		// coordinates used below index the image as stored.
		opt.inScaled = false;
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id, opt);
	}

	/** The frames shown from the given one on, each told by the drawable that matches the screen's middle. */
	private static List<Integer> shownFrom(int first) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Bitmap screen : shown.subList(first, shown.size())) {
			int id = 0;
			for (int frame : FRAMES) {
				// The frame's middle (225, 290) lands on the middle (240, 400) of the 480x800
				// screen; a screen that matches no drawable is recorded as 0.
				if (decode(frame).getPixel(225, 290) == screen.getPixel(240, 400)) {
					id = frame;
				}
			}
			ids.add(id);
		}
		return ids;
	}

	@Test
	public void pickerListsTheWallpaper() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(WallpaperFR.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(context.getString(R.string.app_name), info.loadLabel(pm).toString());
		assertEquals(context.getString(R.string.description), info.loadDescription(pm).toString());
		Bitmap thumbnail = ((BitmapDrawable) info.loadThumbnail(pm)).getBitmap();
		assertEquals(decode(preicon).getPixel(0, 0), thumbnail.getPixel(0, 0));
	}

	@Test
	public void showsTheFrameCentredOnBlackAndClippedOnASmallerScreen() throws Exception {
		// On 480x800 the 450x580 frame sits at ((480-450)/2, (800-580)/2) = (15, 110), so frame
		// (0,0) is screen (15,110) and frame (449,579) is screen (464,689); one pixel past either
		// edge is black.
		Bitmap screen = shown.get(0), frame = decode(f00);
		assertEquals(frame.getPixel(0, 0), screen.getPixel(15, 110));
		assertEquals(frame.getPixel(449, 579), screen.getPixel(464, 689));
		assertEquals(Color.BLACK, screen.getPixel(14, 110));
		assertEquals(Color.BLACK, screen.getPixel(15, 109));
		assertEquals(Color.BLACK, screen.getPixel(465, 690));
		// A 400x500 screen gives offsets ((400-450)/2, (500-580)/2) = (-25, -40), so frame pixel
		// (25, 40) lands on the screen's corner; start() also clears shown.
		WallpaperHost.start(400, 500);
		screen = shown.get(0);
		assertEquals(frame.getPixel(25, 40), screen.getPixel(0, 0));
		assertEquals(frame.getPixel(424, 539), screen.getPixel(399, 499));
	}

	@Test
	public void idleCycleTakesTheNextStepEvery250ms() {
		// Two frames from start() plus 27 steps make the 29 in IDLE.
		idle(27);
		assertEquals(IDLE, shownFrom(0));
	}

	@Test
	public void tapPlaysOneOfTwoTapCyclesUntilTheNextTap() {
		// A drop is not a tap, so two start frames plus 3 steps still follow IDLE.
		engine.onCommand(WallpaperManager.COMMAND_DROP, 240, 400, 0, null, false);
		idle(3);
		assertEquals(IDLE.subList(0, 5), shownFrom(0));
		Set<List<Integer>> tapped = new HashSet<List<Integer>>();
		// The test does not fix which tap cycle plays, so it taps up to 40 times until both have
		// been seen; each tap plays its cycle for 6 steps, and a second tap brings back the idle
		// cycle from its start.
		for (int i = 0; i < 40 && tapped.size() < 2; i++) {
			int first = shown.size();
			WallpaperHost.tap(engine);
			idle(6);
			tapped.add(shownFrom(first));
			first = shown.size();
			WallpaperHost.tap(engine);
			idle(4);
			assertEquals(IDLE.subList(0, 4), shownFrom(first));
		}
		// Set equality also fails if some third sequence was recorded.
		assertEquals(new HashSet<List<Integer>>(Arrays.asList(
				Arrays.asList(f10, f11, f12, f11, f10, f11),
				Arrays.asList(f20, f21, f22, f21, f20, f21))), tapped);
	}

	@Test
	public void hiddenDrawsNothingUntilShownAgain() {
		engine.onVisibilityChanged(false);
		idle(8);
		// Only start()'s two frames; nothing is drawn during the 8 hidden steps.
		assertEquals(2, shown.size());
		engine.onVisibilityChanged(true);
		idle(1);
		// Showing again draws once at once and once a step later, carrying on from where the cycle
		// stopped rather than catching up on the hidden steps.
		assertEquals(IDLE.subList(0, 4), shownFrom(0));
	}

	@Test
	public void nothingIsDrawnOnceTheSurfaceAndEngineAreDestroyed() throws Exception {
		// Drawing is turned off first; the offset and visibility calls, which draw in other tests,
		// must then add nothing, either before or after onDestroy.
		WallpaperHost.allowDrawing(engine, false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -240, 0);
		engine.onVisibilityChanged(true);
		idle(8);
		engine.onDestroy();
		idle(8);
		assertEquals(2, shown.size());
	}

	@Test
	public void scrollingTheHomeScreenDrawsTheNextFrameAtOnce() {
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -240, 0);
		// The offset change draws one frame with no looper time passing, so shown holds start()'s
		// two frames plus this one.
		assertEquals(IDLE.subList(0, 3), shownFrom(0));
	}
}
