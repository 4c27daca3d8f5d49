/*
 * Checks under Robolectric what the music notification shows and does, starting MusicService
 * through MusicServiceStart and reading the notification posted with id 103. The section ids pick
 * entries of the shipped settings.json, as settingsReadTheShippedFile pins down: 2 is LIVE with
 * liveNoBufferWhenStopped, 3 lacks that flag and 4 disables the notification. Buttons are pressed
 * by label, the way a user would reach them.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceStart.item;
import static com.obvizo.v2.core.common.music.MusicServiceStart.press;
import static com.obvizo.v2.core.common.music.MusicServiceStart.shown;
import static com.obvizo.v2.core.common.music.MusicServiceStart.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.obvizo.acutabove.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

	/**
	 * Titles of the notification's actions in order, joined by single spaces, e.g. "Pause Next";
	 * shown() must not be null.
	 */
	private static String labels() {
		StringBuilder labels = new StringBuilder();
		for (Notification.Action action : shown().actions) {
			labels.append(action.title).append(' ');
		}
		return labels.toString().trim();
	}

	/**
	 * The middle pixel is enough to tell fetched art from the placeholder.
	 */
	private static int largeIconColor() {
		Bitmap art = shown().getLargeIcon().getBitmap();
		return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
	}

	/**
	 * Builds a new controller from the service's token and reads the session's current state
	 * through it.
	 */
	private static int sessionState(ServiceController<MusicService> service) {
		return new MediaControllerCompat(service.get(), service.get().getSessionToken()).getPlaybackState().getState();
	}

	private static boolean receiverRegistered() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.broadcastReceiver instanceof MusicNotificationManager);
	}

	@Test
	public void playingShowsTheNotificationInTheForeground() {
		ServiceController<MusicService> service = start(item("a1", "12", "34", null), item("a2", "12", "35", null));

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(103, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals(NotificationManager.IMPORTANCE_LOW, service.get().getSystemService(NotificationManager.class)
				.getNotificationChannel(notification.getChannelId()).getImportance());
		assertEquals("Title a1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Artist a1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// At index 0 of two items setState offers next but not previous, so Previous is missing,
		// and compact action 0 is Pause.
		assertEquals("Pause Next", labels());
		assertArrayEquals(new int[] { 0 }, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
		assertEquals(Color.DKGRAY, notification.color);
		assertEquals(Color.rgb(230, 120, 20), largeIconColor());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
		// The link is the scheme followed by the section id and the item's __UNFORMATTED_ID__,
		// here 12 and 34.
		assertEquals("acutabove://#!section=12&item=34", open.getDataString());
	}

	@Test
	public void buttonsChangeTheTrackAndTheNotificationFollows() throws Exception {
		start(item("a1", "1", "34", null), item("a2", "1", "35", null));

		press("Next");
		assertEquals("Title a2", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// After Next the item is the last of two, so Previous appears and Next goes, and Pause,
		// now at index 1, stays compact.
		assertEquals("Previous Pause", labels());
		assertArrayEquals(new int[] { 1 }, shown().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
		assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

		// Robolectric's clock moves by the sleep, so Pause adds 30000 ms of play to the position.
		SystemClock.sleep(30000);
		press("Pause");
		assertEquals("Previous Play", labels());
		assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

		press("Play");
		assertEquals("Previous Pause", labels());
		assertEquals("Title a2", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// when is expected about 30000 ms before now, within 1000: the resumed item keeps its
		// position instead of restarting from 0.
		assertEquals(30000, System.currentTimeMillis() - shown().when, 1000);

		press("Previous");
		assertEquals("Title a1", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void liveSectionsStopByTheirSetting() throws Exception {
		ServiceController<MusicService> service = start(item("a1", "2", "34", null));
		assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
		assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
		press("Pause");
		// Section 2 has liveNoBufferWhenStopped, and pausing it leaves STATE_NONE, which in
		// MusicService only the ACTION_RESET custom action publishes.
		assertEquals(PlaybackStateCompat.STATE_NONE, sessionState(service));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		service.destroy();

		service = start(item("a1", "3", "34", null));
		press("Pause");
		// Section 3 lacks that flag, so the same press ends in STATE_STOPPED, which only onStop
		// sets.
		assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState(service));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void disabledSectionShowsNothing() {
		start(item("a1", "4", "34", null));
		// Section 4 has disableNotificationPlayer set: nothing is posted and no receiver is
		// registered.
		assertNull(shown());
		assertFalse(receiverRegistered());
	}

	@Test
	public void endingTheServiceRemovesTheNotification() {
		ServiceController<MusicService> service = start(item("a1", "1", "34", null));
		assertTrue(receiverRegistered());
		service.destroy();
		assertNull(shown());
		assertFalse(receiverRegistered());
	}

	@Test
	public void largeIconIsTheFetchedArtElseThePlaceholder() throws Exception {
		start(item("a1", "1", "34", new File("src/main/res/drawable/ic_stop_white_24dp.png").toURI().toString()));
		// The fetch runs on its own thread; the loop waits up to 200 x 10 ms for its callback to
		// reach the main looper, and idle() then runs it.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.rgb(220, 40, 40), largeIconColor());

		start(item("a1", "1", "34", "file:/missing.png"));
		// A missing file makes the fetch fail and never call back, so the placeholder stays.
		assertEquals(Color.rgb(40, 110, 230), largeIconColor());
	}

	@Test
	public void deepLinkNeedsTheItem() {
		start(item("a1", "1", null, null));
		// With no item id the content intent carries an empty data string, not a partial link.
		assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void settingsReadTheShippedFile() {
		assertEquals(ModuleType.LIVE, Settings.getGbsettingsSectionsType("2"));
		assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("2"));
		assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("3"));
		assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("4"));
		assertNull(Settings.getGbsettingsSectionsType("99"));
		assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
	}

}
