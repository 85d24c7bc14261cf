/*
 * Draws the face-capture overlay on a translucent surface kept above the camera preview: a white
 * mask with an oval hole, an accent ring round the hole, and a band of guide text at the top.
 * drawSmallOval and drawLargeOval pick a size ratio and a random offset, and drawFaceOval clamps
 * the oval into the texture bounds and publishes it in both screen and preview-frame coordinates.
 * The first onDraw only schedules a RedrawTask that posts invalidate() every 500 ms, and each
 * later onDraw repaints the text band from the current guide message.
 */
package com.quadatix.detect_liveface;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quadatix.othertools.LocalizedStrings;
import com.quadatix.othertools.PublicVals;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class FaceOverlayView extends SurfaceView {

    /**
     * The timer and the started flag are static, so every instance shares them; the constructor
     * clears started so each new view schedules its own task on its first draw.
     */
    private static Timer timer = new Timer();
    private static boolean started = false;
    private final SurfaceHolder holder;
    private static FaceOverlayView instance;
    private Paint fillPaint;
    private Paint clearPaint;

    private static Rect touchArea;
    /**
     * Band painted by the previous onDraw, whose height decides whether the old area is blanked
     * first.
     */
    private Rect lastTextRect = null;
    private TextPaint textPaint;
    private String text = null;
    /**
     * Offset of the previous oval, which randomPoint moves away from; drawSmallOval clears it.
     */
    private Point lastPoint = null;
    private TimerTask redrawTask;

    public FaceOverlayView(Activity activity) {
        super(activity.getBaseContext());
        holder = getHolder();
        // A translucent surface, so the cut-out oval shows the preview beneath.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        // SurfaceView skips onDraw by default; this lets invalidate() from the redraw task reach
        // onDraw.
        setWillNotDraw(false);
        lastTextRect = new Rect(0, 0, 0, 0);
        text = "";
        instance = this;

        fillPaint = new Paint();
        fillPaint.setColor(PublicVals.getTitleColor());
        fillPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setColor(Color.WHITE);
        clearPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(PublicVals.getTitleTextColor());
        textPaint.setTextSize(50f);

        started = false;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first draw only starts the periodic redraw timer
        if (!started) {
            // Delay and period are both 500 ms, and this first call paints no text.
            timer.schedule(redrawTask = new RedrawTask(), 500, 500);
            started = true;
            return;
        }

        String message;
        // Nothing is drawn while no guide message is set; the text keeps its previous value.
        if (null != (message = PublicVals.getGuideMessage())) {
            text = message;
        } else {
            return;
        }

        int width = getWidth();
        // Half of the 10% left beside a 90% text width; for width 1080 the margin is (1080 - 972)
        // / 2 = 54 px on each side.
        int margin = (int) ((width - (width * 0.9)) / 2);
        // Lines wrap within that width, centred, at 1.3 times normal spacing; the layout height
        // sets the band height.
        StaticLayout layout = new StaticLayout(text.subSequence(0, text.length()), textPaint, width - margin * 2, Layout.Alignment.ALIGN_CENTER, 1.3f, 0.0f, false);
        Rect lastRect = lastTextRect;

        Rect bounds = new Rect(margin, 10, width - margin, layout.getHeight() + 10);

        // When the band height changes, the old area is painted white first so that no rows from
        // the taller text stay on screen.
        // A surface that is not there yet, or no longer, gives no canvas, and nothing is drawn.
        if (lastRect.height() > 0 && lastRect.height() != bounds.height()) {
            Canvas clearCanvas = this.holder.lockCanvas(lastTextRect);
            if (clearCanvas != null) {
                // The locked canvas uses surface coordinates and is clipped to the locked area, so
                // drawing from the origin covers exactly the old band.
                clearCanvas.drawRect(0, 0, lastTextRect.right, lastTextRect.bottom, clearPaint);
                this.holder.unlockCanvasAndPost(clearCanvas);
            }
        }
        lastTextRect.set(bounds);

        Canvas textCanvas = this.holder.lockCanvas(bounds);
        if (textCanvas == null) return;
        textCanvas.drawRect(0, 0, bounds.right - 1, bounds.bottom - 1, fillPaint);
        // Moves the layout's origin to the band's top-left corner, 10 px below the top.
        textCanvas.translate(margin, 10);
        layout.draw(textCanvas);
        this.holder.unlockCanvasAndPost(textCanvas);

    }

    // The redraw task of a view that has left the window is cancelled, so the timer no longer
    // holds the view and its context.
    @Override
    protected void onDetachedFromWindow() {
        if (redrawTask != null) {
            redrawTask.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Every event is consumed; only a down event inside touchArea acts, opening the website with
     * the activity PublicVals holds.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                if (touchArea != null && touchArea.contains((int) x, (int) y)) {
                    PublicVals.openWebsite(PublicVals.getCamFace());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                x = event.getX();
                y = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    float smallRatio = 0.49f;
    int strokeWidth = 20;


    /**
     * Returns false, leaving the published rectangles unchanged, when the surface is invalid or
     * gives no canvas. With texture bounds (0, 0, 1000, 1500), a 1000 x 1500 overlay, fraction
     * 0.85 and no offset: width 850, height min(1360, 1500) = 1360, left 75, top 70.
     */
    private boolean drawFaceOval(final float fraction, final int offsetX, final int offsetY, final int strokeWidth) {
        if (!this.holder.getSurface().isValid()) return false;
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return false;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int canvasWidth = PublicVals.getOverlayLayout().getWidth();
        int canvasHeight = PublicVals.getOverlayLayout().getHeight();

        Rect bounds = PublicVals.getTextureBounds();
        int ovalWidth = (int) Math.min(bounds.width() * fraction, bounds.width());
        int ovalHeight = (int) Math.min(ovalWidth * 1.6f, bounds.height());
        // The clamp keeps the oval inside the texture bounds; a large offset pins it to the
        // nearest edge.
        int left = Math.min(Math.max(offsetX + (canvasWidth - ovalWidth) / 2, bounds.left), bounds.right - ovalWidth);
        int top = Math.min(Math.max(offsetY + (canvasHeight - ovalHeight) / 2, bounds.top), bounds.bottom - ovalHeight);
        int right = left + ovalWidth;
        int bottom = top + ovalHeight;

        Rect faceRect = new Rect();
        faceRect.left = left;
        faceRect.top = top;
        faceRect.right = right;
        faceRect.bottom = bottom;
        PublicVals.setFaceRect(faceRect);

        // Map the oval from screen coordinates to preview-frame coordinates
        float scale = PublicVals.getFaceSize().height * 1.0f / bounds.height();
        // Continuing the example with a 720 x 1080 face size, both scales are 0.72 and the oval
        // maps to (54, 50, 666, 1029).
        float scaleW = PublicVals.getFaceSize().width * 1.0f / bounds.width();
        Rect previewRect = new Rect((int) ((left - bounds.left) * scaleW), (int) ((top - bounds.top) * scale), (int) ((right - bounds.left) * scaleW), (int) ((bottom - bounds.top) * scale));
        PublicVals.setPreviewRect(previewRect);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);

        RectF oval = new RectF();
        oval.set(left, top, right, bottom);

        // Cut the oval out of a white mask
        canvas.drawOval(oval, paint);
        // SRC_OUT keeps white only where nothing was drawn, so the red oval itself turns
        // transparent.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_OUT);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(PublicVals.getAccentColor());
        // The stroke is centred on this enlarged path, so the ring lies from half to one and a
        // half stroke widths outside the hole.
        oval.set(left - strokeWidth, top - strokeWidth, right + strokeWidth, bottom + strokeWidth);
        canvas.drawOval(oval, paint);

        this.holder.unlockCanvasAndPost(canvas);
        return true;
    }

    /**
     * Timer tasks run on the timer's own thread, so invalidate() is posted to the main looper.
     */
    final class RedrawTask extends TimerTask {
        @Override
        public final void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    invalidate();
                }
            });
        }
    }

    /**
     * Returns 0 to max - 1; Random.nextInt throws IllegalArgumentException when max is not
     * positive.
     */
    private static int randomInt(int max) {
        return new Random().nextInt(max);
    }

    private static int randomSigned(int max) {
        int ret = randomInt(max);
        return randomInt(2) == 0 ? ret * -1 : ret;
    }

    /**
     * Session mode 3 or lower always centres the oval and leaves lastPoint untouched. Otherwise up
     * to 100 candidates are tried for one farther from lastPoint than the mean of the limits, e.g.
     * limits 216 and 274 give 245 px; failing that, a fresh point is returned unchecked and not
     * stored.
     */
    private Point randomPoint(int wlimit, int hlimit) {

        if (PublicVals.getSessionMode() <= 3)
            return new Point(0, 0);

        Point p1 = new Point(randomSigned(wlimit), randomSigned(hlimit));
        if (lastPoint == null) {
            lastPoint = p1;
            return p1;
        }
        // Try to find a point far enough from the previous one
        for (int i = 0; i < 100; i++) {
            Point p2 = new Point(randomSigned(wlimit), randomSigned(hlimit));
            double distance = Math.sqrt(Math.pow(p2.x - lastPoint.x, 2) + Math.pow(p2.y - lastPoint.y, 2));
            if (distance > (wlimit + hlimit) / 2f) {
                lastPoint = p2;
                return p2;
            }
        }
        return new Point(randomSigned(wlimit), randomSigned(hlimit));
    }

    /**
     * Limits are a fifth of the overlay width and a seventh of its height, e.g. 1080 x 1920 gives
     * offsets within ±215 and ±273 px.
     */
    public final boolean drawSmallOval() {
        lastPoint = null;
        PublicVals.getActionButton().setText(LocalizedStrings.getString("KeyStart"));
        PublicVals.getActionButton().setVisibility(View.VISIBLE);
        PublicVals.getActionButton().setBackgroundColor(PublicVals.getButtonColor());
        Point p = randomPoint(PublicVals.getOverlayLayout().getWidth() / 5, PublicVals.getOverlayLayout().getHeight() / 7);
        float ratio = PublicVals.getSessionMode() == 4 ? smallRatio : 0.54f;
        return drawFaceOval(ratio, p.x, p.y, strokeWidth);
    }

    /**
     * lastPoint is kept, so above mode 3 the large oval is pushed away from the small one; mode 4
     * keeps the small ratio and stroke.
     */
    public final boolean drawLargeOval() {
        PublicVals.getActionButton().setVisibility(View.INVISIBLE);
        Point p = randomPoint(PublicVals.getOverlayLayout().getWidth() / 5, PublicVals.getOverlayLayout().getHeight() / 7);
        float ratio = 0.85f;
        int stroke = 30;
        if (PublicVals.getSessionMode() == 4) {
            ratio = smallRatio;
            stroke = strokeWidth;
        }
        return drawFaceOval(ratio, p.x, p.y, stroke);
    }

}
