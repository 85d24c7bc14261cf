package com.quadatix.detect_liveface.camera.sizing;

import android.os.Build;
import android.util.Size;

import androidx.annotation.RequiresApi;

public final class SizeSelector {

    /**
     * Picks the size close to 16:9 whose height is nearest to 720. If no size is close to 16:9,
     * picks the size whose height is nearest to 720.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size selectPreviewSize(final Size[] choices) {
        // A null array returns null; an empty array also returns null, since neither loop runs.
        if (choices == null) return null;

        Size selectedSize = null;
        double requiredRatio = 1.77777777777777777777777777; // 16:9
        // A fixed tolerance: 1280x720 gives 0, 640x480 gives about 0.44 and is skipped.
        double maxRatioDiff = 0.1; // allowed deviation from the required ratio
        double minHeightDiff = Double.MAX_VALUE;

        // look for a selection that matches both ratio and height
        Size currentSize;
        double currentRatioDiff;
        double currentHeightDiff;
        for (Size size : choices) {
            currentSize = size;
            currentRatioDiff = Math.abs((((double) currentSize.getWidth()) / currentSize.getHeight()) - requiredRatio);
            if (currentRatioDiff > maxRatioDiff) continue;
            currentHeightDiff = Math.abs(currentSize.getHeight() - 720);
            // Strict less-than keeps the first of several sizes at the same height distance, so
            // array order breaks ties.
            if (currentHeightDiff < minHeightDiff) {
                selectedSize = currentSize;
                minHeightDiff = Math.abs(currentSize.getHeight() - 720);
            }
        }

        // otherwise match the height only
        if(selectedSize == null) {
            // Reset, because the first pass may have lowered it without selecting anything only if
            // it found a match; here it starts fresh for all sizes.
            minHeightDiff = Double.MAX_VALUE;
            for (Size size : choices) {
                currentSize = size;
                currentHeightDiff = Math.abs(currentSize.getHeight() - 720);
                if (currentHeightDiff < minHeightDiff) {
                    selectedSize = currentSize;
                    minHeightDiff = Math.abs(currentSize.getHeight() - 720);
                }
            }
        }

        return selectedSize;
    }
}
