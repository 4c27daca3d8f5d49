/*
 * Builds and keeps up to date the media notification of MusicService. It drives the service's
 * foreground state from a MediaControllerCompat bound to the service's session token. The
 * constructor binds the controller and prepares one broadcast PendingIntent per button.
 * startNotification reads the current metadata and playback state, posts the notification and
 * registers both the controller callback and this receiver. After that, state and metadata changes
 * rebuild the notification through mCb, and button taps come back through onReceive as
 * transport-control calls. createNotification also refreshes the shared fields mSectionId,
 * mPlaylistId and mIsLiveStream, which onReceive and the action builders then read.
 * stopNotification undoes the registrations.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.acutabove.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

public class MusicNotificationManager extends BroadcastReceiver {

	/**
	 * Used for every notify, cancel and startForeground call, so each new build replaces the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 103;

	private NotificationManagerCompat mNotificationManager;
	private MusicService mMusicService;

	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;
	private PlaybackStateCompat mPlaybackState;
	private MediaMetadataCompat mMetadata;
	private MediaSessionCompat.Token mSessionToken;

	private final PendingIntent mPauseIntent;
	private final PendingIntent mPlayIntent;
	private final PendingIntent mPreviousIntent;
	private final PendingIntent mNextIntent;
	private final PendingIntent mStopIntent;
	private final int mNotificationColor;

	/**
	 * Set once startNotification posts a notification, or directly by setStarted.
	 * updateSessionToken reads it to decide whether to register the callback, and stopNotification
	 * reads it to decide whether to tear down. setNotificationPlaybackState drops foreground while
	 * it is false.
	 */
	private boolean mNotificationDisplayed;
	/**
	 * Recomputed on each createNotification from the section's module type. When true, the play
	 * button stops instead of pausing and no chronometer is shown.
	 */
	private boolean mIsLiveStream;

	/**
	 * Both ids are copied from metadata extras in createNotification. onReceive uses the section
	 * id to choose how to stop.
	 */
	private String mSectionId;
	private String mPlaylistId;

	/**
	 * Callback triggered when a state of the player needs to be updating by
	 * changing the notification controls and content
	 */
	private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			// Stored before createNotification runs, because that method reads the field rather
			// than the argument.
			mPlaybackState = state;
			if (state.getState() == PlaybackStateCompat.STATE_STOPPED
					|| state.getState() == PlaybackStateCompat.STATE_NONE) {
				// Stopped or idle playback hands off to the service with false instead of
				// reposting the notification.
				mMusicService.stopForegroundForMusicService(false);
			} else {
				Notification notification = createNotification();
				// createNotification returns null until both metadata and playback state are
				// known, so nothing is posted before then.
				if (notification != null) {
					mNotificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			mMetadata = metadata;
			Notification notification = createNotification();
			if (notification != null) {
				mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			try {
				// Rebinds to a new controller if the service now reports a different token.
				// RemoteException is swallowed so the callback itself never throws.
				updateSessionToken();
			} catch (RemoteException ignored) {
			}
		}
	};

	public MusicNotificationManager(MusicService service) throws RemoteException {
		mMusicService = service;

		// Must run before any use of mController or mTransportControls; if the service has no
		// token yet, both stay null. mNotificationDisplayed is still false here, so the callback
		// is not registered yet.
		updateSessionToken();

		mNotificationColor = Color.DKGRAY;

		mNotificationManager = NotificationManagerCompat.from(service);

		String pkg = mMusicService.getPackageName();
		// All five intents share request code 100 but differ in action, so they stay distinct
		// PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier intent with the same action,
		// and setPackage keeps delivery inside this app's package.
		mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.acutabove.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.acutabove.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.acutabove.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.acutabove.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.acutabove.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

		// Cancel all notifications.
		mNotificationManager.cancelAll();

	}

	/**
	 * Shows the music notification
	 */
	public void startNotification(String sectionId, String playlistId) {
		// A per-section setting can suppress the player entirely; in that case nothing is posted,
		// registered or put in the foreground.
		if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
			return;
		}

		// Pulled from the controller directly, because the callback may not be registered yet to
		// supply them.
		mMetadata = mController.getMetadata();
		mPlaybackState = mController.getPlaybackState();

		Notification notification = createNotification();

		// Receivers and the callback are registered on first display or when the playlist id
		// differs, and only if a notification could be built.
		if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
			if (notification != null) {
				mController.registerCallback(mCb);
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.obvizo.acutabove.next");
				// Listens for stop on live sections and pause otherwise, matching the intent
				// addPlayPauseAction attaches; mIsLiveStream was just set by createNotification.
				filter.addAction(mIsLiveStream ? "com.obvizo.acutabove.stop" : "com.obvizo.acutabove.pause");
				filter.addAction("com.obvizo.acutabove.play");
				filter.addAction("com.obvizo.acutabove.prev");
				mMusicService.registerReceiver(this, filter);
			}
		}

		if (notification != null) {
			mNotificationDisplayed = true;
			mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String channelId, String channelName) {
		// Low importance means no sound. Recreating a channel with an existing id does not
		// duplicate it, so this can run on every build.
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) GBApplication.getAppContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return channelId;
	}

	/**
	 * Removes the music notification
	 */
	public void stopNotification() {
		// The guard makes repeated calls no-ops.
		if (mNotificationDisplayed) {
			mNotificationDisplayed = false;
			mController.unregisterCallback(mCb);
			mMusicService.stopForegroundForMusicService(true);
			try {
				// The cancel runs before unregisterReceiver, so the notification is removed even
				// when the unregister throws.
				mNotificationManager.cancel(NOTIFICATION_ID);
				mMusicService.unregisterReceiver(this);
			} catch (IllegalArgumentException ex) {
				// ignore if the receiver is not registered.
			}
		}
	}

	/**
	 * Only sets the flag; it registers nothing. It affects what updateSessionToken and
	 * stopNotification do next.
	 */
	public void setStarted(boolean b) {
		mNotificationDisplayed = b;
	}

	/**
	 * Performs an action when a click is performed on one of the controls of
	 * the notification player
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
		case "com.obvizo.acutabove.pause":
			mTransportControls.pause();
			break;
		case "com.obvizo.acutabove.play":
			// Replays the last known media id. mMetadata is non-null once a notification has been
			// built.
			mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
			break;
		case "com.obvizo.acutabove.stop":
			// For stop, a per-section setting picks the custom ACTION_RESET action over a plain
			// stop.
			if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
				mTransportControls.sendCustomAction("ACTION_RESET", null);
			} else {
				mTransportControls.stop();
			}
			break;
		case "com.obvizo.acutabove.next":
			mTransportControls.skipToNext();
			break;
		case "com.obvizo.acutabove.prev":
			mTransportControls.skipToPrevious();
			break;
		}

	}

	/**
	 * Updated the music session token
	 * 
	 * @throws RemoteException
	 */
	private void updateSessionToken() throws RemoteException {
		MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
		// The controller is rebuilt only when the token changes: from null to a token, or from one
		// token to a different one or to null. An equal token leaves everything as is.
		if (mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals(freshToken)) {
			if (mController != null) {
				// The old controller loses the callback first, so it no longer fires after the
				// swap.
				mController.unregisterCallback(mCb);
			}
			mSessionToken = freshToken;
			if (mSessionToken != null) {
				mController = new MediaControllerCompat(mMusicService, mSessionToken);
				mTransportControls = mController.getTransportControls();
				// Re-registers only while displayed, so a session replaced during playback keeps
				// updating the notification.
				if (mNotificationDisplayed) {
					mController.registerCallback(mCb);
				}
			}
		}
	}

	/**
	 * Creates the content intent to be used by the notification
	 */
	private PendingIntent createContentIntent(MediaDescriptionCompat description) {
		Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
		// SINGLE_TOP reuses the splash activity if it is already on top rather than stacking a new
		// one.
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		openUI.setData(Uri.parse(createInternalLink(description)));

		// Request code 100 with FLAG_CANCEL_CURRENT replaces the previous content intent, so a tap
		// carries the link of the latest build.
		return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Builds the deep link to the current item, or an empty string when the
	 * ids are missing
	 */
	private String createInternalLink(MediaDescriptionCompat description) {
		// Both ids come from metadata extras.
		String sectionId = mMetadata.getString("__SECTION_ID__");
		String idItem = mMetadata.getString("__UNFORMATTED_ID__");
		// Both ids are required. For example, section "12" and item "34" give the custom scheme
		// followed by "#!section=12&item=34".
		if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(idItem)) {
			return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, idItem);
		}
		return "";
	}

	/**
	 * Build a notification using the current metadata and playback state.
	 * Optional elements that are not available are left out.
	 */
	private Notification createNotification() {
		if (mMetadata == null || mPlaybackState == null) {
			// Callers skip posting on null.
			return null;
		}
		mSectionId = mMetadata.getString("__SECTION_ID__");
		mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
		// String.valueOf turns a missing section id into the text "null" before the settings
		// lookup.
		mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == ModuleType.LIVE;

		String notificationChannelId = "media_channel";
		// Notification channels exist only from API 26; below that, the compat builder ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationChannelId = createNotificationChannel(notificationChannelId, "gb_media_channel");
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService,
				notificationChannelId);

		MediaDescriptionCompat description = mMetadata.getDescription();
		Bitmap art;
		// No URL gives the app icon; a URL is looked up in the art cache, with the placeholder
		// used on a miss.
		String fetchArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
		if (fetchArtUrl == null || fetchArtUrl.isEmpty()) {
			art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
		} else {
			// fall back to a placeholder art when no cached art is available
			art = AlbumArtCache.getInstance().getBigImage(fetchArtUrl);
			if (art == null) {
				art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
			}
		}

		// Index of the play/pause action, shown in the compact view
		int playPauseActionIndex = 0;

		// If skip to previous action is enabled
		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
			// Adding previous shifts play/pause to index 1. For example, a state allowing previous
			// and next gives [previous, play/pause, next], and the compact view shows index 1.
			notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
					mMusicService.getString(R.string.label_previous), mPreviousIntent);
			playPauseActionIndex = 1;
		}

		// Play/pause is always added, so the compact-view index always points at an existing
		// action.
		addPlayPauseAction(notificationBuilder);

		// If skip to next action is enabled
		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
			notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next),
					mNextIntent);
		}

		notificationBuilder.setColorized(true);

		MediaStyle mediaStyle = new MediaStyle();
		mediaStyle.setShowActionsInCompactView(playPauseActionIndex);

		// Add a cancel button
		mediaStyle.setMediaSession(mSessionToken);
		mediaStyle.setShowCancelButton(true);
		// The cancel button sends a media-button broadcast whose key event is a down press of
		// KEYCODE_UNKNOWN.
		mediaStyle.setCancelButtonIntent(createActionIntent());
		notificationBuilder.setStyle(mediaStyle);

		notificationBuilder.setColor(mNotificationColor);
		notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationBuilder.setContentIntent(createContentIntent(description));
		notificationBuilder.setContentTitle(description.getTitle());
		notificationBuilder.setContentText(description.getSubtitle());
		notificationBuilder.setLargeIcon(art);
		if (!mIsLiveStream) {
			// This may be overridden by setNotificationPlaybackState, which runs afterwards.
			notificationBuilder.setUsesChronometer(true);
		}
		// Runs last so its when, chronometer and ongoing settings win. On the first
		// startNotification call the display flag is still false, so it leaves foreground just
		// before startForeground is called.
		setNotificationPlaybackState(notificationBuilder);
		return notificationBuilder.build();
	}

	/**
	 * Creates the action intent for the notification
	 */
	private PendingIntent createActionIntent() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(mMusicService.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
		// Request code 0 and no flags, so a matching existing PendingIntent is reused as is.
		return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
	}

	/**
	 * Adds the play/pause action to the notification
	 */
	private void addPlayPauseAction(NotificationCompat.Builder notificationBuilder) {
		String label;
		int icon;
		PendingIntent intent;
		// Only STATE_PLAYING shows the pause or stop button; paused, buffering and other states
		// show play.
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			label = mMusicService.getString(R.string.label_pause);
			icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
			intent = mIsLiveStream ? mStopIntent : mPauseIntent;
		} else {
			label = mMusicService.getString(R.string.label_play);
			icon = R.drawable.ic_play_arrow_white_24dp;
			intent = mPlayIntent;
		}
		notificationBuilder.addAction(new NotificationCompat.Action(icon, label, intent));
	}

	private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
		// With no state, or while not displayed, no timing is set and the service is told to leave
		// foreground, but the caller still receives the built notification.
		if (mPlaybackState == null || !mNotificationDisplayed) {
			mMusicService.stopForegroundForMusicService(false);
			return;
		}
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
			// Back-dating "when" by the position makes the chronometer show elapsed time. For
			// example, a position of 30000 ms gives now minus 30 s, shown as 0:30. A negative
			// position falls through to the reset branch.
			builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
			builder.setShowWhen(true);
			if (!mIsLiveStream) {
				builder.setUsesChronometer(true);
			}
		} else {
			builder.setWhen(0);
			builder.setShowWhen(false);
			builder.setUsesChronometer(false);
		}

		// Make sure that the notification can be dismissed by the user when
		// we are not playing:
		builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
	}

}
