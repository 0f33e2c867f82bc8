/*
 * Holds width, height, bitrate and frame rate, and converts them to and from a Bundle under the
 * keys width, height, bitrate and framerate.
 */
package com.zenvalin.medialib.codecs;

import android.os.Bundle;

/**
 *
 * Video encoding params class + conversion to bundle
 */

public class VideoEncoderParams {

    public int mWidth;
    public int mHeight;
    public int mBitrate;
    public int mFrameRate;

    public VideoEncoderParams(int mWidth, int mHeight, int mBitrate, int mFrameRate) {
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        this.mBitrate = mBitrate;
        this.mFrameRate = mFrameRate;
    }

    public Bundle toBundle(){
        Bundle b = new Bundle();
        b.putInt("width", mWidth);
        b.putInt("height", mHeight);
        b.putInt("bitrate",mBitrate);
        b.putInt("framerate", mFrameRate);
        return b;
    }

    /**
     * Reverse of toBundle; any key missing from the bundle gives 0 for that field.
     */
    public VideoEncoderParams(Bundle bundle) {
        mWidth = bundle.getInt("width");
        mHeight= bundle.getInt("height");
        mBitrate = bundle.getInt("bitrate");
        mFrameRate = bundle.getInt("framerate");
    }
}
