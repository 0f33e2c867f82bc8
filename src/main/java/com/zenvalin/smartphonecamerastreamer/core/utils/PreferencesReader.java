/*
 * Keeps an in-memory AppSettings copy of the app's default shared preferences and serves it
 * through typed getters and setters. One lazily created instance holds the context, the
 * preferences and the cached object, and the stale flag decides when ensureLoaded re-reads
 * everything through readSettings, which parses the stored strings into numbers and a Bitrate.
 * Each setter loads first, changes one field and writes the whole object back through
 * writeSettings; most setters also mark the cache stale, so the next access reads the written
 * values back. initialize must run before any getter or setter, and instance runs it on its first
 * call.
 */
package com.zenvalin.smartphonecamerastreamer.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.basicslib.Strings;
import com.zenvalin.medialib.Bitrate;
import com.zenvalin.smartphonecamerastreamer.R;

import java.util.Locale;
import java.util.Map;

/**
 * Instance methods are synchronized on the object, while readSettings and writeSettings are static
 * synchronized and lock the class, so the two groups do not exclude each other.
 */
public class PreferencesReader {
    // preferences helper, singleton design pattern
    public static PreferencesReader instance = null;

    /**
     * Used to resolve the preference key strings from resources; set only by initialize.
     */
    public Context context = null;
    public SharedPreferences preferences = null;
    /**
     * Replaced by a new object on every stale read, so changes made through an older reference to
     * it are not kept.
     */
    public AppSettings settings = null;
    /**
     * Starts true so the first ensureLoaded reads; initialize, saveSettings, invalidate and reset
     * set it, and only ensureLoaded clears it.
     */
    public boolean stale = true;

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static PreferencesReader instance(Context context) {
        if (instance == null) {
            instance = new PreferencesReader();
            instance.initialize(context);
        }

        return instance;
    }

