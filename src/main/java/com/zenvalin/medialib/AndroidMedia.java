package com.zenvalin.medialib;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.zenvalin.basicslib.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers over the platform camera and codec lists.
 */
public class AndroidMedia {

    /**
     * Opens the first camera facing the given way. Returns null when there is none or it cannot
     * be opened (e.g. in use by another client).
     */
    public static Camera acquireCamera(Facing facing) {
        int wanted;
        switch (facing) {
            case Back:
            default:
                wanted = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException ex) {
                    if (Logger.ERROR) Logger.e("failed to open camera " + i + ": " + ex.toString());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Encoders, in the platform's list order, that name the mime type (case-insensitive) among
     * their supported types.
     */
    public static List<MediaCodecInfo> getEncodersSupportingMimeType(String mimeType) {
        List<MediaCodecInfo> result = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    result.add(info);
                    break;
                }
            }
        }
        return result;
    }

    public static List<String> getNames(List<MediaCodecInfo> codecInfos) {
        List<String> names = new ArrayList<>();
        for (MediaCodecInfo info : codecInfos) {
            names.add(info.getName());
        }
        return names;
    }

    public static List<MediaCodecInfo.CodecProfileLevel> getSupportedProfileLevels(MediaCodecInfo codecInfo, String mimeType) {
        return new ArrayList<>(Arrays.asList(codecInfo.getCapabilitiesForType(mimeType).profileLevels));
    }

    /**
     * Lists the pairs as "[profile=0x1/level=0x200, ...]".
     */
    public static String toString(List<MediaCodecInfo.CodecProfileLevel> profileLevels) {
        List<String> items = new ArrayList<>();
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            items.add(String.format(Locale.US, "profile=0x%x/level=0x%x", profileLevel.profile, profileLevel.level));
        }
        return items.toString();
    }

    /**
     * The first color format the codec lists for the mime type that is one of the plain YUV 4:2:0
     * byte-buffer layouts. Throws IllegalStateException when it lists none of them.
     */
    public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        for (int colorFormat : codecInfo.getCapabilitiesForType(mimeType).colorFormats) {
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    return colorFormat;
                default:
                    break;
            }
        }
        throw new IllegalStateException("no YUV 4:2:0 color format for " + mimeType + " in " + codecInfo.getName());
    }
}
