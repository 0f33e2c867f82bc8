package com.zenvalin.basicslib;

/**
 * Image size in pixels.
 */
public class Size {
    public final int _width;
    public final int _height;

    public Size(int width, int height) {
        _width = width;
        _height = height;
    }
}