    /**
     * A missing key falls back to the AppSettings defaults, or to "" for address and user agent
     * and "854x480" for resolution. Numbers are stored as strings and parsed inside the try, so
     * one unparsable value, such as a port saved as "80a", makes Integer.parseInt throw and turns
     * the whole result into null, not just that one field.
     */
    public static synchronized AppSettings readSettings(SharedPreferences preferences, Context context) {
        // The keys come from resources and must match the ones writeSettings uses; these reads sit
        // outside the try, so errors raised here are not caught below.
        String backendAddress = preferences.getString(context.getString(R.string.prefkey_backend_address), "");
        String backendAppId = preferences.getString(context.getString(R.string.prefkey_backend_app_id), Strings.toString(AppSettings.DEFAULT_BACKEND_APP_ID));
        String backendPort = preferences.getString(context.getString(R.string.prefkey_backend_port), Strings.toString(AppSettings.DEFAULT_BACKEND_PORT));
        Boolean backendUseHttpsToPushAudioVideoStreams = preferences.getBoolean(context.getString(R.string.prefkey_backend_use_https_to_push_audio_video_streams), true);
        String backendUserAgent = preferences.getString(context.getString(R.string.prefkey_backend_user_agent), "");
        Boolean featuresAnalyticsEnabled = preferences.getBoolean(context.getString(R.string.prefkey_features_analytics_enabled), false);
        Boolean featuresPreferencesActivity = preferences.getBoolean(context.getString(R.string.prefkey_features_preferences_activity), true);
        Boolean featuresPreferencesActivityShowsDeveloperSettings = preferences.getBoolean(context.getString(R.string.prefkey_features_preferences_activity_shows_developer_settings), true);
        Boolean featuresShowActionBar = preferences.getBoolean(context.getString(R.string.prefkey_features_show_action_bar), false);
        Boolean featuresStreamActivityShowStreamStats = preferences.getBoolean(context.getString(R.string.prefkey_features_stream_activity_shows_stream_stats), false);
        Boolean featuresSupportShowHideActionBar = preferences.getBoolean(context.getString(R.string.prefkey_features_support_show_hide_action_bar), false);
        Boolean featuresUseOldCaptureAndEncoding = preferences.getBoolean(context.getString(R.string.prefkey_features_use_old_capture_and_encoding), false);
        Boolean internalUnlockCodeAccepted = preferences.getBoolean(context.getString(R.string.prefkey_internal_unlock_code_accepted), false);
        Boolean internalUserAcceptedEula = preferences.getBoolean(context.getString(R.string.prefkey_internal_user_accepted_eula), false);
        Boolean videoCaptureLimitFps = preferences.getBoolean(context.getString(R.string.prefkey_video_capture_limit_fps), true);
        String videoCaptureResolution = preferences.getString(context.getString(R.string.prefkey_video_capture_resolution), "854x480");
        String videoCaptureTargetFps = preferences.getString(context.getString(R.string.prefkey_video_capture_target_fps), Strings.toString(AppSettings.DEFAULT_VIDEO_CAPTURE_TARGET_FPS));
        String videoEncoderBitrate = preferences.getString(context.getString(R.string.prefkey_video_encoder_bitrate), Bitrate.toString(AppSettings.DEFAULT_VIDEO_ENCODER_BIT_RATE));
        String videoEncoderFramerate = preferences.getString(context.getString(R.string.prefkey_video_encoder_framerate), Strings.toString(AppSettings.DEFAULT_VIDEO_ENCODER_FRAME_RATE));
        Boolean videoRecordingEnabled = preferences.getBoolean(context.getString(R.string.prefkey_video_recording_enabled), false);
        String videoRecordingMaxDurationInSeconds = preferences.getString(context.getString(R.string.prefkey_video_recording_max_duration_in_seconds), Strings.toString(AppSettings.DEFAULT_VIDEO_RECORDING_MAX_DURATION_IN_SECONDS));

        AppSettings settings = new AppSettings();

        try {
            settings.mBackendAddress = backendAddress;
            settings.mBackendPort = Integer.parseInt(backendPort);
            settings.mBackendAppId = Integer.parseInt(backendAppId);
            settings.mBackendUseHttpsToPushAudioVideoStreams = backendUseHttpsToPushAudioVideoStreams;
            settings.mBackendUserAgent = backendUserAgent;
            settings.mInternalUnlockCodeAccepted = internalUnlockCodeAccepted;
            settings.mInternalUserAcceptedEula = internalUserAcceptedEula;
            settings.mFeaturesAnalyticsEnabled = featuresAnalyticsEnabled;
            settings.mFeaturesPreferencesActivity = featuresPreferencesActivity;
            settings.mFeaturesPreferencesActivityShowsDeveloperSettings = featuresPreferencesActivityShowsDeveloperSettings;
            settings.mFeaturesShowActionBar = featuresShowActionBar;
            settings.mFeaturesStreamActivityShowStreamStats = featuresStreamActivityShowStreamStats;
            settings.mFeaturesSupportShowHideActionBar = featuresSupportShowHideActionBar;
            settings.mFeaturesUseOldCaptureAndEncoding = featuresUseOldCaptureAndEncoding;
            settings.mVideoCaptureLimitFps = videoCaptureLimitFps;
            settings.mVideoCaptureResolution = videoCaptureResolution;
            settings.mVideoCaptureTargetFps = Integer.parseInt(videoCaptureTargetFps);
            // Bitrate.fromString has to accept the Bitrate.toString form that serves as the
            // default here and is what writeSettings stores.
            settings.mVideoEncoderBitrate = Bitrate.fromString(videoEncoderBitrate);
            settings.mVideoEncoderFramerate = Integer.parseInt(videoEncoderFramerate);
            settings.mVideoRecordingEnabled = videoRecordingEnabled;
            // Parsed as a long, so a duration above the int range still reads back.
            settings.mVideoRecordingMaxDurationInSeconds = Long.parseLong(videoRecordingMaxDurationInSeconds);
        } catch (Exception ex) {
            if (Logger.ERROR) {
                Logger.e("failed to read app-settings shared-preferences!");
            }
            if (Logger.ERROR) {
                Logger.e(String.format(Locale.US, "EXCEPTION: %s", ex.toString()));
            }
            ex.printStackTrace();
            // A null result makes ensureLoaded cache the defaults, the same values as the
            // getters' fallbacks.
            settings = null;
        }

        // Dumps every stored entry, including keys that AppSettings does not hold, only when DEBUG
        // logging is on.
        if (Logger.DEBUG) {
            Logger.d(preferences.getAll().toString());
        }
        if (Logger.DEBUG) {
            Logger.d(String.valueOf(settings));
        }

        return settings;
    }

