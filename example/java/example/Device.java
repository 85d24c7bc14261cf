package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatix.detect_cardface.frmCameraCardScanner;
import com.quadatix.detect_liveface.camface;
import com.quadatix.detect_selfie.frm_getSelfie;
import com.quadatix.detect_voice.VoiceRecording;
import com.quadatix.othertools.PublicVals;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device and its user, played through Robolectric's shadows: permissions, two camera2
 * cameras, a camera1 camera, an H.264 codec stand-in, a microphone; the screens that the SDK
 * starts, their buttons, and the frames, pictures and sound that the user gives them. The "face"
 * is a bright oval on a plain dark background.
 */
public final class Device {
    /**
     * The camera2 sensor's landscape size. Turned upright, the frame is 360 wide and 640 tall, and
     * face uses those portrait coordinates.
     */
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 360;
    /** Where the user holds the face, in the frame's portrait view; null holds none up. */
    public static volatile RectF face;
    /** True while the user holds the face still, as a photo held up to the camera. */
    public static volatile boolean holdStill;
    /** Bytes that the camera2 sensor adds after each row of its planes, as some devices do. */
    public static volatile int rowPadding;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resets the device for a run. It grants the SDK's permissions, adds back camera "0" and front
     * camera "1" that each offer only the 640x360 output, and clears the static user state.
     */
    public static void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.FLASHLIGHT);
        CameraManager cameras = app().getSystemService(CameraManager.class);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int id = 0; id < facings.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facings[id]);
            // The SDK turns each landscape frame by this angle to portrait, so deliverFrame draws
            // the scene already turned the other way.
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                    .newBuilder().addOutputSize(new Size(PREVIEW_WIDTH, PREVIEW_HEIGHT)).build());
            shadowOf(cameras).addCamera(String.valueOf(id), characteristics);
        }
        // The codec stand-in passes the frames through as its "encoded" samples.
        int frameBytes = PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2;
        // Input and output buffers hold 345600 bytes, which is one 640x360 frame at 1.5 bytes per
        // pixel. A larger frame would not fit the copy.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes,
                (in, out) -> out.put(in)));
        // A 440 Hz tone, at the pace of a real 16 kHz 16-bit microphone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the sine wave carries on without a jump from one buffer to the
            // next.
            private long sample = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Little-endian 16-bit samples, low byte first. An odd last byte is left as it was
                // but still counted in the returned size.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                // 32000 bytes make one second, so a 3200-byte read takes 100 ms of real time.
                sleep(size * 1000L / 32000);
                return size;
            }
        });
        // These fields are static and outlive a run, so each set-up clears them.
        face = null;
        holdStill = false;
        rowPadding = 0;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the flag again so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, as the user waits. */
    public static void wait(Duration duration) {
        // Moves the looper's virtual clock and runs what falls due, so a seven-second timer passes
        // without seven real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds; false when it does not within ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Real time, not the looper's virtual clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Conditions mostly wait on main-looper posts, so they run each turn. The sleep gives
            // the SDK's own threads time.
            idle();
            sleep(5);
        }
        return true;
    }

    /** Opens the screen that the SDK started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity openNextScreen() {
        idle();
        // Takes the intent off Robolectric's queue, so each started screen is opened once. An
        // intent with no component counts as no screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the screen through create, start and resume, as if it came to the
            // front.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens each screen that the SDK starts and does there what its user does, until the SDK
     * starts no more screens.
     */
    public static void useScreens() {
        // Stops at the first call that finds no started screen. A screen of another kind is opened
        // and left as it is.
        for (Activity screen = openNextScreen(); screen != null; screen = openNextScreen()) {
            if (screen instanceof camface) {
                passLiveness(screen);
            } else if (screen instanceof frmCameraCardScanner) {
                // At most 200 frames, about ten real milliseconds apart, until the scanner
                // finishes.
                for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
                    deliverCardFrame(true);
                    sleep(10);
                    idle();
                }
            } else if (screen instanceof frm_getSelfie) {
                press(screen, "Take");
            } else if (screen instanceof VoiceRecording) {
                // The user speaks (the microphone gives sound in real time), then the seven
                // seconds of the screen's timer run out.
                press(screen, "btnRecord");
                // Real time, for about 51200 bytes of tone. The eight virtual seconds then outlast
                // the timer.
                sleep(1600);
                wait(Duration.ofSeconds(8));
            }
        }
    }

    /** The camera surface appears, the user presses Start and holds the face in the oval. */
    public static void startLiveness(Activity screen) {
        showCameraSurface(screen);
        press(screen, "EditSendButton");
        faceInOval();
    }

    /** The user starts the liveness check and holds the face in the oval, moving a little unless held still. */
    public static void passLiveness(Activity screen) {
        startLiveness(screen);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            faceInOval();
            // Offsets 0, 1 and 2 shift the face a pixel at a time so frames differ. Held still,
            // every frame is the same.
            deliverFrame(holdStill ? 0 : i % 3);
        }
    }

    /** Presses the button with this text, or the view with this id name. */
    public static void press(Activity screen, String textOrId) {
        View root = screen.getWindow().getDecorView();
        // getIdentifier gives 0 for an unknown id name, and the visible text is searched instead.
        int id = screen.getResources().getIdentifier(textOrId, "id", screen.getPackageName());
        View button = id != 0 ? root.findViewById(id) : null;
        if (button == null) button = find(root, textOrId);
        if (button == null) throw new IllegalArgumentException("No button " + textOrId);
        button.performClick();
        idle();
    }

    /**
     * Depth-first in child order: the first TextView whose text matches wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The liveness screen's camera surface appears: its texture becomes available, then sized. */
    private static void showCameraSurface(Activity screen) {
        TextureView texture = screen.findViewById(screen.getResources().getIdentifier("cameraView", "id", screen.getPackageName()));
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // The listener is called by hand, so the screen must have set one. Each call is followed
        // by a looper run for what it posts.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        idle();
        texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, texture.getWidth(), texture.getHeight());
        idle();
    }

    /** The user holds the face in the middle of the oval that the liveness screen shows. */
    public static void faceInOval() {
        Rect oval = PublicVals.getPreviewRect();
        // Example: an oval of 300x400 gives a 180x234 face, because the height is capped at 1.3
        // times the width.
        float width = oval.width() * 0.6f, height = Math.min(oval.height() * 0.9f, width * 1.3f);
        // Keeps the face 2 px inside the right edge of the 360-wide portrait frame, but never left
        // of oval.left + 1. An oval Rect(30, 120, 330, 520) keeps x at 180.
        float x = Math.max(oval.left + 1, Math.min(oval.exactCenterX(), PREVIEW_HEIGHT - width / 2 - 2));
        face = new RectF(x - width / 2, oval.exactCenterY() - height / 2, x + width / 2, oval.exactCenterY() + height / 2);
    }

    /**
     * The camera2 sensor delivers one landscape frame of the scene (the frame's portrait view
     * mirrored and turned, as the SDK turns it back) and the SDK handles it.
     */
    public static void deliverFrame(float moved) {
        // Padding bytes at the end of each row stay 0.
        int stride = PREVIEW_WIDTH + rowPadding;
        byte[] y = new byte[stride * PREVIEW_HEIGHT];
        for (int row = 0; row < PREVIEW_HEIGHT; row++) {
            for (int col = 0; col < PREVIEW_WIDTH; col++) {
                // Turns the landscape pixel to the portrait view, so row 0, col 0 is portrait
                // (359, 639). moved shifts the face along portrait x.
                float px = PREVIEW_HEIGHT - 1 - row + moved, py = PREVIEW_WIDTH - 1 - col;
                y[row * stride + col] = (byte) (inFace(px, py) ? 200 : 40);
            }
        }
        // One byte short of stride × rows / 2, as interleaved planes end on their last chroma
        // sample. Without padding that is 640 × 180 − 1 = 115199 bytes. Chroma 128 is neutral, so
        // the frame is grey.
        byte[] chroma = new byte[stride * PREVIEW_HEIGHT / 2 - 1];
        java.util.Arrays.fill(chroma, (byte) 128);
        DeviceShadows.FrameReader.frame = new SensorImage(y, chroma, stride);
        boolean[] handled = {false};
        // Runs on the handler the SDK gave, and the listener must already be set.
        DeviceShadows.FrameReader.handler.post(() -> {
            DeviceShadows.FrameReader.listener.onImageAvailable(DeviceShadows.FrameReader.reader);
            handled[0] = true;
        });
        // waitFor also runs the main looper, so this works whether or not the handler is on the
        // main thread.
        waitFor(() -> handled[0]);
        idle();
    }

    private static boolean inFace(float x, float y) {
        // Read once, because another thread may set face to null while the frame is drawn.
        RectF f = face;
        if (f == null) return false;
        float dx = (x - f.centerX()) / (f.width() / 2), dy = (y - f.centerY()) / (f.height() / 2);
        return dx * dx + dy * dy <= 1;
    }

    /** A YUV 4:2:0 image with interleaved chroma planes, as camera2 sensors give it. */
    static final class SensorImage extends Image {
        private final Plane[] planes;

        /**
         * U and V share one array with pixel stride 2, so they read as interleaved.
         */
        SensorImage(byte[] luma, byte[] chroma, int rowStride) {
            planes = new Plane[]{plane(luma, 1, rowStride), plane(chroma, 2, rowStride), plane(chroma, 2, rowStride)};
        }

        private static Plane plane(byte[] data, int pixelStride, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // A fresh wrapper on each call, starting at position 0 over the same bytes.
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return PREVIEW_WIDTH;
        }

        @Override
        public int getHeight() {
            return PREVIEW_HEIGHT;
        }

        @Override
        public long getTimestamp() {
            // Each frame is stamped at delivery, so later frames have later times.
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    /** The camera1 preview: one NV21 frame with the face (or none) in the screen's focus band. */
    public static void deliverCardFrame(boolean withFace) {
        // The camera whose preview callback was set last. It is null until a screen sets one.
        Camera camera = DeviceShadows.PictureCamera.current();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, 0, size.width * size.height, (byte) 40);
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (withFace) {
            // The focus band runs across the sensor's x axis; the face sits in its middle.
            int cx = size.width / 2, cy = size.height / 2, rx = size.width / 12, ry = size.height / 6;
            // For a 640x480 preview the ellipse is centred at (320, 240) with radii 53 and 80.
            for (int row = cy - ry; row <= cy + ry; row++) {
                for (int col = cx - rx; col <= cx + rx; col++) {
                    float dx = (col - cx) / (float) rx, dy = (row - cy) / (float) ry;
                    if (dx * dx + dy * dy <= 1) nv21[row * size.width + col] = (byte) 200;
                }
            }
        }
        // Calls the screen's callback on this thread.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** The JPEG picture that the camera takes: the face on a plain background. */
    static byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 190, 160));
        canvas.drawOval(new RectF(width * 0.3f, height * 0.2f, width * 0.7f, height * 0.8f), paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
