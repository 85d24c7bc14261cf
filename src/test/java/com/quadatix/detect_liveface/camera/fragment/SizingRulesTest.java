/*
 * Pins the liveness camera's size rules: SizeSelector's pick from a list of preview sizes,
 * PreviewSizeComparator's ordering of legacy camera sizes, and AutoFitTextureView's measuring
 * against an aspect ratio. Each test builds its inputs directly, without a host app or a server.
 */
package com.quadatix.detect_liveface.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.util.Size;
import android.view.View;

import com.quadatix.detect_liveface.camera.sizing.SizeSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SizingRulesTest {

    @Test
    public void sizeSelectorPrefersSixteenByNineNearestTo720() {
        // 1280x720 is picked over 1920x1080 and 960x720. With no 16:9 size in the list, 960x720 is
        // picked over 640x480. Null and empty arrays give null.
        assertEquals(new Size(1280, 720), SizeSelector.selectPreviewSize(new Size[]{
                new Size(640, 480), new Size(1920, 1080), new Size(1280, 720), new Size(960, 720)}));
        assertEquals(new Size(960, 720), SizeSelector.selectPreviewSize(new Size[]{new Size(640, 480), new Size(960, 720)}));
        assertNull(SizeSelector.selectPreviewSize(null));
        assertNull(SizeSelector.selectPreviewSize(new Size[0]));
    }

    @Test
    public void previewSizesCompareByDistanceTo1280x720() {
        Camera camera = Camera.open();
        PreviewSizeComparator comparator = new PreviewSizeComparator();
        // 1300x720 and 1280x740 are each 20 away from 1280x720 in one dimension and compare equal.
        // 1280x960 sorts before 1920x1080.
        assertTrue(comparator.compare(camera.new Size(1280, 960), camera.new Size(1920, 1080)) < 0);
        assertEquals(0, comparator.compare(camera.new Size(1300, 720), camera.new Size(1280, 740)));
    }

    @Test
    public void textureViewFitsTheRatioInsideTheOfferedBox() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY);
        // Without a ratio the view takes the offered 1920 height. At 3:4 in a 1080x1920 box the
        // width is the limit: 1080 * 4 / 3 = 1440 high. At 9:32 the height is the limit: 1920 * 9
        // / 32 = 540 wide.
        view.measure(width, height);
        assertEquals(1920, view.getMeasuredHeight());
        view.setAspectRatio(3, 4);
        view.measure(width, height);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1440, view.getMeasuredHeight());
        view.setAspectRatio(9, 32);
        view.measure(width, height);
        assertEquals(540, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());
    }
}
