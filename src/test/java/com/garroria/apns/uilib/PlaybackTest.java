/*
 * Drives the playback menu against the DeviceFeatures recording list. openDateList adds recordings
 * while connected, accepts the search dialog and waits for the date list; the tests then go from
 * dates to times to a file that plays or one that is missing. Every change and read of the
 * device's state locks device.features, and the private playCmd and playSpeed fields are read by
 * reflection.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.DeviceFeatures;
import standin.DeviceFeatures.Recording;

public class PlaybackTest extends ConnectedTestBase {
	/**
	 * The storage value Recording takes for the SD card.
	 */
	private static final int SD = 2;

	/** Connects with 11 more dates and 12 more times on 2015/06/01 for channel 1 on the SD card. */
	private void openDateList() throws Exception {
		connect(R.id.menu_playback);
		synchronized (device.features) {
			// Adds 2015/07/01 to 07/11 at 09:00; with the device's own dates the list holds 14,
			// and 2015 07 11 sorts last, at position 13.
			for (int d = 1; d <= 11; d++)
				device.features.recordings.add(new Recording(SD, 0, 2015, 7, d, 9, 0, 0));
			// Adds twelve times, 10:00 to 10:11, on 2015/06/01, so that date's time list grows to
			// 15.
			for (int m = 0; m < 12; m++)
				device.features.recordings.add(new Recording(SD, 0, 2015, 6, 1, 10, m, 0));
		}
		// clickOk accepts the search dialog as it opens.
		clickOk(clickMenu(R.id.menu_playback));
		waitForItems(R.id.dateListView, 14);
	}

	/**
	 * The adapter count must equal count exactly, so one extra or one missing recording makes the
	 * wait time out.
	 */
	private ListView waitForItems(final int listId, final int count) throws Exception {
		waitFor("list " + count, 15000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(listId);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		return (ListView) activity.findViewById(listId);
	}

	/** The stand-in's playback state: playCmd (1 forward, 3 paused) or playSpeed (2: four times). */
	private int played(String field) throws Exception {
		// The fields are private to DeviceFeatures; each read holds the features lock, as every
		// other access here does.
		Field f = DeviceFeatures.class.getDeclaredField(field);
		f.setAccessible(true);
		synchronized (device.features) {
			return f.getInt(device.features);
		}
	}

	private void waitForPlayed(final String field, final int value) throws Exception {
		waitFor(field + " " + value, 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return played(field) == value;
			}
		});
	}

	@Test
	public void recordingIsFoundByDateAndTimeAndPlayed() throws Exception {
		openDateList();
		ListView dates = (ListView) activity.findViewById(R.id.dateListView);
		assertEquals("2015 05 31", dates.getItemAtPosition(0));
		assertEquals("2015 07 11", dates.getItemAtPosition(13));
		// Position 1 is the date that got the twelve extra times, hence 15 entries.
		clickItem(dates, 1);
		ListView times = waitForItems(R.id.timeListView, 15);
		assertEquals("10:11:00", times.getItemAtPosition(12));
		// Plays the first time on that date.
		clickItem(times, 0);

		waitFor("playback picture", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return picture(activity.findViewById(R.id.playbackFrame)) != null;
			}
		});
		int red = picture(activity.findViewById(R.id.playbackFrame)).getPixel(10, 10);
		assertTrue(Integer.toHexString(red), Color.red(red) > Color.blue(red) + 40 && Color.red(red) > Color.green(red) + 40);
		// a playback camera keeps no photo and no record icon: both calls do nothing
		Field field = MainActivity.class.getDeclaredField("playbackCamera");
		// playbackCamera is private in MainActivity, so it is reached by reflection.
		field.setAccessible(true);
		Camera camera = (Camera) field.get(activity);
		assertNull(camera.takePhoto());
		camera.setShowCameras(1);

		// The first press pauses (playCmd 3); the second resumes, and fast forward sets playSpeed
		// 2 while playCmd goes back to 1.
		activity.findViewById(R.id.playbackPlayPauseButton).performClick();
		waitForPlayed("playCmd", 3);
		activity.findViewById(R.id.playbackPlayPauseButton).performClick();
		activity.findViewById(R.id.playbackFastForwardButton).performClick();
		waitForPlayed("playSpeed", 2);
		assertEquals(1, played("playCmd"));

		// When the recording ends the app leaves playback and shows the quad live view again.
		waitFor("live view after the end", 15000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.quadFrame) != null;
			}
		});
		assertNull(activity.findViewById(R.id.playbackFrame));
	}

	@Test
	public void missingFileSaysNoFile() throws Exception {
		openDateList();
		clickItem((ListView) activity.findViewById(R.id.dateListView), 1);
		ListView times = waitForItems(R.id.timeListView, 15);
		// Removes the hour-8 recording of channel 0 on June 1 after the time list is shown, so its
		// first entry names a file the device no longer has.
		synchronized (device.features) {
			for (Iterator<Recording> it = device.features.recordings.iterator(); it.hasNext();) {
				Recording r = it.next();
				if (r.channel == 0 && r.month == 6 && r.day == 1 && r.hour == 8)
					it.remove();
			}
		}
		clickItem(times, 0);
		waitForToast(R.string.playback_no_file, 10000);
		// The time list stays open after the no-file toast.
		assertNotNull(activity.findViewById(R.id.timeListView));
	}
}
