/*
 * Builds the main activity under Robolectric on a 540 by 800 dp screen, saves its drawn window as
 * a PNG, and keeps the main looper running for the hold time.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import box.RokuBox;

import com.welnofen.rokujuice.MainRoku;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainRoku on the phone stand-in (Phone) under Robolectric, with the TV box
 * stand-in on the network (unless one already runs), and writes a PNG of the opening screen to
 * -Dscreenshot (target/start.png). With -Dhold=N it keeps the app running N seconds more, so that
 * its web service on 127.0.0.1:8080 can be tried.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h800dp")
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		RokuBox box = null;
		try {
			box = RokuBox.start(Phone.BOX_PORT, Phone.BOX_DISCOVERY_ADDRESS, new File("stubs/box/channels.txt"));
		} catch (BindException e) {
			System.out.println("A box already answers on 127.0.0.1:" + Phone.BOX_PORT);
		}
		MainRoku activity = Robolectric.buildActivity(MainRoku.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Opening screen written to " + png.getAbsolutePath());
		System.out.println("Storage folder (served on 127.0.0.1:8080 by its full path): " + Environment.getExternalStorageDirectory());
		for (long end = System.currentTimeMillis() + 1000 * Long.getLong("hold", 0); System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Phone.tearDown();
		if (box != null) box.stop();
	}
}
