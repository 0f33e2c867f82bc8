/*
 * Holds the app's configuration as public mutable fields grouped into backend, internal, feature,
 * video capture and recording settings, with a DEFAULT_ constant for each. A plain constructor
 * leaves the field initializers in place, while createWithDefaultValues() builds an instance and
 * copies every constant into its matching field. toString() renders all fields as key=value pairs,
 * and getRandomString() is a standalone helper for random alphanumeric text. Nothing here
 * validates or stores values anywhere else.
 */
package com.zenvalin.smartphonecamerastreamer.core.utils;

import com.zenvalin.medialib.Bitrate;

import java.util.Random;

public class AppSettings {

    // Constants
    public static final String DEFAULT_BACKEND_ADDRESS = "";
    /**
     * The default port and app id are -1, whereas a freshly constructed instance starts both at 0.
     */
    public static final int DEFAULT_BACKEND_PORT = -1;
    public static final int DEFAULT_BACKEND_APP_ID = -1;
    public static final String DEFAULT_BACKEND_USER_AGENT = "";
    public static final boolean DEFAULT_BACKEND_USE_HTTPS_TO_PUSH_AUDIO_VIDEO_STREAMS = true;
    public static final boolean DEFAULT_FEATURES_PREFERENCES_ACTIVITY = true;
    public static final boolean DEFAULT_FEATURES_PREFERENCES_ACTIVITY_SHOWS_DEVELOPER_SETTINGS = true;
    public static final boolean DEFAULT_FEATURES_USE_OLD_CAPTURE_AND_ENCODING = false;
    public static final boolean DEFAULT_FEATURES_SHOW_ACTION_BAR = false;
    public static final boolean DEFAULT_FEATURES_SUPPORT_SHOW_HIDE_ACTION_BAR = false;
    public static final boolean DEFAULT_FEATURES_STREAM_ACTIVITY_SHOW_STREAM_STATS = false;
    public static final boolean DEFAULT_INTERNAL_USER_ACCEPTED_EULA = false;
    public static final boolean DEFAULT_VIDEO_CAPTURE_LIMIT_FPS = true;
    public static final int DEFAULT_VIDEO_CAPTURE_TARGET_FPS = 10;
    public static final Bitrate DEFAULT_VIDEO_ENCODER_BIT_RATE = Bitrate._256kbps;
    public static final int DEFAULT_VIDEO_ENCODER_FRAME_RATE = 10;
    public static final boolean DEFAULT_VIDEO_RECORDING_ENABLED = false;
    public static final long DEFAULT_VIDEO_RECORDING_MAX_DURATION_IN_SECONDS = 10;
    /**
     * This default matches the field initializer, so resolution is the only video capture setting
     * that applying defaults leaves unchanged.
     */
    public static final String DEFAULT_VIDEO_CAPTURE_RESOLUTION = "854x480";
    public static final boolean DEFAULT_INTERNAL_UNLOCK_CODE_ACCEPTED = false;
    public static final boolean DEFAULT_FEATURES_ANALYTICS_ENABLED = false;

    // [BACKEND_SERVER]

    public String mBackendAddress = "";
    public int mBackendPort = 0;
    public int mBackendAppId = 0;
    public boolean mBackendUseHttpsToPushAudioVideoStreams = false;
    public String mBackendUserAgent = "";

    // [INTERNAL]

    public boolean mInternalUserAcceptedEula = false;
    public boolean mInternalUnlockCodeAccepted = false;

    // [FEATURE]

    public boolean mFeaturesUseOldCaptureAndEncoding = false;
    public boolean mFeaturesShowActionBar = false;
    public boolean mFeaturesPreferencesActivity = false;
    public boolean mFeaturesPreferencesActivityShowsDeveloperSettings = false;
    public boolean mFeaturesStreamActivityShowStreamStats = false;
    public boolean mFeaturesSupportShowHideActionBar = false;
    public boolean mFeaturesAnalyticsEnabled = false;

    // [VIDEO_CAPTURE]

    public boolean mVideoCaptureLimitFps = false;
    public int mVideoCaptureTargetFps = 0;
    public String mVideoCaptureResolution = "854x480";
    /**
     * Bitrate.None stays here until createWithDefaultValues() replaces it with
     * DEFAULT_VIDEO_ENCODER_BIT_RATE.
     */
    public Bitrate mVideoEncoderBitrate = Bitrate.None;
    public int mVideoEncoderFramerate = 0;

    // [VIDEO_RECORDING]

    public boolean mVideoRecordingEnabled = true;
    public long mVideoRecordingMaxDurationInSeconds = 20;

