/*
 * Keeps playback purely as media session state: onStartCommand takes the playlist from the intent,
 * plays item 0 and starts the notification for that item's section and playlist. Transport
 * controls reach mSessionCallback, which moves through the list with play or changes state with
 * setState, and both publish to the session for its controllers to read. mState, mPosition and
 * mPlayingSince keep the position without a player, adding the time spent playing whenever the
 * state changes. onCreate builds the session and notification manager that everything else uses,
 * and onDestroy stops the notification before releasing the session.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.List;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

/**
 * Plays a playlist through its media session and shows the music notification.
 * No audio decoder is part of this program: playing is the session's state.
 */
public class MusicService extends Service {

	/**
	 * The playlist to play, an ArrayList of MediaMetadataCompat
	 */
	public static final String EXTRA_PLAYLIST = "com.obvizo.acutabove.playlist";

	private MediaSessionCompat mSession;
	private MusicNotificationManager mMusicNotificationManager;

	private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
	private int mIndex;
	private int mState = PlaybackStateCompat.STATE_NONE;
	/**
	 * Position in ms as of mPlayingSince; while playing, the actual position is this plus the time
	 * elapsed since then.
	 */
	private long mPosition;
	private long mPlayingSince;

	/**
	 * Answers the transport controls by changing the session's metadata and
	 * playback state
	 */
	private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {
		@Override
		public void onPause() {
			setState(PlaybackStateCompat.STATE_PAUSED);
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			for (int i = 0; i < mPlaylist.size(); i++) {
				if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
					// The current item resumes from its kept position, while any other item starts
					// from 0 through play; an id not in the playlist does nothing.
					if (i == mIndex) {
						setState(PlaybackStateCompat.STATE_PLAYING);
					} else {
						play(i);
					}
					return;
				}
			}
		}

		@Override
		public void onStop() {
			setState(PlaybackStateCompat.STATE_STOPPED);
		}

		@Override
		public void onCustomAction(String action, Bundle extras) {
			// Only ACTION_RESET is handled, and it publishes STATE_NONE instead of STATE_STOPPED;
			// other actions are ignored.
			if ("ACTION_RESET".equals(action)) {
				setState(PlaybackStateCompat.STATE_NONE);
			}
		}

		@Override
		public void onSkipToNext() {
			if (mIndex < mPlaylist.size() - 1) {
				play(mIndex + 1);
			}
		}

		@Override
		public void onSkipToPrevious() {
			if (mIndex > 0) {
				play(mIndex - 1);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mSession = new MediaSessionCompat(this, "MusicService");
		mSession.setCallback(mSessionCallback);
		mSession.setActive(true);
		try {
			mMusicNotificationManager = new MusicNotificationManager(this);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Plays the first item of the playlist that the intent carries and shows
	 * its notification
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ArrayList<MediaMetadataCompat> playlist = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
		// A missing or empty playlist changes nothing, and no notification is started.
		if (playlist != null && !playlist.isEmpty()) {
			mPlaylist = playlist;
			play(0);
			MediaMetadataCompat item = mPlaylist.get(0);
			mMusicNotificationManager.startNotification(item.getString("__SECTION_ID__"),
					item.getString("__PLAYLIST_ID__"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mMusicNotificationManager.stopNotification();
		mSession.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public MediaSessionCompat.Token getSessionToken() {
		return mSession.getSessionToken();
	}

	public void startForegroundForMusicService(int id, Notification notification) {
		startForeground(id, notification);
	}

	public void stopForegroundForMusicService(boolean removeNotification) {
		stopForeground(removeNotification);
	}

	/**
	 * Plays the item at the index from its start. Art that the cache lacks is
	 * fetched, and the item's metadata set again when it arrives.
	 */
	private void play(int index) {
		final MediaMetadataCompat item = mPlaylist.get(index);
		mIndex = index;
		// mState is cleared first so that setState doesn't add the old item's playing time to the
		// new position of 0; after 30000 ms on item 0, item 1 starts at 0, not 30000.
		mState = PlaybackStateCompat.STATE_NONE;
		mPosition = 0;
		mSession.setMetadata(item);
		setState(PlaybackStateCompat.STATE_PLAYING);

		String artUrl = item.getString("__LARGE_THUMBNAIL__");
		// The null check must come first because getBigImage's ConcurrentHashMap rejects null
		// keys; an image already in the cache needs no fetch.
		if (artUrl != null && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
			AlbumArtCache.getInstance().fetch(artUrl, () -> {
				// The fetch calls back later on the main thread, so the metadata is set again only
				// if the session is still active and this same item object is still current rather
				// than one skipped to since.
				if (mSession.isActive() && mPlaylist.get(mIndex) == item) {
					mSession.setMetadata(item);
				}
			});
		}
	}

	/**
	 * Sets the playback state, counting the elapsed play time of the item into
	 * its position. Previous and next are allowed only where there is an item.
	 */
	private void setState(int state) {
		long now = SystemClock.elapsedRealtime();
		if (mState == PlaybackStateCompat.STATE_PLAYING) {
			// Only time spent in STATE_PLAYING counts: playing from 1000 and pausing at 31000 adds
			// 30000 ms, while leaving STATE_PAUSED adds nothing.
			mPosition += now - mPlayingSince;
		}
		mPlayingSince = now;
		mState = state;

		long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
				| PlaybackStateCompat.ACTION_STOP;
		// Skip actions follow the index: two items at index 0 offer next but not previous.
		if (mIndex > 0) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		}
		if (mIndex < mPlaylist.size() - 1) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}
		mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
				.setState(state, mPosition, 1f).build());
	}

}
