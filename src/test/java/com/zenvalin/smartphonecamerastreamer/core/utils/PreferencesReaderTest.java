/*
 * Checks that settings written through PreferencesReader reach the default SharedPreferences and
 * are read back by a new reader built after the static singleton is cleared. A stored value that
 * is not a number makes the reader fall back to its defaults for every setting, and the later
 * tests check what a setter writes after such a fallback and after reset. dropSingleton runs
 * before and after each test, so no cached reader crosses tests.
 */
package com.zenvalin.smartphonecamerastreamer.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenvalin.medialib.Bitrate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written through the reader come back through a fresh one; bad stored text falls back. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void dropSingleton() {
        PreferencesReader.instance = null;
    }

    private PreferencesReader freshReader() {
        // Clearing the singleton forces instance() to build a new reader from what is stored, not
        // return the cached one.
        PreferencesReader.instance = null;
        return PreferencesReader.instance(context);
    }

    @Test
    public void writtenSettingsAreReadBackByANewReader() {
        PreferencesReader reader = PreferencesReader.instance(context);
        reader.setBackendPort(8443);                      // saveSettings path
        reader.setVideoCaptureLimitFps(false);
        reader.setVideoRecordingMaxSessionDurationInSeconds(42);
        reader.setUserAgent("agent/1");                   // direct-write path
        reader.setEncoderBitrate(Bitrate.None);
        reader.setEncoderFramerate(25);

        PreferencesReader again = freshReader();
        assertEquals(8443, again.getBackendPort());
        assertFalse(again.getVideoCaptureLimitFps());
        assertEquals(42, again.getVideoRecordingMaxSessionDurationInSeconds());
        assertEquals("agent/1", again.getUserAgent());
        assertEquals(Bitrate.None, again.getEncoderBitrate());
        assertEquals(25, again.getEncoderFramerate());
    }

    @Test
    public void aBadStoredNumberGivesTheFallbacks() {
        // Raw strings are written past the reader; "ten" cannot be read as a frame rate.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("backend_user_agent", "agent/1")
                .putString("video_encoder_framerate", "ten")
                .commit();
        PreferencesReader reader = PreferencesReader.instance(context);
        // one bad value discards the whole stored set
        assertEquals(10, reader.getEncoderFramerate());
        // The valid stored "agent/1" is lost too, which shows the whole set falls back, not only
        // the bad key.
        assertEquals("", reader.getUserAgent());
        assertEquals(Bitrate._256kbps, reader.getEncoderBitrate());
    }

    @Test
    public void aSetterAfterABadStoredNumberSavesItsValue() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("video_encoder_framerate", "ten")
                .commit();
        // A setter on a reader that fell back writes its whole set.
        PreferencesReader.instance(context).setBackendPort(8443);

        PreferencesReader again = freshReader();
        // Had "ten" stayed stored, the new reader would fall back again and lose the port, so
        // reading 8443 shows it was overwritten.
        assertEquals(8443, again.getBackendPort());
        assertEquals(10, again.getEncoderFramerate());
    }

    @Test
    public void aSetterAfterResetKeepsTheDefaults() {
        PreferencesReader reader = PreferencesReader.instance(context);
        reader.setUserAgent("agent/1"); // keeps the cache fresh
        reader.reset();
        // This setter must not write back the user agent cached before reset.
        reader.setBackendPort(8443);

        assertEquals("", freshReader().getUserAgent());
    }
}