    /**
     * Creates settings with default values.
     *
     * @return new instance of AppSettings with default values.
     */
    public static AppSettings createWithDefaultValues() {

        // Starts from the field initializers, then overwrites every field with its DEFAULT_
        // constant, so e.g. port goes from 0 to -1 and target fps from 0 to 10; a new field needs
        // a line here and in toString() to be covered.
        AppSettings defaultValues = new AppSettings();

        // Each of the 21 settings fields gets exactly one assignment below.
        defaultValues.mBackendAddress = DEFAULT_BACKEND_ADDRESS;
        defaultValues.mBackendPort = DEFAULT_BACKEND_PORT;
        defaultValues.mBackendAppId = DEFAULT_BACKEND_APP_ID;
        defaultValues.mBackendUseHttpsToPushAudioVideoStreams = DEFAULT_BACKEND_USE_HTTPS_TO_PUSH_AUDIO_VIDEO_STREAMS;
        defaultValues.mBackendUserAgent = DEFAULT_BACKEND_USER_AGENT;
        defaultValues.mFeaturesPreferencesActivity = DEFAULT_FEATURES_PREFERENCES_ACTIVITY;
        defaultValues.mFeaturesPreferencesActivityShowsDeveloperSettings = DEFAULT_FEATURES_PREFERENCES_ACTIVITY_SHOWS_DEVELOPER_SETTINGS;
        defaultValues.mFeaturesShowActionBar = DEFAULT_FEATURES_SHOW_ACTION_BAR;
        defaultValues.mFeaturesSupportShowHideActionBar = DEFAULT_FEATURES_SUPPORT_SHOW_HIDE_ACTION_BAR;
        defaultValues.mFeaturesStreamActivityShowStreamStats = DEFAULT_FEATURES_STREAM_ACTIVITY_SHOW_STREAM_STATS;
        defaultValues.mFeaturesUseOldCaptureAndEncoding = DEFAULT_FEATURES_USE_OLD_CAPTURE_AND_ENCODING;
        defaultValues.mInternalUserAcceptedEula = DEFAULT_INTERNAL_USER_ACCEPTED_EULA;
        defaultValues.mVideoCaptureLimitFps = DEFAULT_VIDEO_CAPTURE_LIMIT_FPS;
        defaultValues.mVideoCaptureTargetFps = DEFAULT_VIDEO_CAPTURE_TARGET_FPS;
        defaultValues.mVideoEncoderBitrate = DEFAULT_VIDEO_ENCODER_BIT_RATE;
        defaultValues.mVideoEncoderFramerate = DEFAULT_VIDEO_ENCODER_FRAME_RATE;
        defaultValues.mVideoRecordingEnabled = DEFAULT_VIDEO_RECORDING_ENABLED;
        defaultValues.mVideoRecordingMaxDurationInSeconds = DEFAULT_VIDEO_RECORDING_MAX_DURATION_IN_SECONDS;
        defaultValues.mVideoCaptureResolution = DEFAULT_VIDEO_CAPTURE_RESOLUTION;
        defaultValues.mInternalUnlockCodeAccepted = DEFAULT_INTERNAL_UNLOCK_CODE_ACCEPTED;
        defaultValues.mFeaturesAnalyticsEnabled = DEFAULT_FEATURES_ANALYTICS_ENABLED;

        return defaultValues;
    }

    /**
     * Returns length characters, each picked independently and uniformly from the 62 digits and
     * ASCII letters; length 0 gives an empty string and a negative length throws from the
     * StringBuilder constructor.
     */
    public static String getRandomString(int length) {
        String AlphaNumericString = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
        // A new Random is created on every call, so calls share no generator state.
        Random random = new Random();

        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            // nextInt(62) yields 0 to 61, always a valid index into the alphabet.
            int index = random.nextInt(AlphaNumericString.length());
            sb.append(AlphaNumericString.charAt(index));
        }

        return sb.toString();
    }

    /**
     * Lists every field as snake_case key=value pairs separated by ", ", in a fixed order that
     * differs from declaration order, e.g. app id precedes port; Bitrate prints through its own
     * toString().
     */
    @Override
    public String toString() {

        // The text grows by repeated concatenation from an empty string, each += building a new
        // String.
        String result = new String();
        result += "backend_address=" + mBackendAddress;
        result += ", backend_app_id=" + mBackendAppId;
        result += ", backend_port=" + mBackendPort;
        result += ", backend_user_https_to_push_audio_video_streams=" + mBackendUseHttpsToPushAudioVideoStreams;
        result += ", backend_user_agent=" + mBackendUserAgent;
        result += ", features_use_old_capture_and_encoding=" + mFeaturesUseOldCaptureAndEncoding;
        result += ", features_show_action_bar=" + mFeaturesShowActionBar;
        result += ", features_stream_activity_show_stream_stats=" + mFeaturesStreamActivityShowStreamStats;
        result += ", features_support_show_hide_action_bar=" + mFeaturesSupportShowHideActionBar;
        result += ", features_preferences_activity=" + mFeaturesPreferencesActivity;
        result += ", features_preferences_activity_shows_developer_settings=" + mFeaturesPreferencesActivityShowsDeveloperSettings;
        result += ", internal_user_accepted_eula=" + mInternalUserAcceptedEula;
        result += ", video_capture_limit_fps=" + mVideoCaptureLimitFps;
        result += ", video_capture_target_fps=" + mVideoCaptureTargetFps;
        result += ", video_capture_resolution=" + mVideoCaptureResolution;
        result += ", video_encoder_bitrate=" + mVideoEncoderBitrate;
        result += ", video_encoder_framerate=" + mVideoEncoderFramerate;
        result += ", video_recording_enabled=" + mVideoRecordingEnabled;
        result += ", video_recording_max_duration_in_seconds=" + mVideoRecordingMaxDurationInSeconds;
        result += ", internal_unlock_code_accepted=" + mInternalUnlockCodeAccepted;
        result += ", features_analytics_enabled=" + mFeaturesAnalyticsEnabled;

        return result;
    }
}
