/*
 * Robolectric tests that start BabyPaintCarActivity from the package's launch intent on a 480x800
 * dp screen and drive it as a user would, with touches, taps and the back key, then check views,
 * sounds and what gets drawn. Each test gets a fresh activity in launch(), and close() tears it
 * down unless the test has already destroyed it. Touch helpers send events through the decor view
 * and then idle the main looper so that posted work runs. frame() draws the window and reads the
 * shadow bitmap's text record of draw calls. Private fields are read or replaced by reflection.
 * Some tests sleep in real time because the ticker thread posts to m_hAniHandler by itself.
 */
package ralsavo.baby.paintcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run as a user runs them: started from its launcher entry, touched, keyed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class BabyPaintCarActivityTest {
	/**
	 * Pen views in the same order as the PLAIN and SELECTED drawables, so index i names one pen in
	 * all three arrays; MAGIC and ERASER are indexes into this order.
	 */
	private static final int[] PENS = {R.id.wndRed, R.id.wndOrange, R.id.wndYellow, R.id.wndGreen,
			R.id.wndBlue, R.id.wndPuple, R.id.wndMagic, R.id.wndEraser};
	private static final int[] PLAIN = {R.drawable.pen_red, R.drawable.pen_orange, R.drawable.pen_yellow,
			R.drawable.pen_green, R.drawable.pen_blue, R.drawable.pen_puple, R.drawable.pen_magic,
			R.drawable.pen_eraser};
	private static final int[] SELECTED = {R.drawable.pen_red_sel, R.drawable.pen_orange_sel,
			R.drawable.pen_yellow_sel, R.drawable.pen_green_sel, R.drawable.pen_blue_sel,
			R.drawable.pen_puple_sel, R.drawable.pen_magic_sel, R.drawable.pen_eraser_sel};
	private static final int MAGIC = 6;
	private static final int ERASER = 7;

	/**
	 * Drives the activity's lifecycle; tests call pause, resume or destroy on it, and close() uses
	 * it for the final teardown.
	 */
	private ActivityController<BabyPaintCarActivity> app;
	private BabyPaintCarActivity activity;
	/**
	 * The first child of ContentFrame, cast to CMainView; its public fields and reflected private
	 * fields are inspected directly.
	 */
	private CMainView picture;
	/**
	 * Set only on ACTION_DOWN and reused for the move and up events that follow, so they form one
	 * gesture.
	 */
	private long downTime;

	/** Records the ad view's lifecycle calls. */
	static class RecordingAdView extends PublisherAdView {
		/**
		 * Each override appends its name and a space, so a pause followed by a resume reads "pause
		 * resume "; none of them calls super.
		 */
		String calls = "";

		RecordingAdView(Context context) {
			super(context);
		}

		@Override
		public void pause() {
			calls += "pause ";
		}

		@Override
		public void resume() {
			calls += "resume ";
		}

		@Override
		public void destroy() {
			calls += "destroy ";
		}
	}

	@Before
	public void launch() {
		// Makes every sound the app loads known to the shadow player, lasting 200 ms and prepared
		// with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent starts the activity as the launcher would; setup() runs it through
		// create, start and resume until it is visible.
		app = Robolectric.buildActivity(BabyPaintCarActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
		activity = app.get();
		picture = (CMainView) ((ViewGroup) find(R.id.ContentFrame)).getChildAt(0);
	}

	@After
	public void close() {
		// A test that destroyed the activity itself skips this; a merely finishing activity still
		// goes through the full teardown.
		if (!activity.isDestroyed())
			app.pause().stop().destroy();
	}

	private View find(int id) {
		return activity.findViewById(id);
	}

	private int image(int id) {
		// Compares by the resource id the ImageView's drawable was created from, so it can be
		// checked against R.drawable ids.
		return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
	}

	private void assertPens(int selected, int[] plain, int[] sel) {
		// A selected value of -1 matches no index, so every pen must then show its plain image.
		for (int i = 0; i < PENS.length; i++)
			assertEquals("pen " + i, i == selected ? sel[i] : plain[i], image(PENS[i]));
	}

	private void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// Sent through the decor view so that hit-testing routes it to whatever view lies under
		// (x, y), in window coordinates; idling afterwards runs whatever the handlers posted.
		activity.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches down at (x, y), moves right 10 px a step, and lifts. */
	private void stroke(float x, float y, int steps) {
		// For example, stroke(100, 300, 5) goes down at x 100, moves through 110 to 150 and lifts
		// at 150; with 0 steps it goes down and lifts at the same point, which is a tap.
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= steps; i++)
			touch(MotionEvent.ACTION_MOVE, x + 10 * i, y);
		touch(MotionEvent.ACTION_UP, x + 10 * steps, y);
	}

	private void tap(int id) {
		View view = find(id);
		int[] at = new int[2];
		// Window coordinates match what touch() dispatches, so the tap lands on the centre of the
		// view.
		view.getLocationInWindow(at);
		stroke(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the window as the host does and returns what the canvas recorded. */
	private String frame() {
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// Without native graphics, the shadow bitmap keeps a text description of the draw calls,
		// which the tests search with strings and regexes.
		return shadowOf(screen).getDescription();
	}

	/** The sliding picture's top layer and its offset in a play frame. */
	private int[] slide(String frame) {
		// Captures the layer number and the x offset; the loop keeps the last match, which is the
		// last sliding layer drawn, and the result is null if nothing matches.
		Matcher m = Pattern.compile("image\\d_layer(\\d) at \\(0,0\\) with height=\\d+ and width=\\d+ at \\((-?\\d+),0\\)")
				.matcher(frame);
		int[] found = null;
		while (m.find())
			found = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
		return found;
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/** The canvas of the paper, which keeps the committed strokes. */
	private ShadowLegacyCanvas paper() throws ReflectiveOperationException {
		return Shadow.extract(field(picture, "m_hCanvas"));
	}

	private Paint lastStroke() throws ReflectiveOperationException {
		ShadowLegacyCanvas paper = paper();
		// Needs at least one recorded path, because with none the index is -1.
		return paper.getDrawnPathPaint(paper.getPathPaintHistoryCount() - 1);
	}

	@Test
	public void startShowsPictureOnePensArrowsAndAdWhileTheTickerPostsFrames() throws Exception {
		assertTrue(((ViewGroup) find(R.id.AdFrame)).getChildAt(0) instanceof PublisherAdView);
		assertEquals(View.VISIBLE, find(R.id.wndAD).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.wndPen).getVisibility());
		assertEquals(8, ((ViewGroup) find(R.id.wndPen)).getChildCount());
		assertEquals(View.VISIBLE, find(R.id.wndBtn).getVisibility());
		assertEquals(View.INVISIBLE, find(R.id.wndAniBtn).getVisibility());
		String screen = frame();
		// The \b keeps a name from being matched by a longer one, so "pen_red" is not satisfied by
		// "pen_red_sel".
		for (String image : new String[] {"image1_layer2", "image1_layer1", "top_layer", "pen_red", "btn_left",
				"btn_play", "btn_right"})
			assertTrue(image, Pattern.compile("drawable/" + image + "\\b").matcher(screen).find());
		assertFalse(screen.contains("btn_stop"));
		// Gives the ticker thread real time to post message 0 to the handler.
		Thread.sleep(100);
		assertTrue(activity.m_hAniHandler.hasMessages(0));
	}

	@Test
	public void colourPensShowTheirSelectionAndPaintHalfTransparent() throws Exception {
		// RGB values only, because & 0xFFFFFF masks the alpha off; the alpha is checked separately
		// as 0x7D, which is 125 of 255, about half.
		int[] colours = {0xFF0000, 0xFFA500, 0xFFFF00, 0x32CD32, 0x4169E1, 0xBA55D3};
		for (int i = 0; i < colours.length; i++) {
			tap(PENS[i]);
			assertPens(i, PLAIN, SELECTED);
			stroke(100, 300, 5);
			Paint paint = lastStroke();
			assertEquals(colours[i], paint.getColor() & 0xFFFFFF);
			assertEquals(0x7D, paint.getAlpha());
			assertNull(paint.getXfermode());
			// 6 px on this screen; the 720 dp test expects 12.
			assertEquals(6f, paint.getStrokeWidth(), 0);
		}
	}

	@Test
	public void magicPenClearsThePaperFromTheStartAndWhenTapped() throws Exception {
		// No pen is tapped first: the magic pen is already in use at start, and its strokes clear
		// with BlendMode.CLEAR.
		stroke(100, 300, 5);
		assertEquals(BlendMode.CLEAR, lastStroke().getBlendMode());
		tap(R.id.wndRed);
		tap(R.id.wndMagic);
		assertPens(MAGIC, PLAIN, SELECTED);
		stroke(100, 300, 5);
		assertEquals(BlendMode.CLEAR, lastStroke().getBlendMode());
	}

	@Test
	public void eraserPaintsOpaqueWhite() throws Exception {
		tap(R.id.wndBlue);
		tap(R.id.wndEraser);
		assertPens(ERASER, PLAIN, SELECTED);
		stroke(100, 300, 5);
		Paint paint = lastStroke();
		assertEquals(0xFFFFFF, paint.getColor() & 0xFFFFFF);
		assertEquals(0xFF, paint.getAlpha());
		assertNull(paint.getXfermode());
	}

	@Test
	public void strokeAndTenStarsFollowTheFingerAndTheStrokeIsKeptOnLift() throws Exception {
		int kept = paper().getPathPaintHistoryCount();
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		assertTrue(picture.m_hSound.isPlaying());
		assertEquals(R.raw.twinkle, shadowOf(picture.m_hSound).getSourceResId());
		for (int i = 1; i <= 15; i++)
			touch(MotionEvent.ACTION_MOVE, 100 + 10 * i, 300);
		// A reference taken during the gesture, so the same list object is checked after the lift;
		// one down and 15 moves leave 10 entries.
		List<?> trail = (List<?>) field(picture, "m_hDrawList");
		assertEquals(10, trail.size());
		String screen = frame();
		assertTrue(screen.contains("Point(100.0,300.0,MOVE_TO)"));
		// Splitting on ten occurrences of "drawable/star" yields 11 pieces.
		assertEquals(11, screen.split("drawable/star").length);
		touch(MotionEvent.ACTION_UP, 250, 300);
		// Lifting the finger commits exactly one path to the paper's canvas.
		assertEquals(kept + 1, paper().getPathPaintHistoryCount());
		assertTrue(trail.isEmpty());
	}

	@Test
	public void tapWithoutMovementLeavesADot() throws Exception {
		stroke(200, 400, 0);
		ShadowLegacyCanvas paper = paper();
		List<ShadowPath.Point> dot = ((ShadowPath) Shadow.extract(
				paper.getDrawnPath(paper.getPathPaintHistoryCount() - 1))).getPoints();
		// A tap still leaves a two-point path, a move-to at x 200 and a point 1 px right at 201,
		// so a visible dot is drawn.
		assertEquals(2, dot.size());
		assertEquals(201f, dot.get(1).getX(), 0);
	}

	@Test
	public void arrowsStepThroughNinePicturesWipingThePaintAndSelectingMagic() throws Exception {
		tap(R.id.wndRed);
		stroke(100, 300, 5);
		tap(R.id.wndRight);
		// m_nLayerCnt counts from 0, and one Right tap moves from 0 to 1; eight more taps reach 9,
		// which wraps to 0, so there are nine pictures, and Left from 0 wraps to 8.
		assertEquals(1, picture.m_nLayerCnt);
		// The wipe fills the paper with colour -1, which is opaque white.
		assertTrue(paper().getDescription().endsWith("draw color -1"));
		assertPens(MAGIC, PLAIN, SELECTED);
		assertTrue(frame().contains("image2_layer1"));
		stroke(100, 300, 5);
		assertEquals(BlendMode.CLEAR, lastStroke().getBlendMode());
		for (int i = 0; i < 8; i++)
			tap(R.id.wndRight);
		assertEquals(0, picture.m_nLayerCnt);
		tap(R.id.wndLeft);
		assertEquals(8, picture.m_nLayerCnt);
	}

	@Test
	public void playHidesTheToolsAndSlidesThePaintedPictureWithItsSound() {
		tap(R.id.wndRight);
		tap(R.id.wndPlay);
		assertEquals(View.GONE, find(R.id.wndPen).getVisibility());
		assertEquals(View.GONE, find(R.id.wndBtn).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.wndAniBtn).getVisibility());
		assertEquals(R.raw.airplane, shadowOf(picture.m_hSoundEffect).getSourceResId());
		assertTrue(picture.m_hSoundEffect.isPlaying());
		// The top sliding layer expected in each of the first ten frames; each frame() call draws
		// once and moves the picture 8 px left, so frame i sits at -8 * i.
		int[] layers = {4, 1, 1, 1, 1, 1, 4, 4, 4, 1};
		for (int i = 1; i <= layers.length; i++) {
			String frame = frame();
			assertTrue(frame.contains("drawable/background"));
			assertEquals("frame " + i, layers[i - 1], slide(frame)[0]);
			assertEquals("frame " + i, -8 * i, slide(frame)[1]);
		}
	}

	@Test
	public void slideComesBackInFromTheRightAfterAFullWidth() {
		tap(R.id.wndPlay);
		for (int i = 1; i <= 60; i++)
			frame();
		// The 60 frames take the offset to -480, a full 480 px width off the left edge; the next
		// frame re-enters at 480 and the one after that is at 472.
		assertEquals(480, slide(frame())[1]);
		assertEquals(472, slide(frame())[1]);
	}

	@Test
	public void stopAndBackEndPlayAndBringTheToolsBack() throws Exception {
		tap(R.id.wndPlay);
		frame();
		// Neither the tap during play nor the Back tap may commit a stroke, so the count must stay
		// the same.
		int kept = paper().getPathPaintHistoryCount();
		stroke(300, 500, 0);
		MediaPlayer sound = picture.m_hSoundEffect;
		tap(R.id.wndBack);
		assertEquals(kept, paper().getPathPaintHistoryCount());
		assertFalse(picture.m_bAnimate);
		assertNull(picture.m_hSoundEffect);
		// The effect player is released to END and the field is cleared.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertFalse(frame().contains("drawable/background"));
		assertEquals(View.VISIBLE, find(R.id.wndPen).getVisibility());
		assertEquals(View.INVISIBLE, find(R.id.wndAniBtn).getVisibility());
		assertEquals(View.GONE, find(R.id.wndBtn).getVisibility());
		// The arrow bar comes back only after 300 ms on the main looper's clock, which idleFor
		// advances without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, find(R.id.wndBtn).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.wndAD).getVisibility());

		tap(R.id.wndPlay);
		// Back during play only ends play: it does not finish the activity and shows no exit
		// toast.
		back();
		assertFalse(picture.m_bAnimate);
		assertNull(picture.m_hSoundEffect);
		assertEquals(View.VISIBLE, find(R.id.wndPen).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.wndBtn).getVisibility());
		assertEquals(View.INVISIBLE, find(R.id.wndAniBtn).getVisibility());
		assertFalse(activity.isFinishing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void backTwiceClosesTheApp() {
		back();
		// The first back shows the back_name toast and the second one finishes the activity.
		assertEquals(activity.getString(R.string.back_name), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitWindowClosesByItselfAfterAboutThreeSeconds() throws Exception {
		back();
		// Real sleeps, because m_nExitDelay counts down in real time: it is still above zero after
		// 2.5 s, and the loop then waits up to 3 s more for it to reach zero, after which back
		// counts as a first press again and shows a second toast.
		Thread.sleep(2500);
		assertTrue((int) field(activity, "m_nExitDelay") > 0);
		for (int waited = 0; (int) field(activity, "m_nExitDelay") > 0 && waited < 3000; waited += 50)
			Thread.sleep(50);
		back();
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void pauseStopsTheFramesAndResumeStartsThem() throws Exception {
		RecordingAdView ad = new RecordingAdView(activity);
		// Swapped in after launch, so only the lifecycle calls from this point on are recorded.
		setField(activity, "adView", ad);
		app.pause();
		Thread.sleep(50);
		// Runs what pause posted, then waits so that the ticker has stopped posting before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		assertFalse(activity.m_hAniHandler.hasMessages(0));
		app.resume();
		Thread.sleep(100);
		assertTrue(activity.m_hAniHandler.hasMessages(0));
		assertEquals("pause resume ", ad.calls);
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp")
	public void wideScreenUsesTheBigPensWithFixedMarginsAndAThickerStroke() throws Exception {
		int[] plain = {R.drawable.x_pen_red, R.drawable.x_pen_orange, R.drawable.x_pen_yellow,
				R.drawable.x_pen_green, R.drawable.x_pen_blue, R.drawable.x_pen_puple, R.drawable.x_pen_magic,
				R.drawable.x_pen_eraser};
		int[] sel = {R.drawable.x_pen_red_sel, R.drawable.x_pen_orange_sel, R.drawable.x_pen_yellow_sel,
				R.drawable.x_pen_green_sel, R.drawable.x_pen_blue_sel, R.drawable.x_pen_puple_sel,
				R.drawable.x_pen_magic_sel, R.drawable.x_pen_eraser_sel};
		// On this screen every pen starts with its plain x_ image.
		assertPens(-1, plain, sel);
		// The first and the last pen are expected to have these exact pixel margins.
		assertEquals(175, ((LinearLayout.LayoutParams) find(R.id.wndRed).getLayoutParams()).leftMargin);
		assertEquals(8, ((LinearLayout.LayoutParams) find(R.id.wndEraser).getLayoutParams()).leftMargin);
		for (int i = 0; i < PENS.length; i++) {
			tap(PENS[i]);
			assertPens(i, plain, sel);
		}
		stroke(100, 400, 5);
		assertEquals(12f, lastStroke().getStrokeWidth(), 0);
	}

	@Test
	public void closingReleasesBitmapsSoundsAndAdAndEndsTheTicker() throws Exception {
		RecordingAdView ad = new RecordingAdView(activity);
		setField(activity, "adView", ad);
		// References taken before destroy, so they can be checked after the activity lets go of
		// them.
		Bitmap paper = (Bitmap) field(picture, "m_hBitmap");
		MediaPlayer twinkle = picture.m_hSound;
		app.pause().stop().destroy();
		// Waits up to one second for the ticker thread to end.
		activity.m_hAniThread.join(1000);
		assertFalse(activity.m_hAniThread.isAlive());
		assertTrue(paper.isRecycled());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(twinkle).getState());
		// The ad gets a pause and then a destroy, with no resume in between.
		assertEquals("pause destroy ", ad.calls);
	}
}