    /**
     * Returns the raw stored map straight from the preferences, bypassing both the cache and the
     * stale flag.
     */
    public synchronized Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /**
     * Every getter follows this pattern: ensureLoaded, then read the cached field; the null branch
     * returns the same default that readSettings uses for a missing key.
     */
    public synchronized int getAppId() {
        ensureLoaded();
        return (settings == null) ? AppSettings.DEFAULT_BACKEND_APP_ID : settings.mBackendAppId;
    }

    public synchronized String getBackendAddress() {
        ensureLoaded();
        return (settings == null) ? "" : settings.mBackendAddress;
    }

    public synchronized int getBackendPort() {
        ensureLoaded();
        return (settings == null) ? AppSettings.DEFAULT_BACKEND_PORT : settings.mBackendPort;
    }

    public synchronized boolean getBackendUseHttpsToPushAudioVideoStream() {
        ensureLoaded();
        return (settings == null) ? true : settings.mBackendUseHttpsToPushAudioVideoStreams;
    }

    public synchronized Bitrate getEncoderBitrate() {
        ensureLoaded();
        return (settings == null) ? AppSettings.DEFAULT_VIDEO_ENCODER_BIT_RATE : settings.mVideoEncoderBitrate;
    }

    public synchronized int getEncoderFramerate() {
        ensureLoaded();
        return (settings == null) ? AppSettings.DEFAULT_VIDEO_ENCODER_FRAME_RATE : settings.mVideoEncoderFramerate;
    }

    public synchronized boolean getFeatureAnalyticsEnabled() {
        ensureLoaded();
        return (settings == null) ? false : settings.mFeaturesAnalyticsEnabled;
    }

    public synchronized boolean getFeaturePreferencesActivity() {
        ensureLoaded();
        return (settings == null) ? true : settings.mFeaturesPreferencesActivity;
    }

    public synchronized boolean getFeaturePreferencesActivityShowsDeveloperSettings() {
        ensureLoaded();
        return (settings == null) ? true : settings.mFeaturesPreferencesActivityShowsDeveloperSettings;
    }

    public synchronized boolean getFeatureShowActionBar() {
        ensureLoaded();
        return (settings == null) ? false : settings.mFeaturesShowActionBar;
    }

    public synchronized boolean getFeatureSupportShowHideActionBar() {
        ensureLoaded();
        return (settings == null) ? false : settings.mFeaturesSupportShowHideActionBar;
    }

    public synchronized boolean getFeaturesStreamActivityShowStreamStats() {
        ensureLoaded();
        return (settings == null) ? false : settings.mFeaturesStreamActivityShowStreamStats;
    }

    public synchronized boolean getFeaturesUseOldCaptureAndEnconding() {
        ensureLoaded();
        return (settings == null) ? false : settings.mFeaturesUseOldCaptureAndEncoding;
    }

    /**
     * Values written directly through the returned object reach the getters only after invalidate
     * or another call that sets stale.
     */
    public synchronized SharedPreferences getSharedPreferences() {
        return preferences;
    }

    public synchronized boolean getUnlockCodeAccepted() {
        ensureLoaded();
        return (settings == null) ? false : settings.mInternalUnlockCodeAccepted;
    }

