/*
 * Holds the fixed pixel width and height of one frame, carried alongside the frame's bytes into
 * detection and result handling.
 */
package com.drarania.drarania.Common;

/**
 * The size of one camera preview frame.
 */
public class FrameMetadata {
    private final int width;
    private final int height;

    public FrameMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
