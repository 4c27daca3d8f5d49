/*
 * STAND-IN, for the tests and the start run under Robolectric only: Android's media session
 * service, which Robolectric lacks. It links each MediaSession to the MediaControllers made from
 * its token in this process: the session's metadata and release reach the controllers and their
 * callbacks, and the controllers' transport controls reach the session's callback. Loaded through
 * robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

public class MediaSessionLink {

	private static final List<ShadowLinkedMediaSession> sSessions = new ArrayList<>();
	private static final List<MediaController> sControllers = new ArrayList<>();

	private static List<ShadowMediaController> controllersOf(MediaSession.Token token) {
		List<ShadowMediaController> controllers = new ArrayList<>();
		for (MediaController controller : sControllers) {
			if (controller.getSessionToken() == token) {
				controllers.add(Shadow.extract(controller));
			}
		}
		return controllers;
	}

	@Implements(MediaSession.class)
	public static class ShadowLinkedMediaSession extends ShadowMediaSession {

		@RealObject
		private MediaSession mRealSession;
		private MediaSession.Callback mCallback;

		@Implementation
		protected void setCallback(MediaSession.Callback callback, Handler handler) {
			// The handler is ignored: here the controls call the session's callback directly on
			// the caller's thread, while Android delivers it later on the handler's thread through
			// the session service.
			mCallback = callback;
			sSessions.remove(this);
			if (callback != null) {
				sSessions.add(this);
			}
		}

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			for (ShadowMediaController controller : controllersOf(mRealSession.getSessionToken())) {
				controller.executeOnMetadataChanged(metadata);
			}
		}

		@Implementation
		protected void release() {
			sSessions.remove(this);
			for (ShadowMediaController controller : controllersOf(mRealSession.getSessionToken())) {
				controller.executeOnSessionDestroyed();
			}
		}

		@Resetter
		public static void reset() {
			ShadowMediaSession.reset();
			sSessions.clear();
			sControllers.clear();
		}
	}

	@Implements(MediaController.class)
	public static class ShadowLinkedMediaController extends ShadowMediaController {

		@RealObject
		private MediaController mRealController;

		@Override
		@Implementation
		protected void __constructor__(Context context, MediaSession.Token token) {
			super.__constructor__(context, token);
			sControllers.add(mRealController);
		}
	}

	@Implements(MediaController.TransportControls.class)
	public static class ShadowLinkedTransportControls {

		@RealObject
		private MediaController.TransportControls mRealControls;

		/**
		 * Gives the callback of the session that the controller of these controls was made for; a
		 * released session drops the commands
		 */
		private MediaSession.Callback sessionCallback() {
			MediaController controller = ReflectionHelpers.getField(mRealControls, "this$0");
			for (ShadowLinkedMediaSession session : sSessions) {
				if (session.mRealSession.getSessionToken() == controller.getSessionToken()) {
					return session.mCallback;
				}
			}
			return new MediaSession.Callback() {
			};
		}

		@Implementation
		protected void pause() {
			sessionCallback().onPause();
		}

		@Implementation
		protected void stop() {
			sessionCallback().onStop();
		}

		@Implementation
		protected void skipToNext() {
			sessionCallback().onSkipToNext();
		}

		@Implementation
		protected void skipToPrevious() {
			sessionCallback().onSkipToPrevious();
		}

		@Implementation
		protected void playFromMediaId(String mediaId, Bundle extras) {
			sessionCallback().onPlayFromMediaId(mediaId, extras);
		}

		@Implementation
		protected void sendCustomAction(String action, Bundle args) {
			sessionCallback().onCustomAction(action, args);
		}
	}

}