    public synchronized boolean getUserAcceptedEula() {
        ensureLoaded();
        return (settings == null) ? false : settings.mInternalUserAcceptedEula;
    }

    public synchronized String getUserAgent() {
        ensureLoaded();
        return (settings == null) ? "" : settings.mBackendUserAgent;
    }

    public synchronized boolean getVideoCaptureLimitFps() {
        ensureLoaded();
        return (settings == null) ? true : settings.mVideoCaptureLimitFps;
    }

    public synchronized String getVideoCaptureResolution() {
        ensureLoaded();
        // The "854x480" literal also appears in readSettings; change both together so the defaults
        // stay in step.
        return (settings == null) ? "854x480" : settings.mVideoCaptureResolution;
    }

    public synchronized int getVideoCaptureTargetFps() {
        ensureLoaded();
        return (settings == null) ? AppSettings.DEFAULT_VIDEO_CAPTURE_TARGET_FPS : settings.mVideoCaptureTargetFps;
    }

    public synchronized boolean getVideoRecordingEnabled() {
        ensureLoaded();
        return (settings == null) ? false : settings.mVideoRecordingEnabled;
    }

    public synchronized long getVideoRecordingMaxSessionDurationInSeconds() {
        ensureLoaded();
        return (settings == null) ? AppSettings.DEFAULT_VIDEO_RECORDING_MAX_DURATION_IN_SECONDS : settings.mVideoRecordingMaxDurationInSeconds;
    }

    // writes the cached settings and marks them for re-reading
    public final synchronized void saveSettings() {
        assert (settings != null);
        assert (context != null);
        assert (settings != null);
        // The write happens before stale is set, so the next read parses exactly what was just
        // committed. For example, setBackendPort(8443) stores "8443", and the next getBackendPort
        // re-reads it and parses 8443.
        writeSettings(preferences, context, settings);
        stale = true;
    }

    /**
     * Only flags the cache; the actual read is deferred to the next getter or setter.
     */
    public synchronized void invalidate() {
        if (Logger.VERBOSE) {
            Logger.v();
        }
        stale = true;
    }

    /**
     * Writes the defaults and marks the cache stale, so the next getter or setter reads them.
     */
    public synchronized void reset() {
        if (Logger.VERBOSE) {
            Logger.v();
        }
        // The defaults go to storage only; the cached object keeps its old values until the next
        // access re-reads and replaces it.
        writeSettings(preferences, context, AppSettings.createWithDefaultValues());
        stale = true;
    }

    /**
     * The setter loads first so that the change lands on the current values and the full write
     * does not put older cached values back over newer stored ones.
     */
    public synchronized void setAppId(int value) {
        ensureLoaded();
        settings.mBackendAppId = value;
        saveSettings();
    }

    public synchronized void setBackendAddress(String value) {
        ensureLoaded();
        settings.mBackendAddress = value;
        saveSettings();
    }

    public synchronized void setBackendPort(int value) {
        ensureLoaded();
        settings.mBackendPort = value;
        saveSettings();
    }

    public synchronized void setBackendUseHttpsToPushAudioVideoStream(boolean value) {
        ensureLoaded();
        settings.mBackendUseHttpsToPushAudioVideoStreams = value;
        saveSettings();
    }

    /**
     * This setter writes without setting stale, so the cached object, which already holds the new
     * value, keeps serving the getters without a re-read.
     */
    public synchronized void setEncoderBitrate(Bitrate value) {
        ensureLoaded();
        settings.mVideoEncoderBitrate = value;
        writeSettings(preferences, context, settings);
    }

    /**
     * Like setEncoderBitrate, this writes without setting stale, so the getters keep using the
     * cached object.
     */
    public synchronized void setEncoderFramerate(int value) {
        ensureLoaded();
        settings.mVideoEncoderFramerate = value;
        writeSettings(preferences, context, settings);
    }

    public synchronized void setFeatureAnalyticsEnabled(boolean value) {
        ensureLoaded();
        settings.mFeaturesAnalyticsEnabled = value;
        saveSettings();
    }

