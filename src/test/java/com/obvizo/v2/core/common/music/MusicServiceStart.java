/*
 * Shared helpers start MusicService under Robolectric, read the notification it posts with id 103
 * and press its buttons. The start run walks a three-item playlist through Next, Pause, Play and
 * Previous and prints each step. Each helper that acts idles the main looper afterwards, so posted
 * work has run before anything is read.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts MusicService under Robolectric, its host here, with a short playlist, presses the
 * buttons of its notification and prints what the notification shows. Not a test: run it with
 * mvn test -Dtest=MusicServiceStart. The tests start the service through it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceStart {

	/**
	 * Makes a playlist item of playlist "p1"; a null thumbnail is left out
	 */
	static MediaMetadataCompat item(String mediaId, String sectionId, String itemId, String thumbnail) {
		// Title and subtitle are "Title " and "Artist " plus the media id, as the tests expect;
		// __UNFORMATTED_ID__ carries the item id used in the deep link.
		return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title " + mediaId)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Artist " + mediaId)
				.putString("__SECTION_ID__", sectionId).putString("__PLAYLIST_ID__", "p1")
				.putString("__UNFORMATTED_ID__", itemId).putString("__LARGE_THUMBNAIL__", thumbnail).build();
	}

	/**
	 * Starts the service with the playlist
	 */
	static ServiceController<MusicService> start(MediaMetadataCompat... items) {
		Intent intent = new Intent().putParcelableArrayListExtra(MusicService.EXTRA_PLAYLIST,
				new ArrayList<>(Arrays.asList(items)));
		// create runs before startCommand, with flags 0 and start id 1, so the session and
		// notification manager exist when the playlist arrives.
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, intent).create()
				.startCommand(0, 1);
		// Runs the work posted to the main looper during start before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/**
	 * Gives the posted notification, or null
	 */
	static Notification shown() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(103);
	}

	/**
	 * Presses the notification's button with the label
	 */
	static void press(String label) throws Exception {
		for (Notification.Action action : shown().actions) {
			// title is a CharSequence, hence contentEquals; every action with the label is sent,
			// and shown() must not be null.
			if (label.contentEquals(action.title)) {
				action.actionIntent.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(String step) {
		Notification notification = shown();
		StringBuilder line = new StringBuilder(step + ": ");
		if (notification == null) {
			System.out.println(line.append("no notification"));
			return;
		}
		line.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
				.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" [");
		for (Notification.Action action : notification.actions) {
			line.append(' ').append(action.title);
		}
		// Each line reads "step: title / text [ action titles ] deep link".
		System.out.println(line.append(" ] ").append(shadowOf(notification.contentIntent).getSavedIntent().getData()));
	}

	@Test
	public void start() throws Exception {
		ServiceController<MusicService> service = start(item("a1", "1", "34", null), item("a2", "1", "35", null),
				item("a3", "1", "36", null));
		print("Started");
		for (String button : new String[] { "Next", "Pause", "Play", "Previous" }) {
			press(button);
			print(button);
		}
		service.destroy();
		// After destroy the notification is gone, so this prints "Destroyed: no notification".
		print("Destroyed");
	}

}
