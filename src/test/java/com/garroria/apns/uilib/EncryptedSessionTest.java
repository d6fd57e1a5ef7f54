package com.garroria.apns.uilib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J6: a device that asks for an encrypted session, logged in with the saved row's password. */
public class EncryptedSessionTest extends AppTestBase {

	static Bitmap picture(MainActivity activity, int index) {
		View frame = activity.findViewById(LiveViewTest.FRAME_IDS[index]);
		View image = frame == null ? null : frame.findViewById(R.id.imageView);
		Drawable drawable = image == null ? null : ((ImageView) image).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** Waits for the stand-in's pictures: channel 1 red, channel 2 green. */
	static void waitForColouredPictures(final MainActivity activity) throws Exception {
		waitFor("pictures", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.quadFrame) != null && picture(activity, 0) != null && picture(activity, 1) != null;
			}
		});
		int red = picture(activity, 0).getPixel(10, 10), green = picture(activity, 1).getPixel(10, 10);
		assertTrue(Integer.toHexString(red), Color.red(red) > Color.blue(red) + 40 && Color.red(red) > Color.green(red) + 40);
		assertTrue(Integer.toHexString(green), Color.green(green) > Color.red(green) + 20 && Color.green(green) > Color.blue(green) + 20);
	}

	private void connectWithPassword(String password) throws Exception {
		start();
		startDevice("DEMO0001");
		device.setEncryption("secret");
		addDevice("Demo", "DEMO0001", password);
		clickDevice(0);
	}

	@Test
	public void rightPasswordShowsDecryptedPictures() throws Exception {
		connectWithPassword("secret");
		waitForColouredPictures(activity);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		connectWithPassword("wrong");
		waitForToast(R.string.msg_invalid_username_password, 15000);
		assertNotNull(deviceList());
	}
}
