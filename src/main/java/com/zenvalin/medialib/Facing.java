package com.zenvalin.medialib;

/**
 * Which way a camera faces.
 */
public enum Facing {
    Back
}
