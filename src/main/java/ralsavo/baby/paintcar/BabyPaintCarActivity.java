/*
 * Runs a coloring and animation screen on Android: it hosts a CMainView beside a banner ad and
 * maps pen, arrow, play and back buttons onto calls into that view. A background CAniThread ticks
 * about every 30 ms and posts an empty message to CAniHandler, which calls ShowAnimation on the UI
 * thread unless m_bPause is set. The same tick counts m_nExitDelay down, which drives the
 * two-press back exit. onResume and onPause switch m_bPause. onDestroy stops the thread and
 * releases the view and the ad.
 */
package ralsavo.baby.paintcar;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class BabyPaintCarActivity extends Activity {
	private CMainView m_hMainView;
	// 動畫執行緒
	class CAniThread extends Thread {
		/**
		 * Loop flag for run; onTerminate clears it, and the loop then ends after its current
		 * sleep.
		 */
		Boolean m_bRun;

		public CAniThread() {
			m_bRun = true;
		}

		public void onTerminate() {
			m_bRun = false;
		}

		@Override
		public void run() {
			// Each pass sleeps 30 ms and takes 6 off the exit delay, so the 600 set in
			// onBackPressed reaches zero after 100 passes, about 3 seconds.
			while (m_bRun) {
				try {
					if (m_bPause == false)
						m_hAniHandler.sendEmptyMessage(0);
					if (m_nExitDelay > 0)
						m_nExitDelay -= 6;
					// Clamps to zero because onBackPressed tests for exactly 0.
					if (m_nExitDelay < 0)
						m_nExitDelay = 0;
					// An interrupted sleep lands in the empty catch, and the loop goes on while
					// m_bRun is true.
					Thread.sleep(30);
				} catch (Exception e) {
				}
			}
		}
	}

	// 動畫處理
	class CAniHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created in onCreate on the main thread, so this runs on the UI thread
			// even though the messages come from CAniThread.
			m_hMainView.ShowAnimation();
		}
	}

	CAniHandler m_hAniHandler;
	CAniThread m_hAniThread;
	/**
	 * Starts true so no frame is requested before onCreate clears it; onPause sets it again.
	 */
	Boolean m_bPause = true;
	int m_nWidth = 0;
	int m_nHeight = 0;
	Toast m_hToast = null;
	/**
	 * True when the display is wider than 700 px; it selects the x_ drawable variants and the
	 * fixed pen margins.
	 */
	Boolean m_bRescale = false;
	Boolean m_bInit = false;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private PublisherAdView adView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		FrameLayout wndAdFrame = (FrameLayout) findViewById(R.id.AdFrame);
		RelativeLayout wndContentFrame = (RelativeLayout) findViewById(R.id.ContentFrame);
		m_hMainView = new CMainView(this);
		wndContentFrame.addView(m_hMainView);
		adView = new PublisherAdView(this);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setAdSizes(AdSize.SMART_BANNER);
		wndAdFrame.addView(adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		adView.loadAd(adRequest);
		// Both callbacks are empty, so the outcome of the ad load changes nothing on screen.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		});
		m_bInit = true;
		m_bPause = false;
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_nWidth = dm.widthPixels;
		m_nHeight = dm.heightPixels;
		// For example, a 720 px wide display gives true and a 480 px one gives false.
		m_bRescale = m_nWidth > 700;
		final ImageView wndBack = (ImageView) findViewById(R.id.wndBack);
		wndBack.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only during animation: it stops it, shows the pen bar and hides the
				// animation controls. Returning true consumes every touch on wndBack.
				if (m_hMainView.m_bAnimate == true) {
					m_hMainView.StopAnimation();
					ViewGroup wndPen = (ViewGroup) findViewById(R.id.wndPen);
					wndPen.setVisibility(View.VISIBLE);
					ViewGroup wndAniBtn = (ViewGroup) findViewById(R.id.wndAniBtn);
					wndAniBtn.setVisibility(View.INVISIBLE);
					// With a 300 ms total and a 300 ms interval, onFinish fires after about 300 ms
					// and restores wndBtn, wndPen and wndAD through ShowTools.
					new CountDownTimer(300, 300) {
						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							ShowTools();
						}
					}.start();
				}
				return true;
			}
		});
		final ImageView wndRed = (ImageView) findViewById(R.id.wndRed);
		wndRed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each pen sets its color, resets all pen icons through ReArrangePenButton, and
				// only then sets its own selected icon, since the reverse order would wipe the
				// selection. onTouch runs for every event of a touch, and returning false leaves
				// the event unconsumed.
				m_hMainView.SetColor(Color.RED);
				ReArrangePenButton();
				if (m_bRescale)
					wndRed.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_red_sel));
				else
					wndRed.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_red_sel));
				return false;
			}
		});

		final ImageView wndGreen = (ImageView) findViewById(R.id.wndGreen);
		wndGreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_hMainView.SetColor(0xFF32CD32);
				ReArrangePenButton();
				if (m_bRescale)
					wndGreen.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_green_sel));
				else
					wndGreen.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_green_sel));
				return false;
			}
		});

		final ImageView wndOrange = (ImageView) findViewById(R.id.wndOrange);
		wndOrange.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_hMainView.SetColor(0xFFFFA500);
				ReArrangePenButton();
				if (m_bRescale)
					wndOrange.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_orange_sel));
				else
					wndOrange.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_orange_sel));
				return false;
			}
		});

		final ImageView wndYellow = (ImageView) findViewById(R.id.wndYellow);
		wndYellow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_hMainView.SetColor(Color.YELLOW);
				ReArrangePenButton();
				if (m_bRescale)
					wndYellow.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_yellow_sel));
				else
					wndYellow.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_yellow_sel));
				return false;
			}
		});

		final ImageView wndBlue = (ImageView) findViewById(R.id.wndBlue);
		wndBlue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_hMainView.SetColor(0xFF4169E1);
				ReArrangePenButton();
				if (m_bRescale)
					wndBlue.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_blue_sel));
				else
					wndBlue.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_blue_sel));
				return false;
			}
		});

		final ImageView wndPuple = (ImageView) findViewById(R.id.wndPuple);
		wndPuple.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_hMainView.SetColor(0xFFBA55D3);
				ReArrangePenButton();
				// This icon is replaced straight away by the branch below, so the final image
				// depends only on m_bRescale.
				wndPuple.setImageDrawable(getResources().getDrawable(
						R.drawable.pen_puple_sel));
				if (m_bRescale)
					wndPuple.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_puple_sel));
				else
					wndPuple.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_puple_sel));
				return false;
			}
		});

		final ImageView wndMagic = (ImageView) findViewById(R.id.wndMagic);
		wndMagic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, unlike the color pens.
				SetMagicPen();
				return true;
			}
		});

		final ImageView wndEraser = (ImageView) findViewById(R.id.wndEraser);
		wndEraser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_hMainView.SetEraser();
				ReArrangePenButton();
				// Overwritten by the branch below, as with the purple pen.
				wndEraser.setImageDrawable(getResources().getDrawable(
						R.drawable.pen_eraser_sel));
				if (m_bRescale)
					wndEraser.setImageDrawable(getResources().getDrawable(
							R.drawable.x_pen_eraser_sel));
				else
					wndEraser.setImageDrawable(getResources().getDrawable(
							R.drawable.pen_eraser_sel));
				return true;
			}
		});

		final ImageView wndLeft = (ImageView) findViewById(R.id.wndLeft);
		// The cast requires the arrow buttons' parent to be a RelativeLayout.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) wndLeft
				.getLayoutParams();
		// Buttons are placed as fractions of the display. On 480x800 the tops are at 600 and the
		// left margins come out as 58, 180 and 300 px for left, play and right.
		layout.topMargin = (int) (m_nHeight * 0.75);
		layout.leftMargin = (int) (m_nWidth * 0.12083333333333333333333333333333);
		wndLeft.setLayoutParams(layout);

		final ImageView wndPlay = (ImageView) findViewById(R.id.wndPlay);
		layout = (RelativeLayout.LayoutParams) wndPlay.getLayoutParams();
		layout.topMargin = (int) (m_nHeight * 0.75);
		layout.leftMargin = (int) (m_nWidth * 0.375);
		wndPlay.setLayoutParams(layout);

		final ImageView wndRight = (ImageView) findViewById(R.id.wndRight);
		layout = (RelativeLayout.LayoutParams) wndRight.getLayoutParams();
		layout.topMargin = (int) (m_nHeight * 0.75);
		layout.leftMargin = (int) (m_nWidth * 0.625);
		wndRight.setLayoutParams(layout);

		// wndBack sits a little higher than the arrow buttons.
		layout = (RelativeLayout.LayoutParams) wndBack.getLayoutParams();
		// On 480x800 this gives a top of 580 and a left of 210 px.
		layout.topMargin = (int) (m_nHeight * 0.725);
		layout.leftMargin = (int) (m_nWidth * 0.4375);
		wndBack.setLayoutParams(layout);

		wndLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// This reacts to every touch event with no action or animation check. A single
				// press can therefore step more than one image back, unlike the right arrow.
				SetMagicPen();
				m_hMainView.PrevImage();
				return false;
			}
		});
		wndPlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// GONE removes wndBtn and wndPen from layout while the animation plays. The back
				// button or ShowTools makes them visible again.
				m_hMainView.SetAnimation();
				ViewGroup wndBtn = (ViewGroup) findViewById(R.id.wndBtn);
				ViewGroup wndAniBtn = (ViewGroup) findViewById(R.id.wndAniBtn);
				ViewGroup wndPen = (ViewGroup) findViewById(R.id.wndPen);
				wndBtn.setVisibility(View.GONE);
				wndPen.setVisibility(View.GONE);
				wndAniBtn.setVisibility(View.VISIBLE);
				return true;
			}
		});
		// The listener makes wndRight clickable, and its body is empty. Because onTouch returns
		// false, the click handling still sees the events.
		wndRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		wndRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Limited to ACTION_DOWN while not animating, so one press advances exactly one
				// image.
				if (m_hMainView.m_bAnimate == false
						&& event.getAction() == MotionEvent.ACTION_DOWN) {
					SetMagicPen();
					m_hMainView.NextImage();
				}
				return false;
			}
		});
		if (m_bRescale) {
			// On wide screens the pens get fixed pixel margins: 175 before the red pen and 8
			// between the others. The casts require a LinearLayout parent.
			LinearLayout.LayoutParams layout2 = (LinearLayout.LayoutParams) wndRed
					.getLayoutParams();
			layout2.leftMargin = 175;
			wndRed.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndOrange.getLayoutParams();
			layout2.leftMargin = 8;
			wndOrange.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndYellow.getLayoutParams();
			layout2.leftMargin = 8;
			wndYellow.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndGreen.getLayoutParams();
			layout2.leftMargin = 8;
			wndGreen.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndBlue.getLayoutParams();
			layout2.leftMargin = 8;
			wndBlue.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndPuple.getLayoutParams();
			layout2.leftMargin = 8;
			wndPuple.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndMagic.getLayoutParams();
			layout2.leftMargin = 8;
			wndMagic.setLayoutParams(layout2);
			layout2 = (LinearLayout.LayoutParams) wndEraser.getLayoutParams();
			layout2.leftMargin = 8;
			wndEraser.setLayoutParams(layout2);

			// Swaps in the large unselected icons at startup. From then on ReArrangePenButton
			// keeps the scale choice.
			wndRed.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_red));
			wndOrange.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_orange));
			wndYellow.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_yellow));
			wndGreen.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_green));
			wndBlue.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_blue));
			wndPuple.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_puple));
			wndMagic.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_magic));
			wndEraser.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_eraser));
		}

		// 顯示工具列
		ViewGroup wndPen = (ViewGroup) findViewById(R.id.wndPen);
		wndPen.setVisibility(View.VISIBLE);
		// The handler must exist before the thread starts, because m_bPause is already false and
		// the first pass sends a message at once.
		m_hAniHandler = new CAniHandler();
		m_hAniThread = new CAniThread();
		m_hAniThread.start();
	}

	/**
	 * Used by the magic button and by both arrows, so changing images always switches back to the
	 * magic pen. The selected icon is set last, after ReArrangePenButton has cleared all the
	 * others.
	 */
	public void SetMagicPen() {
		m_hMainView.SetMagicColor();
		ReArrangePenButton();
		ImageView wndMagic = (ImageView) findViewById(R.id.wndMagic);
		wndMagic.setImageDrawable(getResources()
				.getDrawable(R.drawable.pen_magic_sel));
		if (m_bRescale)
			wndMagic.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_magic_sel));
		else
			wndMagic.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_magic_sel));
	}

	/**
	 * Puts all eight pens on their unselected icon for the current scale. Callers then mark the
	 * one chosen pen as selected.
	 */
	public void ReArrangePenButton() {
		ImageView wndRed = (ImageView) findViewById(R.id.wndRed);
		ImageView wndGreen = (ImageView) findViewById(R.id.wndGreen);
		ImageView wndOrange = (ImageView) findViewById(R.id.wndOrange);
		ImageView wndYellow = (ImageView) findViewById(R.id.wndYellow);
		ImageView wndBlue = (ImageView) findViewById(R.id.wndBlue);
		ImageView wndPuple = (ImageView) findViewById(R.id.wndPuple);
		ImageView wndMagic = (ImageView) findViewById(R.id.wndMagic);
		ImageView wndEraser = (ImageView) findViewById(R.id.wndEraser);
		if (m_bRescale) {
			wndRed.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_red));
			wndOrange.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_orange));
			wndYellow.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_yellow));
			wndGreen.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_green));
			wndBlue.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_blue));
			wndPuple.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_puple));
			wndMagic.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_magic));
			wndEraser.setImageDrawable(getResources().getDrawable(
					R.drawable.x_pen_eraser));
		} else {
			wndRed.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_red));
			wndGreen.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_green));
			wndOrange.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_orange));
			wndYellow.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_yellow));
			wndBlue.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_blue));
			wndPuple.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_puple));
			wndMagic.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_magic));
			wndEraser.setImageDrawable(getResources().getDrawable(
					R.drawable.pen_eraser));
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the loop flag before tearing down the view. The thread exits after its current
		// sleep.
		m_hAniThread.onTerminate();
		m_hMainView.Destroy();
		// Destroy the AdView.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		// Lets the animation thread post frames again.
		m_bPause = false;
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
		// Called after super.onPause, then ticks stop because m_bPause is set.
		ResetPage();
		m_bPause = true;
	}

	public void ResetPage() {
	}

	public void ShowTools() {
		ViewGroup wndBtn = (ViewGroup) findViewById(R.id.wndBtn);
		ViewGroup wndAniBtn = (ViewGroup) findViewById(R.id.wndAniBtn);
		ViewGroup wndPen = (ViewGroup) findViewById(R.id.wndPen);
		ViewGroup wndAD = (ViewGroup) findViewById(R.id.wndAD);
		wndBtn.setVisibility(View.VISIBLE);
		wndPen.setVisibility(View.VISIBLE);
		wndAD.setVisibility(View.VISIBLE);
		wndAniBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Countdown in ticks: onBackPressed writes it on the UI thread and CAniThread decrements it.
	 */
	private int m_nExitDelay = 0;

	@Override
	public void onBackPressed() {
		// A back press during animation only restores the toolbars and stops the animation. It
		// does not count toward exiting.
		if (m_hMainView.m_bAnimate == true) {
			ShowTools();
			m_hMainView.StopAnimation();
			return;
		}
		// The first press shows the toast and arms 600. A second press about 1 s later finds
		// roughly 600 - 6*33 = 402, so it cancels the toast and exits. After about 3 s the count
		// is 0 again and the next press only shows the toast.
		if (m_nExitDelay == 0) {
			m_hToast = Toast.makeText(this, R.string.back_name,
					Toast.LENGTH_SHORT);
			m_hToast.show();
			m_nExitDelay = 600;
			return;
		} else {
			if (m_hToast != null)
				m_hToast.cancel();
			super.onBackPressed();
		}
	}
}
