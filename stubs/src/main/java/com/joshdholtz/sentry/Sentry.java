/*
 * STAND-IN for the Sentry crash/error reporting client (com.joshdholtz.sentry), whose service is not
 * served. It keeps only what the app calls (init, captureEvent and the event builder) and writes each
 * event to android.util.Log under the tag "Sentry" instead of sending it anywhere.
 */
package com.joshdholtz.sentry;

import android.content.Context;
import android.util.Log;

public class Sentry {

	private static final String TAG = "Sentry";
	private static String dsn;

	/** Remembers the DSN; nothing is contacted. */
	public static void init(Context context, String dsn) {
		Sentry.dsn = dsn;
		Log.i(TAG, "init dsn=" + dsn);
	}

	/** Logs the event: "captureEvent level=INFO culprit=... timestamp=... message=...". */
	public static void captureEvent(SentryEventBuilder builder) {
		if (builder == null) {
			return;
		}
		String text = "captureEvent level=" + builder.level + " culprit=" + builder.culprit
				+ " timestamp=" + builder.timestamp + " message=" + builder.message;
		if (dsn == null) {
			text += " (Sentry.init not called)";
		}
		if (builder.level == SentryEventBuilder.SentryEventLevel.FATAL
				|| builder.level == SentryEventBuilder.SentryEventLevel.ERROR) {
			Log.e(TAG, text);
		} else if (builder.level == SentryEventBuilder.SentryEventLevel.WARNING) {
			Log.w(TAG, text);
		} else {
			Log.i(TAG, text);
		}
	}

	public static class SentryEventBuilder {

		public enum SentryEventLevel { FATAL, ERROR, WARNING, INFO, DEBUG }

		private String message;
		private String culprit;
		private SentryEventLevel level = SentryEventLevel.ERROR;
		private long timestamp = System.currentTimeMillis();

		public SentryEventBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public SentryEventBuilder setCulprit(String culprit) {
			this.culprit = culprit;
			return this;
		}

		public SentryEventBuilder setLevel(SentryEventLevel level) {
			this.level = level;
			return this;
		}

		public SentryEventBuilder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}
	}
}
