package com.quadatix.detect_liveface.camera.fragment;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Compares two camera sizes by their distance to a target size of 1280x720.
 * The distance is the sum of the absolute differences in width and height.
 */
final class PreviewSizeComparator implements Comparator<Object> {

    final int targetWidth = 1280;
    final int targetHeight = 720;
    private int distanceFromTarget(Camera.Size size) {
        return Math.abs(targetWidth - size.width) + Math.abs(targetHeight - size.height);
    }
    @Override
    public final int compare(Object a, Object b) {
        // Elements must be Camera.Size, otherwise a ClassCastException is thrown.
        Camera.Size sizeA = (Camera.Size) a;
        Camera.Size sizeB = (Camera.Size) b;
        // Distance example: 1280x960 scores 240, 1920x1080 scores 1000, so the first sorts lower.
        // Differences stay small enough that the subtraction cannot overflow.
        return distanceFromTarget(sizeA) - distanceFromTarget(sizeB);
    }
}
