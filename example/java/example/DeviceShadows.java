package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;

/**
 * The device's screen surfaces and cameras, as Robolectric shadows that the host sets up
 * (robolectric.properties names them): surfaces that can be drawn on, a JPEG encoder for camera
 * frames, a camera that takes the
 * picture the device shows it, and a camera2 image reader that hands on the device's frames.
 */
public final class DeviceShadows {

    /** A SurfaceView whose holder has a valid surface and a real canvas of the view's size. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        @RealObject
        SurfaceView view;
        /**
         * One holder per view, so getHolder always returns the same one.
         */
        private final SurfaceHolder holder = new ScreenHolder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        final class ScreenHolder extends FakeSurfaceHolder {
            /** The screen's surface is there for as long as the view is. */
            private final Surface surface = new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                // Each lock gets a new blank bitmap, so nothing drawn carries over. Both sides are
                // at least 1 because a bitmap cannot be 0 wide or tall before layout.
                return new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888));
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return lockCanvas();
            }

            @Override
            public Rect getSurfaceFrame() {
                // May be empty before layout, unlike the canvas.
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        }
    }

    /** The device's JPEG encoder for camera frames, which Robolectric lacks. */
    @Implements(YuvImage.class)
    public static class FrameEncoder {
        @RealObject
        YuvImage image;

        /** NV21 to ARGB (BT.601) within the rectangle, then the platform's JPEG compression. */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] nv21 = image.getYuvData();
            int width = image.getWidth(), frame = width * image.getHeight();
            // Only the rectangle is encoded, and it must lie inside the image.
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // BT.601 in fixed point: the coefficients are scaled by 256, and adding 128
                    // rounds. Luma 40 with neutral chroma gives grey 28, and luma 200 gives 214.
                    int luma = (nv21[y * width + x] & 0xFF) - 16;
                    // NV21 keeps a V,U pair for each 2x2 block, at the even column of the pixel's
                    // half row.
                    int uv = frame + (y / 2) * width + (x & ~1);
                    int v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                    int r = clamp((298 * luma + 409 * v + 128) >> 8);
                    int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * luma + 516 * u + 128) >> 8);
                    argb[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | r << 16 | g << 8 | b;
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }

    /** The camera1 device: remembers the camera in use, and its picture is Device.picture. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        private static volatile Camera current;
        @RealObject
        Camera camera;

        /** The camera that a screen uses now. */
        public static Camera current() {
            return current;
        }

        @Override
        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            super.setPreviewCallback(callback);
            // Clearing the callback leaves the last camera as current.
            if (callback != null) current = camera;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            // The JPEG callback runs at once on the calling thread, and shutter and raw are never
            // called. The picture has the camera's set picture size.
            jpeg.onPictureTaken(Device.picture(size.width, size.height), camera);
        }
    }

    /** The camera2 device's image reader: the frame that Device.deliverFrame hands on. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class FrameReader extends ShadowImageReader {
        /**
         * Static, so Device reaches the reader. The last reader to set a listener replaces any
         * earlier one.
         */
        static volatile ImageReader.OnImageAvailableListener listener;
        static volatile Handler handler;
        static volatile ImageReader reader;
        static volatile Image frame;
        @RealObject
        ImageReader real;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
            listener = l;
            handler = h;
            reader = real;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Each delivered frame is handed out once, and later calls get null until the next.
            Image next = frame;
            frame = null;
            return next;
        }
    }
}