    public synchronized void setFeaturePreferencesActivity(boolean value) {
        ensureLoaded();
        settings.mFeaturesPreferencesActivity = value;
        saveSettings();
    }

    public synchronized void setFeaturePreferencesActivityShowsDeveloperSettings(boolean value) {
        ensureLoaded();
        settings.mFeaturesPreferencesActivityShowsDeveloperSettings = value;
        saveSettings();
    }

    public synchronized void setFeatureShowActionBar(boolean value) {
        ensureLoaded();
        settings.mFeaturesShowActionBar = value;
        saveSettings();
    }

    public synchronized void setFeatureSupportShowHideActionBar(boolean value) {
        ensureLoaded();
        settings.mFeaturesSupportShowHideActionBar = value;
        saveSettings();
    }

    public synchronized void setFeaturesStreamActivityShowStreamStats(boolean value) {
        ensureLoaded();
        settings.mFeaturesStreamActivityShowStreamStats = value;
        saveSettings();
    }

    /**
     * Writes without marking the cache stale; the cached field already holds the new value.
     */
    public synchronized void setFeaturesUseOldCaptureAndEnconding(boolean value) {
        ensureLoaded();
        settings.mFeaturesUseOldCaptureAndEncoding = value;
        writeSettings(preferences, context, settings);
    }

    public synchronized void setUnlockCodeAccepted(boolean value) {
        ensureLoaded();
        settings.mInternalUnlockCodeAccepted = value;
        saveSettings();
    }

    public synchronized void setUserAcceptedEula(boolean value) {
        ensureLoaded();
        settings.mInternalUserAcceptedEula = value;
        saveSettings();
    }

    /**
     * Writes without marking the cache stale, so getUserAgent returns the cached value without
     * reading storage again.
     */
    public synchronized void setUserAgent(String value) {
        ensureLoaded();
        settings.mBackendUserAgent = value;
        writeSettings(preferences, context, settings);
    }

    public synchronized void setVideoCaptureLimitFps(boolean value) {
        ensureLoaded();
        settings.mVideoCaptureLimitFps = value;
        saveSettings();
    }

    public synchronized void setVideoCaptureResolution(String value) {
        ensureLoaded();
        settings.mVideoCaptureResolution = value;
        saveSettings();
    }

    /**
     * Writes without setting stale, like the other encoder and capture setters that call
     * writeSettings directly.
     */
    public synchronized void setVideoCaptureTargetFps(int value) {
        ensureLoaded();
        settings.mVideoCaptureTargetFps = value;
        writeSettings(preferences, context, settings);
    }

    public synchronized void setVideoRecordingEnabled(boolean value) {
        ensureLoaded();
        settings.mVideoRecordingEnabled = value;
        saveSettings();
    }

    /**
     * The setter stores the value in the maxDuration field and writes it under the max-duration
     * key that readSettings parses with Long.parseLong.
     */
    public synchronized void setVideoRecordingMaxSessionDurationInSeconds(long value) {
        ensureLoaded();
        settings.mVideoRecordingMaxDurationInSeconds = value;
        saveSettings();
    }

