/*
 * Runs a finger-painting screen over a layered picture of one of nine vehicles, then a sliding
 * animation of the finished picture. Touch events build a Path that is shown live on each draw and
 * committed into m_hBitmap when the finger lifts. onDraw stacks the front layer, the painting, the
 * back layer and the top overlay into an off-screen buffer. While m_bAnimate is set, onDraw
 * instead builds two alternate frames once and slides them across the screen, blended with
 * MULTIPLY. m_nLayerCnt picks the picture, its four layer bitmaps and its vehicle sound, and every
 * image switch reloads those layers.
 */
package ralsavo.baby.paintcar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class CMainView extends View {
	private Bitmap m_hPreviewBitmap;
	private Bitmap m_hCarBitmap;
	private Bitmap m_hCarBitmap_Ani;
	private Bitmap m_hPreviewBitmap_Back;

	/**
	 * Display size in pixels, read once in the constructor; every full-screen bitmap and rectangle
	 * uses it, not the view's own size.
	 */
	private int m_nWidth;
	private int m_nHeight;
	/**
	 * Slide offset in frames; onDraw multiplies it by the per-frame step, and only StopAnimation
	 * resets it.
	 */
	private int m_nAniCnt;
	/**
	 * Frame counter for the animation: 1 means build the frames, and later values pick which of
	 * the two frames to show.
	 */
	private int m_nAniTime;

	private Bitmap m_hTopBitmap;
	private Bitmap m_hBackBitmap;
	private Bitmap m_hAniBitmap;
	private Bitmap m_hFrontBitmap;
	private Bitmap m_hMaskBitmap;
	private Bitmap m_hStarBitmap;
	private Bitmap m_hPlaybackBitmap;
	/**
	 * The committed painting. Strokes are drawn into it on finger-up, and it is filled white on
	 * creation and on every image change.
	 */
	private Bitmap m_hBitmap;
	/**
	 * Scratch layer rebuilt on each draw: the committed painting plus the stroke still in
	 * progress.
	 */
	private Bitmap m_hDrawPathBitmap;
	/**
	 * Composite of the picture layers and the painting. During animation it holds the first
	 * alternate frame.
	 */
	private Bitmap m_hBufferBitmap;
	/**
	 * Second animation frame, built from the layer-4 bitmap in place of the back layer.
	 */
	private Bitmap m_hBufferBitmap2;
	private Canvas m_hCanvas;
	private Canvas m_hDrawPath;
	private Canvas m_hBuffer;
	private Canvas m_hBuffer2;
	private Path m_hPath;
	private Paint m_hBitmapPaint;
	private Paint m_hHighBitmapPaint;
	private Paint m_hEffectPaint;
	private Paint m_hPaint;
	private Paint m_hPlaybackPaint;

	public boolean m_bAnimate;

	MediaPlayer m_hSound;
	MediaPlayer m_hSoundEffect;

	/**
	 * 0 while a stroke is in progress, 1 otherwise; it only selects which Paint draws the layers
	 * in onDraw.
	 */
	private int m_nDrawMode;
	int DATA_MAX = 9;
	int m_nLayerCnt;

	/**
	 * Resource ids per picture, indexed by m_nLayerCnt (0 to DATA_MAX-1). Layer1 is drawn as the
	 * back, layer2 as the front, layer3 as the animation mask and layer4 as the alternate
	 * animation frame.
	 */
	int[] m_arrLayer1;
	int[] m_arrLayer2;
	int[] m_arrLayer3;
	int[] m_arrLayer4;
	int[] m_arrCarSpeak;

	private Context m_hContext;

	Rect m_hMainRect;
	/**
	 * Recent move points, at most 10, drawn as a star trail and cleared on finger-up.
	 */
	private ArrayList<Vertex> m_hDrawList;

	public CMainView(Context context) {
		super(context);

		m_hPreviewBitmap = null;
		m_hCarBitmap = null;
		m_hCarBitmap_Ani = null;
		m_hPreviewBitmap_Back = null;
		
		m_nWidth = 0;
		m_nHeight = 0;
		m_nAniCnt = 0;
		m_nAniTime = 0;
		m_nDrawMode = 1;
		m_bAnimate = false;

		m_nLayerCnt = 0;

		m_arrLayer1 = new int[DATA_MAX];
		m_arrLayer2 = new int[DATA_MAX];
		m_arrLayer3 = new int[DATA_MAX];
		m_arrLayer4 = new int[DATA_MAX];

		m_arrCarSpeak = new int[DATA_MAX + 1];

		m_hContext = context;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// Metrics of the default display, so a view smaller than the screen still works at full
		// screen size.
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		m_nWidth = displayMetrics.widthPixels;
		m_nHeight = displayMetrics.heightPixels;

		m_hMainRect = new Rect(0, 0, m_nWidth, m_nHeight);

		Log.d("p_width", Integer.toString(m_nWidth));
		Log.d("p_height", Integer.toString(m_nHeight));

		// Scale from screen pixels to a 480x800 layout; on a 720-wide screen m_fXRatio is 0.667.
		m_fXRatio = 480 / (float)m_nWidth;
		m_fYRatio = 800 / (float)m_nHeight;

		m_arrLayer1[0] = R.drawable.image1_layer1;
		m_arrLayer2[0] = R.drawable.image1_layer2;
		m_arrLayer3[0] = R.drawable.image1_layer3;
		m_arrLayer4[0] = R.drawable.image1_layer4;
		
		m_arrLayer1[1] = R.drawable.image2_layer1;
		m_arrLayer2[1] = R.drawable.image2_layer2;
		m_arrLayer3[1] = R.drawable.image2_layer3;
		m_arrLayer4[1] = R.drawable.image2_layer4;
		
		m_arrLayer1[2] = R.drawable.image3_layer1;
		m_arrLayer2[2] = R.drawable.image3_layer2;
		m_arrLayer3[2] = R.drawable.image3_layer3;
		m_arrLayer4[2] = R.drawable.image3_layer4;
		
		m_arrLayer1[3] = R.drawable.image4_layer1;
		m_arrLayer2[3] = R.drawable.image4_layer2;
		m_arrLayer3[3] = R.drawable.image4_layer3;
		m_arrLayer4[3] = R.drawable.image4_layer4;
		
		m_arrLayer1[4] = R.drawable.image5_layer1;
		m_arrLayer2[4] = R.drawable.image5_layer2;
		m_arrLayer3[4] = R.drawable.image5_layer3;
		m_arrLayer4[4] = R.drawable.image5_layer4;
		
		m_arrLayer1[5] = R.drawable.image6_layer1;
		m_arrLayer2[5] = R.drawable.image6_layer2;
		m_arrLayer3[5] = R.drawable.image6_layer3;
		m_arrLayer4[5] = R.drawable.image6_layer4;
		
		m_arrLayer1[6] = R.drawable.image7_layer1;
		m_arrLayer2[6] = R.drawable.image7_layer2;
		m_arrLayer3[6] = R.drawable.image7_layer3;
		m_arrLayer4[6] = R.drawable.image7_layer4;
		
		m_arrLayer1[7] = R.drawable.image8_layer1;
		m_arrLayer2[7] = R.drawable.image8_layer2;
		m_arrLayer3[7] = R.drawable.image8_layer3;
		m_arrLayer4[7] = R.drawable.image8_layer4;
		
		m_arrLayer1[8] = R.drawable.image9_layer1;
		m_arrLayer2[8] = R.drawable.image9_layer2;
		m_arrLayer3[8] = R.drawable.image9_layer3;
		m_arrLayer4[8] = R.drawable.image9_layer4;

		m_arrCarSpeak[0] = R.raw.ambulance;
		m_arrCarSpeak[1] = R.raw.airplane;
		m_arrCarSpeak[2] = R.raw.bus;
		m_arrCarSpeak[3] = R.raw.excavator;
		m_arrCarSpeak[4] = R.raw.firecar;
		m_arrCarSpeak[5] = R.raw.bike;
		m_arrCarSpeak[6] = R.raw.truck;
		m_arrCarSpeak[7] = R.raw.ship;
		m_arrCarSpeak[8] = R.raw.taxi;
		
		m_hTopBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.top_layer);

		// m_nLayerCnt is 0 here, so the first picture is loaded.
		m_hBackBitmap = BitmapFactory.decodeResource(context.getResources(),
				m_arrLayer1[m_nLayerCnt]);

		m_hAniBitmap = BitmapFactory.decodeResource(context.getResources(),
				m_arrLayer4[m_nLayerCnt]);

		m_hFrontBitmap = BitmapFactory.decodeResource(context.getResources(),
				m_arrLayer2[m_nLayerCnt]);

		m_hMaskBitmap = BitmapFactory.decodeResource(context.getResources(),
				m_arrLayer3[m_nLayerCnt]);

		m_hStarBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.star);

		m_hPlaybackBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.background);

		m_hBitmap	= Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);

		m_hDrawPathBitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);

		m_hBufferBitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);
		m_hBufferBitmap2 = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);

		m_hCanvas = new Canvas(m_hBitmap);
		m_hDrawPath = new Canvas(m_hDrawPathBitmap);
		m_hBuffer = new Canvas(m_hBufferBitmap);
		m_hBuffer2 = new Canvas(m_hBufferBitmap2);

		m_hPath = new Path();

		// The dither paint is used for plain copies and the trail; the FILTER_BITMAP paint is used
		// when layers are scaled with filtering.
		m_hBitmapPaint = new Paint(Paint.DITHER_FLAG);
		m_hHighBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		m_hEffectPaint = new Paint(Paint.DITHER_FLAG);
		m_hBitmapPaint.setAntiAlias(true);

		m_hPaint = new Paint();
		m_hPaint.setAntiAlias(true);
		m_hPaint.setDither(true);
		m_hPaint.setColor(Color.RED);
		m_hPaint.setStyle(Paint.Style.STROKE);
		m_hPaint.setStrokeJoin(Paint.Join.ROUND);
		m_hPaint.setStrokeCap(Paint.Cap.ROUND);
		// Wider screens get a thicker brush, for example 720 px wide gives 12 and 480 px gives 6.
		m_hPaint.setStrokeWidth((m_nWidth > 700) ? 12 : 6);
		m_hPaint.setAlpha(80);
		// The brush starts in CLEAR mode, so strokes made before any color is chosen punch
		// transparent holes in the painting, as SetMagicColor does.
		m_hPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		m_hPlaybackPaint = new Paint();
		m_hPlaybackPaint.setAntiAlias(true);
		m_hPlaybackPaint.setDither(true);
		// MULTIPLY blends the composited picture with the mask drawn under it during animation.
		m_hPlaybackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		m_hCanvas.drawColor(Color.WHITE);
		
		m_hDrawList = new ArrayList<Vertex>();
		
		// Twinkle sound played at the start of each stroke; it may be null, and touch_start checks
		// for that.
		m_hSound = MediaPlayer.create(m_hContext, R.raw.twinkle);
	}

	/**
	 * Plays the sound for picture _index (0 to DATA_MAX-1). Any earlier effect is released first,
	 * so only one effect player exists at a time.
	 */
	public void PlayCarSound(int _index)
	{
		if( m_hSoundEffect != null )
		{
			m_hSoundEffect.release();
			m_hSoundEffect = null;
		}
		
		m_hSoundEffect = MediaPlayer.create(m_hContext, m_arrCarSpeak[_index]);
		
		// MediaPlayer.create returns null when the resource cannot be prepared, so playback is
		// skipped then.
		if (m_hSoundEffect != null)
			m_hSoundEffect.start();
	}
	
	/**
	 * Stops and frees the effect player; a second call does nothing because the field is then
	 * null.
	 */
	public void StopCarSound()
	{
		if( m_hSoundEffect != null )
		{
			m_hSoundEffect.stop();
			m_hSoundEffect.release();
			m_hSoundEffect = null;
		}
	}
	
	/**
	 * Normal paint mode: the CLEAR mode is dropped and the alpha is set to 0x7D, so overlapping
	 * strokes build up darker.
	 */
	public void SetColor(int _color)
	{
		m_hPaint.setColor(_color);
		m_hPaint.setXfermode(null);
		m_hPaint.setAlpha(0x7D);
	}

	/**
	 * The eraser paints opaque white into the painting rather than making it transparent.
	 */
	public void SetEraser()
	{
		m_hPaint.setColor(Color.WHITE);
		m_hPaint.setXfermode(null);
		m_hPaint.setAlpha(0xFF);
	}

	/**
	 * Only the transfer mode changes. Cleared pixels become transparent in the painting, so the
	 * layer drawn beneath it in onDraw shows through.
	 */
	public void SetMagicColor()
	{
		m_hPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	/**
	 * Full-screen destination rectangle, created on the first draw from the display size.
	 */
	Rect hDst = null;

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private float m_fXRatio = 0;
	private float m_fYRatio = 0;
	
	protected void onDraw(Canvas canvas)
	{
		if( hDst == null )
			hDst = new Rect(0, 0, m_nWidth, m_nHeight);

		if (!m_bAnimate)
		{
			// The scratch layer must be cleared first, or pixels that CLEAR strokes removed would
			// survive from the last frame.
			m_hDrawPath.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			m_hDrawPath.drawBitmap(m_hBitmap, null, hDst, m_hBitmapPaint);
			m_hDrawPath.drawPath(m_hPath, m_hPaint);

			// While the finger is down (mode 0) the layers are copied without bitmap filtering;
			// filtering is used again once the stroke ends.
			if (m_nDrawMode == 1)
			{
				// Order matters: the painting sits over the front layer, and the back and top
				// layers are drawn over the painting.
				m_hBuffer.drawBitmap(m_hFrontBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer.drawBitmap(m_hDrawPathBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer.drawBitmap(m_hBackBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer.drawBitmap(m_hTopBitmap, null, hDst, m_hHighBitmapPaint);
			}
			else
			{
				m_hBuffer.drawBitmap(m_hFrontBitmap, null, hDst, m_hBitmapPaint);
				m_hBuffer.drawBitmap(m_hDrawPathBitmap, null, hDst, m_hBitmapPaint);
				m_hBuffer.drawBitmap(m_hBackBitmap, null, hDst, m_hBitmapPaint);
				m_hBuffer.drawBitmap(m_hTopBitmap, null, hDst, m_hBitmapPaint);
			}

			int nCnt = m_hDrawList.size();
			
			for (int i = 0; i < nCnt; ++i)
			{
				// Points added later get a higher alpha. With 10 points the integer step is 25,
				// giving 50, 75 ... 275, which the clamp cuts to 255. The loop body never runs for
				// an empty list, so the division never sees zero.
				int nAlpha = (256 / nCnt) * i + 50;
				
				if( nAlpha > 255 )
					nAlpha = 255;
				m_hEffectPaint.setAlpha(nAlpha);
				// Each star's left edge is at the touch point, raised by a 24th of the screen
				// height; with an 800 px screen that is 33 px.
				m_hBuffer.drawBitmap(m_hStarBitmap, m_hDrawList.get(i).x , m_hDrawList.get(i).y - (m_nHeight / 24), m_hEffectPaint);
			}

			canvas.drawBitmap(m_hBufferBitmap, null, hDst, m_hBitmapPaint);
		} 
		else
		{
			// Both counters advance once per drawn frame, so the animation speed depends on how
			// often the view is invalidated.
			m_nAniTime++;
			m_nAniCnt++;

			float fStep = m_nWidth / 60.0f;
			fStep = fStep * -1.0f;

			// Each frame slides the picture left by a sixtieth of the width. With width 480, fStep
			// is -8. Frame 61 gives -488, which is past -480, so m_nAniCnt becomes -60 and the
			// offset jumps to +480. The picture then comes back in from the right.
			if ((m_nAniCnt * fStep) < -m_nWidth)
				m_nAniCnt = (int)(m_nWidth / fStep);

			// The destination rectangle: the full screen size, shifted sideways by the current
			// offset.
			Rect hSlideDst = new Rect((int) (m_nAniCnt * fStep), 0, m_nWidth
					+ (int) (m_nAniCnt * fStep), m_nHeight);

			// The first frame builds both alternate frames. Strokes and layers do not change while
			// animating, because touch down and move are ignored.
			if( m_nAniTime == 1 )
			{
				m_hDrawPath.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				m_hDrawPath.drawBitmap(m_hBitmap, null, hDst, m_hHighBitmapPaint);
				m_hDrawPath.drawPath(m_hPath, m_hPaint);

				m_hBuffer.drawBitmap(m_hFrontBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer.drawBitmap(m_hDrawPathBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer.drawBitmap(m_hBackBitmap, null, hDst, m_hHighBitmapPaint);
				
				// The scratch layer is rebuilt the same way before the second frame is composed.
				m_hDrawPath.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				m_hDrawPath.drawBitmap(m_hBitmap, null, hDst, m_hHighBitmapPaint);
				m_hDrawPath.drawPath(m_hPath, m_hPaint);

				m_hBuffer2.drawBitmap(m_hFrontBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer2.drawBitmap(m_hDrawPathBitmap, null, hDst, m_hHighBitmapPaint);
				m_hBuffer2.drawBitmap(m_hAniBitmap, null, hDst, m_hHighBitmapPaint);
			}

			// After the first frame the counter cycles 2 to 9. Values 2 to 6 show the first frame
			// and 7 to 9 the second, giving 5 then 3 frames per cycle.
			if( m_nAniTime >= 10 )
				m_nAniTime = 2;

			if( m_nAniTime > 1 && m_nAniTime <= 6 )
			{
				// The background stays fixed, the mask and the frame slide together with
				// hSlideDst, and the top overlay stays fixed over them.
				canvas.drawBitmap(m_hPlaybackBitmap, null, hDst, m_hBitmapPaint);
				canvas.drawBitmap(m_hMaskBitmap, null, hSlideDst, m_hBitmapPaint);
				canvas.drawBitmap(m_hBufferBitmap, null, hSlideDst, m_hPlaybackPaint);
				canvas.drawBitmap(m_hTopBitmap, null, hDst, m_hBitmapPaint);
			}
			else
			{
				canvas.drawBitmap(m_hPlaybackBitmap, null, hDst, m_hBitmapPaint);
				canvas.drawBitmap(m_hMaskBitmap, null, hSlideDst, m_hBitmapPaint);
				canvas.drawBitmap(m_hBufferBitmap2, null, hSlideDst, m_hPlaybackPaint);
				canvas.drawBitmap(m_hTopBitmap, null, hDst, m_hBitmapPaint);
			}
		}
	}

	/**
	 * A move is recorded only once it differs from the last point by at least this many pixels on
	 * either axis.
	 */
	private static final float TOUCH_TOLERANCE = 1;

	/**
	 * mX,mY hold the last recorded point; sX,sY hold the stroke's start point for the tap check in
	 * touch_up.
	 */
	private float mX, mY, sX, sY;

	/**
	 * Begins a new stroke and discards any stroke that was not committed. With no twinkle player
	 * it returns before setting m_nDrawMode, leaving mode 0 to the first move.
	 */
	private void touch_start(float _x, float _y)
	{
		m_hPath.reset();
		m_hPath.moveTo(_x, _y);
		mX = _x;
		sX = _x;
		mY = _y;
		sY = _y;
		
		if (m_hSound == null)
			return;
		
		m_hSound.start();
		
		m_nDrawMode = 0;
	}

	/**
	 * Extends the live stroke. Only accepted moves add a trail point and trigger a redraw.
	 */
	private void touch_move(float _x, float _y)
	{
		float dx = Math.abs(_x - mX);
		float dy = Math.abs(_y - mY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
		{
			// The previous point is the control point and the midpoint is the end, which smooths
			// corners: from (10,10) to (20,14) the curve ends at (15,12).
			m_hPath.quadTo(mX, mY, (_x + mX) / 2, (_y + mY) / 2);
			mX = _x;
			mY = _y;

			m_hDrawList.add(new Vertex(_x, _y, false));
			
			// Dropping the oldest entry keeps the trail to the last 10 points, matching the alpha
			// ramp in onDraw.
			if( m_hDrawList.size() > 10 )
				m_hDrawList.remove(0);
			
			m_nDrawMode = 0;
			
			invalidate();
		}
	}
	
	/**
	 * One trail point. Draw is stored but not read anywhere in this class.
	 */
	public class Vertex 
	{
		float x, y;
		boolean Draw;
		
		Vertex (float px, float py, boolean bDraw)
		{
			x = px;
			y = py;
			Draw = bDraw;
		}
	}

	/**
	 * Ends the stroke: the path is drawn into m_hBitmap with the current brush, so later brush
	 * changes do not affect it.
	 */
	private void touch_up(float _x, float _y)
	{
		// a tap without movement is nudged so it still leaves a dot
		if (sY == _y && sX == _x) {
			_x = _x + 1;
		}

		m_hPath.lineTo(_x, _y);
		m_hCanvas.drawPath(m_hPath, m_hPaint);
		// After the reset, onDraw has no live path to add, and the stroke exists only in the
		// committed painting.
		m_hPath.reset();
		
		m_hDrawList.clear();
		
		m_nDrawMode = 1;
	}

	/**
	 * Event coordinates are view-relative, while all bitmaps are full display size.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// getAction is compared unmasked, so other actions fall through with no effect.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (m_bAnimate)
				return true;

			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_bAnimate)
				return true;

			touch_move(x, y);
			break;
		// Unlike down and move, up is handled even while animating. A stroke begun before the
		// animation still gets committed, and the trail is cleared. An up whose down was ignored
		// finds the path empty and is dropped.
		case MotionEvent.ACTION_UP:
			if (m_hPath.isEmpty())
				return true;

			touch_up(x, y);
			invalidate();
			break;
		}

			// Returning true for every event keeps the later move and up events coming to this
			// view.
			return true;
	}

	/**
	 * Starts the slide animation and the current picture's sound. m_nAniTime is reset even when
	 * already animating, so the next frame rebuilds both alternate frames.
	 */
	public void SetAnimation()
	{
		m_nAniTime = 0;
		
		if (m_bAnimate)
			return;

		m_bAnimate = true;

		PlayCarSound(m_nLayerCnt);
	}

	/**
	 * Ends the animation. It reloads the four layers of the current picture and gives m_hBuffer a
	 * fresh, empty bitmap, so onDraw rebuilds the composite from scratch.
	 */
	public void StopAnimation()
	{
		if( m_hPreviewBitmap != null )
			m_hPreviewBitmap.recycle();

		if( m_hPreviewBitmap_Back != null )	
			m_hPreviewBitmap_Back.recycle();

		if( m_hCarBitmap != null )
			m_hCarBitmap.recycle();

		if( m_hCarBitmap_Ani != null )
			m_hCarBitmap_Ani.recycle();

		m_hBufferBitmap	= Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);
		m_hBuffer = new Canvas(m_hBufferBitmap);

		m_hBackBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer1[m_nLayerCnt]);

		m_hFrontBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer2[m_nLayerCnt]);

		m_hMaskBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer3[m_nLayerCnt]);

		m_hAniBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer4[m_nLayerCnt]);

		// The next animation starts its slide from the unshifted position.
		m_nAniCnt = 0;
		
		
		StopCarSound();

		m_bAnimate = false;
		
			invalidate();
	}

	/**
	 * Requests one animation frame; it does nothing unless SetAnimation has started the animation.
	 */
	public void ShowAnimation()
	{
		if (!m_bAnimate)
			return;

		invalidate();
	}

	/**
	 * Moves to the previous picture, wrapping from 0 to DATA_MAX-1 (0 goes to 8). The painting is
	 * wiped and the four layers are reloaded.
	 */
	public void PrevImage()
	{
		m_nLayerCnt--;
		
		if (m_nLayerCnt < 0)
			m_nLayerCnt = DATA_MAX - 1;

		m_hCanvas.drawColor(Color.WHITE);

		m_hBackBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer1[m_nLayerCnt]);

		m_hFrontBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer2[m_nLayerCnt]);

		m_hMaskBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer3[m_nLayerCnt]);

		m_hAniBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer4[m_nLayerCnt]);
		
		
			invalidate();
	}

	/**
	 * Moves to the next picture, wrapping from DATA_MAX-1 back to 0. The painting is wiped and the
	 * layers are reloaded.
	 */
	public void NextImage()
	{
		m_nLayerCnt++;
		if (m_nLayerCnt >= DATA_MAX)
			m_nLayerCnt = 0;

		m_hCanvas.drawColor(Color.WHITE);

		m_hBackBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer1[m_nLayerCnt]);

		m_hFrontBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer2[m_nLayerCnt]);

		m_hMaskBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer3[m_nLayerCnt]);

		m_hAniBitmap = BitmapFactory.decodeResource(m_hContext.getResources(),
				m_arrLayer4[m_nLayerCnt]);

					invalidate();
	}

	/**
	 * Frees the bitmaps and both sound players and nulls the fields. It must be the last call,
	 * since drawing, touch and the image methods dereference these fields.
	 */
	public void Destroy()
	{
		m_hTopBitmap.recycle();
		m_hBackBitmap.recycle();
		m_hFrontBitmap.recycle();
		m_hMaskBitmap.recycle();
		m_hStarBitmap.recycle();
		m_hPlaybackBitmap.recycle();
		m_hBitmap.recycle();
		m_hDrawPathBitmap.recycle();
		m_hBufferBitmap.recycle();
		m_hBufferBitmap2.recycle();

		if(m_hSound != null)
		{
			m_hSound.release();
			m_hSound = null;
		}
		
		if(m_hSoundEffect != null)
		{
			m_hSoundEffect.release();
			m_hSoundEffect = null;
		}
		
		m_hBitmap = null;
		m_hFrontBitmap = null;
		m_hMaskBitmap = null;
		m_hStarBitmap = null;
		m_hBackBitmap = null;
		m_hCarBitmap_Ani = null;
		m_hTopBitmap = null;
		m_hDrawPathBitmap = null;
		m_hBufferBitmap = null;
		m_hPreviewBitmap = null;
		m_hCarBitmap = null;
		m_hPreviewBitmap_Back = null;
		m_hPlaybackBitmap = null;

		m_hCanvas = null;
		m_hDrawPath = null;
		m_hBuffer = null;
		m_hPath = null;
		m_hBitmapPaint = null;
		m_hEffectPaint = null;
		m_hPaint = null;
		m_hPlaybackPaint = null;

		System.gc();
	}
		/**
		 * Converts a screen x coordinate to the 480-wide layout; on a 720-wide screen, 360 becomes
		 * 240.
		 */
		public float _X(float fV)
		{
			return ( fV * m_fXRatio );
		}
		
	}
