/*
 * Starts the app from its launch intent on a 480x800 dp screen with native graphics, so drawing
 * produces real pixels. It lets the app run for about a second, draws the window into a bitmap and
 * saves it as a PNG at target/screen.png. It then prints the file's absolute path and tears the
 * activity down.
 */
package ralsavo.baby.paintcar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as the launcher does, lets it run a second, and writes its screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launch {
	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		android.content.Context context = RuntimeEnvironment.getApplication();
		ActivityController<BabyPaintCarActivity> app = Robolectric.buildActivity(BabyPaintCarActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
		// 33 rounds of 30 ms is about one second; the sleeps give the ticker thread real time to
		// post, and each idle runs what it posted.
		for (int i = 0; i < 33; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = app.get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// A path relative to the working directory; if target does not exist, FileOutputStream
		// throws FileNotFoundException.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
		app.pause().stop().destroy();
	}
}
