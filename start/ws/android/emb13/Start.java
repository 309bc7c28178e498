// The start: runs the app in its host. Robolectric launches the manifest's launcher activity
// against the web service's stand-in on 127.0.0.1, lets the splash route, prints the screen it
// opened and saves a screenshot of it under target/.
package ws.android.emb13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ws.android.stub.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		WebServiceStub server = new WebServiceStub().start();
		System.out.println("web service stand-in at " + server.base());
		Application app = RuntimeEnvironment.getApplication();
		// The host device's id, which Welcome reads as the app's device id.
		Settings.System.putString(app.getContentResolver(), "android_id", "robolectric-device");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = launch(intent);
		System.out.println("launched: " + screen.getClass().getSimpleName());
		for (int waited = 0; waited < 10000; waited += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				screen = launch(next);
				break;
			}
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		String name = screen.getClass().getSimpleName();
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/start-" + name + ".png";
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("opened: " + name + " (screenshot " + file + ")");
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