    /**
     * Writes every key through one editor. Numbers are stored as strings so that the getString
     * calls in readSettings find string values; settings must be non-null, because all of its
     * fields are read here.
     */
    public static synchronized void writeSettings(SharedPreferences preferences, Context context, AppSettings settings) {
        if (Logger.DEBUG) {
            Logger.d(settings.toString());
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.prefkey_backend_address), settings.mBackendAddress);
        editor.putString(context.getString(R.string.prefkey_backend_app_id), Strings.toString(settings.mBackendAppId));
        editor.putString(context.getString(R.string.prefkey_backend_port), Strings.toString(settings.mBackendPort));
        editor.putBoolean(context.getString(R.string.prefkey_backend_use_https_to_push_audio_video_streams), settings.mBackendUseHttpsToPushAudioVideoStreams);
        editor.putString(context.getString(R.string.prefkey_backend_user_agent), settings.mBackendUserAgent);
        editor.putBoolean(context.getString(R.string.prefkey_features_analytics_enabled), settings.mFeaturesAnalyticsEnabled);
        editor.putBoolean(context.getString(R.string.prefkey_features_use_old_capture_and_encoding), settings.mFeaturesUseOldCaptureAndEncoding);
        editor.putBoolean(context.getString(R.string.prefkey_features_show_action_bar), settings.mFeaturesShowActionBar);
        editor.putBoolean(context.getString(R.string.prefkey_features_stream_activity_shows_stream_stats), settings.mFeaturesStreamActivityShowStreamStats);
        editor.putBoolean(context.getString(R.string.prefkey_features_support_show_hide_action_bar), settings.mFeaturesSupportShowHideActionBar);
        editor.putBoolean(context.getString(R.string.prefkey_features_preferences_activity), settings.mFeaturesPreferencesActivity);
        editor.putBoolean(context.getString(R.string.prefkey_features_preferences_activity_shows_developer_settings), settings.mFeaturesPreferencesActivityShowsDeveloperSettings);
        editor.putBoolean(context.getString(R.string.prefkey_internal_unlock_code_accepted), settings.mInternalUnlockCodeAccepted);
        editor.putBoolean(context.getString(R.string.prefkey_internal_user_accepted_eula), settings.mInternalUserAcceptedEula);
        editor.putBoolean(context.getString(R.string.prefkey_video_capture_limit_fps), settings.mVideoCaptureLimitFps);
        editor.putString(context.getString(R.string.prefkey_video_capture_resolution), settings.mVideoCaptureResolution);
        editor.putString(context.getString(R.string.prefkey_video_capture_target_fps), Strings.toString(settings.mVideoCaptureTargetFps));
        editor.putString(context.getString(R.string.prefkey_video_encoder_bitrate), Bitrate.toString(settings.mVideoEncoderBitrate));
        // Stores the frame rate as a decimal string, the form that Integer.parseInt in
        // readSettings reads back.
        editor.putString(context.getString(R.string.prefkey_video_encoder_framerate), Integer.toString(settings.mVideoEncoderFramerate));
        editor.putBoolean(context.getString(R.string.prefkey_video_recording_enabled), settings.mVideoRecordingEnabled);
        editor.putString(context.getString(R.string.prefkey_video_recording_max_duration_in_seconds), Strings.toString(settings.mVideoRecordingMaxDurationInSeconds));
        // commit writes to storage synchronously on the calling thread while the class lock is
        // held; the success flag it returns is ignored.
        editor.commit();
    }

    /**
     * Calling this again rebinds the context and the preferences and forces a fresh read.
     */
    public final synchronized void initialize(Context context) {
        assert (context != null);

        this.context = context;

        if (Logger.VERBOSE) {
            Logger.v();
        }

        // Uses the package's default preferences file, the same store that getSharedPreferences
        // and getAll expose.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        stale = true;

        // Loads eagerly so the cache is filled before the instance is handed out.
        ensureLoaded();
        assert (settings != null);
    }

    // re-reads the settings from the shared preferences when they are stale
    public final synchronized void ensureLoaded() {
        assert (settings != null);
        assert (context != null);
        assert (settings != null);

        // When the cache is already fresh, the stored values are not read again, even if storage
        // has changed since the last read.
        if (stale) {
            if (Logger.VERBOSE) {
                Logger.v("reading...");
            }
            // A null result is replaced by the defaults, the same values as the getters'
            // fallbacks, so a setter still has an object to change and save.
            settings = readSettings(preferences, context);
            if (settings == null) {
                settings = AppSettings.createWithDefaultValues();
            }
            // Cleared only after settings holds an object, so a failed parse cannot leave a
            // fresh-marked null cache.
            stale = false;
        } else {
            if (Logger.VERBOSE) {
                Logger.v("already in sync, skip");
            }
        }
    }
}
