/*
 * Turns one-finger drags and two-finger pinches on an ImageView into a shared display matrix, and
 * turns drags past an edge into next, previous or close actions. onTouch edits imageMatrix from a
 * copy saved in savedMatrix when the gesture starts. Dragging sideways fades in a preview of the
 * neighbouring bitmap on slideView, and dragging up fades in the overlay. When the fingers lift,
 * Settler runs frame by frame on the view's message queue, pulling scale and position back into
 * range, and any action that was armed is reported to the SlideListener. showBitmap must run
 * before gestures, because the size and scale limits that every bound uses come from it.
 */
package com.galnemex.tcgbase;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageTouchHandler implements View.OnTouchListener {
    /**
     * Adds scale and translation access on top of Matrix, reusing one 9-value buffer for every
     * read and write. getScale reads only the X scale, so callers rely on the matrix having equal
     * X and Y scale and no rotation.
     */
    private class ImageMatrix extends Matrix {
        private float[] values = new float[9];

        public float getScale() {
            getValues(values);
            return values[Matrix.MSCALE_X];
        }

        /**
         * Writes both scale entries in place and leaves the translation untouched, so the image
         * grows from the top-left corner and not from a pivot.
         */
        public void setUniformScale(float scale) {
            getValues(values);
            values[Matrix.MSCALE_X] = scale;
            values[Matrix.MSCALE_Y] = scale;
            setValues(values);
        }

        /**
         * Returns a new PointF, so callers may keep it while the matrix changes.
         */
        public PointF getTranslation() {
            getValues(values);
            return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }

        public void setTranslation(float dx, float dy) {
            getValues(values);
            values[Matrix.MTRANS_X] = dx;
            values[Matrix.MTRANS_Y] = dy;
            setValues(values);
        }

        /**
         * Each single-axis setter reloads the buffer first, so the other axis keeps its current
         * value.
         */
        public void setTranslationX(float dx) {
            getValues(values);
            values[Matrix.MTRANS_X] = dx;
            setValues(values);
        }

        public void setTranslationY(float dy) {
            getValues(values);
            values[Matrix.MTRANS_Y] = dy;
            setValues(values);
        }
    }

    private enum TouchMode {
        eImageTouchMode_None,
        eImageTouchMode_Drag,
        eImageTouchMode_Zoom
    }

    /**
     * Set while a drag is in progress and acted on only when the fingers lift, so dragging back
     * into range disarms it.
     */
    private enum PendingAction { None, Next, Prev, Close }

    private FrameLayout container;
    /**
     * Shared by reference with Settler, so the settle animation and touch handling both edit this
     * same instance.
     */
    private ImageMatrix imageMatrix = new ImageMatrix();
    /**
     * Copy of imageMatrix taken at each finger-down, so drag and pinch offsets are applied to the
     * starting state and do not build up across move events.
     */
    private ImageMatrix savedMatrix = new ImageMatrix();
    /**
     * Fit matrices for the neighbour bitmaps, used as the starting point for the preview scale.
     */
    private ImageMatrix nextMatrix = new ImageMatrix();
    private ImageMatrix prevMatrix = new ImageMatrix();
    /**
     * Working copy written into slideView on each preview update.
     */
    private ImageMatrix slideMatrix = new ImageMatrix();

    /**
     * Pixel size of the current bitmap; zero when no bitmap is shown.
     */
    PointF imageSize = new PointF();
    PointF viewSize = new PointF();

    /**
     * fitScale fits the bitmap to the view; the settle range is half to twice that value.
     */
    private float fitScale = 0.f;
    private float minScale = 0.f;
    private float maxScale = 0.f;

    /**
     * Fraction of the preview fade a sideways drag must reach before the next or previous action
     * is armed.
     */
    private final float swipeThreshold = 0.4f;

    private PendingAction pendingAction = PendingAction.None;

    private TouchMode touchMode = TouchMode.eImageTouchMode_None;

    PointF startPoint = new PointF();
    PointF zoomCenter = new PointF();
    /**
     * Finger spacing at pinch start; zoom divides by it, so it is only updated when it exceeds 5
     * pixels.
     */
    float startDistance = 1.f;

    private ImageView imageView = null;
    private ImageView slideView = null;

    private Bitmap currentBitmap = null;
    private Bitmap nextBitmap = null;
    private Bitmap prevBitmap = null;

    private SlideListener slideListener = null;

    private Settler settler;
    /**
     * Optional view behind the container, faded in by upward drags; every use checks it for null.
     */
    private View overlayView = null;

    public interface SlideListener {
        enum SlideDirection {
            eSlideDirection_Next,
            eSlideDirection_Prev,
            eSlideDirection_Close
        }

        void onSlide(SlideDirection direction);
    }

    /**
     * Settler takes imageMatrix and zoomCenter by reference, so later pinches change the pivot it
     * reads when it starts.
     */
    public ImageTouchHandler(ImageHost host) {
        overlayView = host.getOverlayView();

        settler = new Settler();
        settler.setMatrix(imageMatrix);
        settler.setPivot(zoomCenter);

        attachViews(host.getContainer(), host.getImageView(), host.getSlideView());
        // The view height excludes the status bar, so fit scales and bounds cover only the area
        // below it.
        AppConfig.getInstance().addLayoutListener(new AppConfig.LayoutListener() {
            @Override
            public void onLayoutChanged(AppConfig.LayoutInfo info) {
                Point viewSize = new Point(info.screenWidth, info.screenHeight - info.statusBarHeight);
                setViewSize(viewSize);
            }
        });
    }

    public void setSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    /**
     * Must be given non-null views, since the scale types are set at once; MATRIX scale type is
     * needed for setImageMatrix to take effect.
     */
    public void attachViews(FrameLayout container, ImageView mainView, ImageView slideView) {
        this.container = container;
        this.imageView = mainView;
        this.slideView = slideView;

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        slideView.setScaleType(ImageView.ScaleType.MATRIX);
        settler.setImageView(imageView);
    }

    public void setViewSize(Point newSize) {
        viewSize.x = newSize.x;
        viewSize.y = newSize.y;
    }

    /**
     * Animates imageMatrix back into range: first the scale into [minScale, maxScale], then the
     * translation into bounds, re-posting itself on the view until nothing changes or stop is
     * called.
     */
    private class Settler implements Runnable {
        private ImageView imageView;
        private ImageMatrix matrix;
        private PointF lastPivot = new PointF();
        private PointF pivot;
        private Boolean running = false;
        private float minScale;
        private float maxScale;
        private long lastFrameTime;

        public Settler() {
        }

        public void setImageView(ImageView view) {
            imageView = view;
        }

        public void setMatrix(ImageMatrix matrix) {
            this.matrix = matrix;
        }

        public void setScaleRange(float min, float max) {
            this.minScale = min;
            this.maxScale = max;
        }

        public void setPivot(PointF pivot) {
            this.pivot = pivot;
        }

        /**
         * Each pass makes one step from the real time since the last frame, so the speed does not
         * depend on the frame rate.
         */
        @Override
        public void run() {
            if ( running ) {
                float scale = matrix.getScale();
                PointF translation = matrix.getTranslation();

                long currentTime = System.currentTimeMillis();
                long timeDelta = currentTime - lastFrameTime;
                lastFrameTime = currentTime;

                // timeFactor is 1 per 100 ms; for example 16 ms gives 0.16.
                float timeFactor = (float) timeDelta / 100.f;
                Boolean repeat = false;
                // Shrink speed grows with how far over the limit the scale is; with maxScale 2,
                // scale 3 and timeFactor 0.16 the step is 3/2*10*0.16 = 2.4.
                float shrinkStep = scale / maxScale * 10.f * timeFactor;

                // Continuing the example, the delta is min(3-2, 2.4) = 1, so scale becomes 2 and
                // postScale applies 2/3 about the pivot copied at start.
                if ( scale > maxScale ) {
                    repeat = true;
                    float scaleDelta = Math.min(scale - maxScale, shrinkStep);
                    scale -= scaleDelta;
                    float factor = scale / (scale + scaleDelta);
                    matrix.postScale(factor, factor, lastPivot.x, lastPivot.y);
                } else if ( scale < minScale ) {
                    // Growth step is minScale/scale*timeFactor; with minScale 0.5, scale 0.3 and
                    // timeFactor 0.16 it is about 0.27, capped at 0.2, which lands exactly on 0.5.
                    repeat = true;
                    float scaleDelta = Math.min(minScale - scale, minScale / scale * timeFactor);
                    scale += scaleDelta;
                    float factor = scale / (scale - scaleDelta);
                    matrix.postScale(factor, factor, lastPivot.x, lastPivot.y);
                }

                // Position is only corrected once the scale is in range, because the translation
                // read above is from before any scaling in this pass.
                if (!repeat) {

                    // Horizontal scroll
                    PointF scaledFullSize = new PointF(imageSize.x * scale, imageSize.y * scale);
                    float halfWidth = 0.5f * scaledFullSize.x;
                    float halfHeight = 0.5f * scaledFullSize.y;
                    // The x bounds keep at least half the scaled image on screen: translation
                    // stays between -halfWidth and viewSize.x - halfWidth, moving at most 1000
                    // pixels per 100 ms.
                    if (translation.x < -1.f * halfWidth) {
                        repeat = true;
                        float delta = Math.min(Math.abs(translation.x - (-1.f * halfWidth)), timeFactor * 1000.f);
                        matrix.setTranslationX(translation.x + delta);
                    } else if (translation.x > viewSize.x - halfWidth) {
                        repeat = true;
                        float delta = Math.min(translation.x - (viewSize.x - halfWidth), timeFactor * 1000.f);
                        matrix.setTranslationX(translation.x - delta);
                    }

                    // The y bounds follow the same rule; the lower limit reduces to viewSize.y -
                    // halfHeight.
                    if (translation.y < -1.f * halfHeight) {
                        repeat = true;
                        float delta = Math.min(Math.abs(translation.y - (-1.f * halfHeight)), timeFactor * 1000.f);
                        matrix.setTranslationY(translation.y + delta);
                    } else if (translation.y > viewSize.y - (scaledFullSize.y - halfHeight)) {
                        repeat = true;
                        float delta = Math.min(translation.y - (viewSize.y - (scaledFullSize.y - halfHeight)), timeFactor * 1000.f);
                        matrix.setTranslationY(translation.y - delta);
                    }
                }

                // Once no correction was needed the loop ends by not re-posting; stop ends it at
                // the next frame even if corrections remain.
                if (repeat) {
                    imageView.setImageMatrix(matrix);
                    imageView.post(this);
                }
            }
        }

        /**
         * The pivot is copied, so a later change to zoomCenter does not move a settle already in
         * progress; the copy is made before the posted run can execute on the UI thread.
         */
        public void start() {
            lastFrameTime = System.currentTimeMillis();
            running = true;
            imageView.post(this);
            lastPivot.x = pivot.x;
            lastPivot.y = pivot.y;
        }

        public void stop() {
            running = false;
        }
    }

    /**
     * createFitMatrix returns null for a null bitmap, and Matrix.set(null) resets to identity.
     */
    public void setNextBitmap(Bitmap bmp) {
        nextBitmap = bmp;
        Matrix m = createFitMatrix(nextBitmap);
        nextMatrix.set(m);
    }

    public void setPrevBitmap(Bitmap bmp) {
        prevBitmap = bmp;
        Matrix m = createFitMatrix(bmp);
        prevMatrix.set(m);
    }

    /**
     * With preserveZoom the scale is rescaled so the on-screen width stays the same: an old width
     * of 500 at scale 2 followed by a new width of 1000 gives factor 0.5 and scale 1.
     */
    public void showBitmap(Bitmap bmp, boolean preserveZoom) {
        currentBitmap = bmp;
        if ( currentBitmap != null ) {
            if ( preserveZoom ) {
                PointF fullSize = new PointF(bmp.getWidth(), bmp.getHeight());
                // imageSize still holds the previous bitmap here; it is updated only after the
                // matrices.
                float zoomFactor = imageSize.x / fullSize.x;
                this.imageMatrix.setUniformScale(this.imageMatrix.getScale() * zoomFactor);
                this.savedMatrix.setUniformScale(this.savedMatrix.getScale() * zoomFactor);
            } else {
                Matrix m = createFitMatrix(bmp);
                this.imageMatrix.set(m);
            }
            this.imageView.setImageMatrix(this.imageMatrix);

            imageSize.x = bmp.getWidth();
            imageSize.y = bmp.getHeight();

            // Limits are recomputed from the new bitmap and passed to Settler below in both
            // branches.
            fitScale = computeFitScale(imageSize);
            minScale = 0.5f * fitScale;
            maxScale = 2.0f * fitScale;
        } else {
            // Matrix.set(null) resets to identity, and the zero limits are passed to Settler as
            // well.
            this.imageMatrix.set(null);
            this.imageView.setImageMatrix(this.imageMatrix);

            imageSize.x = 0.f;
            imageSize.y = 0.f;

            fitScale = 0.f;
            minScale = 0.f;
            maxScale = 0.f;
        }

        settler.setScaleRange(minScale, maxScale);
    }

    /**
     * Centres only along an axis where the scaled image is smaller than the view; a larger axis
     * gets offset 0 and stays aligned to the top or left.
     */
    private PointF computeCenterOffset(PointF size, float scale) {
        PointF offset = new PointF();

        PointF newSize = new PointF(size.x * scale, size.y * scale);
        if ( newSize.x < viewSize.x ) {
            offset.x = ( viewSize.x - newSize.x ) / 2.0f;
        }

        if ( newSize.y < viewSize.y ) {
            offset.y = ( viewSize.y - newSize.y ) / 2.0f;
        }

        return offset;
    }

    /**
     * Returns null for a null bitmap; otherwise scale to fit, then translate to centre.
     */
    private Matrix createFitMatrix(Bitmap bitmap) {
        Matrix result = null;
        if ( bitmap != null ) {
            result = new Matrix();
            PointF imageSize = new PointF(bitmap.getWidth(), bitmap.getHeight());
            float scale = computeFitScale(imageSize);
            PointF offset = computeCenterOffset(imageSize, scale);
            result.reset();
            result.setScale(scale, scale);
            result.postTranslate(offset.x, offset.y);
        }

        return result;
    }

    /**
     * Fits to the shorter view side: in a 1080x1920 view a 540-wide image gets 1080/540 = 2,
     * whatever its height. A null size gives 1.
     */
    private float computeFitScale(PointF imageSize) {
        Log.d("ImageTouch", "View size: " + viewSize.toString());

        float result = 1.0f;
        if ( imageSize != null ) {
            if ( viewSize.x < viewSize.y ) {
                result = viewSize.x / imageSize.x;
            } else {
                result = viewSize.y / imageSize.y;
            }
        }

        return result;
    }

    /**
     * The preview grows from nothing to full size as alpha goes from 0 to 1, centred in the view;
     * its base scale comes from the fit matrix given with the bitmap.
     */
    private void showSlideBitmap(Bitmap bitmap, ImageMatrix base, float alpha) {
        if ( bitmap != null ) {
            slideView.setImageBitmap(bitmap);

            slideMatrix.set(base);
            // Offset is recomputed from the reduced scale, so the preview stays centred while it
            // grows.
            float scale = base.getScale() * alpha;

            PointF size = new PointF(bitmap.getWidth(), bitmap.getHeight());
            PointF offset = computeCenterOffset(size, scale);
            slideMatrix.setUniformScale(scale);
            slideMatrix.setTranslation(offset.x, offset.y);

            slideView.setImageMatrix(slideMatrix);
            slideView.setAlpha(alpha);
        }
    }

    /**
     * Changes under 0.05 are skipped. The alpha property is set to 1 first, so the view stays
     * opaque when the animation, which does not persist, ends.
     */
    private void fadeView(View view, float from, float to, long duration) {
        if ( Math.abs(from - to) > 0.05f ) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(from, to);
            fadeAnimation.setInterpolator(new DecelerateInterpolator());
            fadeAnimation.setDuration(duration);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeAnimation);

            view.setAlpha(1.0f);
            view.startAnimation(animation);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:   // first finger down only
                // Every drag is measured from this saved matrix and start point.
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                imageView.requestFocusFromTouch();
                touchMode = TouchMode.eImageTouchMode_Drag;
                break;

            case MotionEvent.ACTION_UP: // first finger lifted
            case MotionEvent.ACTION_POINTER_UP: // second finger lifted
                // ACTION_POINTER_UP also ends the gesture, so the finger left after a pinch no
                // longer drags until a new ACTION_DOWN.
                touchMode = TouchMode.eImageTouchMode_None;

                // On Close the overlay is left as the drag set it, so the container does not fade
                // back before the listener reacts.
                if ( pendingAction != PendingAction.Close && overlayView != null ) {
                    overlayView.setVisibility(View.INVISIBLE);
                    overlayView.setAlpha(0.f);
                    fadeView(container, container.getAlpha(), 1.0f, 500);
                }

                // Settling starts on every release, pulling the image back from any edge it was
                // dragged past.
                settler.start();
                slideView.setAlpha(0.f);

                // Next drops the current and previous bitmaps and Prev the current and next,
                // leaving the one that becomes current; pendingAction is cleared only here.
                if ( slideListener != null && pendingAction != PendingAction.None ) {
                    // Skip transition on Close, it's already done
                    switch ( pendingAction ) {
                        case Next:
                            imageView.setImageBitmap(null);
                            slideView.setImageBitmap(null);
                            currentBitmap = null;
                            prevBitmap = null;
                            slideListener.onSlide(SlideListener.SlideDirection.eSlideDirection_Next);
                            break;
                        case Prev:
                            imageView.setImageBitmap(null);
                            slideView.setImageBitmap(null);
                            currentBitmap = null;
                            nextBitmap = null;
                            slideListener.onSlide(SlideListener.SlideDirection.eSlideDirection_Prev);
                            break;
                        case Close:
                            slideListener.onSlide(SlideListener.SlideDirection.eSlideDirection_Close);
                            if ( overlayView != null ) {
                                overlayView.setVisibility(View.INVISIBLE);
                                overlayView.setAlpha(0.f);
                            }
                            container.setAlpha(1.f);
                            break;
                    }
                    pendingAction = PendingAction.None;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:   // first and second finger down
                // getPinchDistance gives 0 with one pointer, so zoom mode needs two fingers over 5
                // pixels apart.
                startDistance = getPinchDistance(event);
                if (startDistance > 5.0f) {
                    savedMatrix.set(imageMatrix);
                    computeMidpoint(zoomCenter, event);
                    touchMode = TouchMode.eImageTouchMode_Zoom;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Translation is the saved start plus the total finger movement, and the bounds
                // use the current scale, matching Settler's x bounds.
                if ( touchMode == TouchMode.eImageTouchMode_Drag ) {
                    float scale = imageMatrix.getScale();
                    PointF translation = savedMatrix.getTranslation();
                    PointF delta = new PointF(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    PointF newTranslation = new PointF(translation.x + delta.x, translation.y + delta.y);
                    PointF fullSize = new PointF(imageSize.x * scale, imageSize.y * scale);

                    // Settling is stopped so it does not fight the finger.
                    settler.stop();
                    imageMatrix.setTranslation(newTranslation.x, newTranslation.y);

                    float halfWidth = 0.5f * fullSize.x;
                    float threeQuaterHeight = 0.75f * fullSize.y;
                    float halfHeight = 0.5f * fullSize.y;

                    // Past the left bound, alpha is the clamped position of newTranslation.x
                    // between -halfWidth and -fullSize.x, and it fades in the next bitmap.
                    if ( newTranslation.x < -1.f * halfWidth ) {
                        // Scroll Image to the left
                        float alpha = MathUtils.clamp(MathUtils.inverseLerp(
                                newTranslation.x,
                                -1.f * halfWidth,
                                -1.f * fullSize.x), 0.f, 1.f);

                        showSlideBitmap(nextBitmap, nextMatrix, alpha);
                        // Once armed, the action stays set while the drag continues out, and is
                        // cleared only if the image returns inside the bounds.
                        if ( alpha >= swipeThreshold ) {
                            pendingAction = PendingAction.Next;
                        }
                    } else if ( newTranslation.x > viewSize.x - halfWidth ) {
                        // Scroll Image to the right
                        float alpha = MathUtils.clamp(MathUtils.inverseLerp(
                                newTranslation.x,
                                viewSize.x - halfWidth,
                                viewSize.x), 0.f, 1.f);

                        // The mirror case on the right shows the previous bitmap, with alpha
                        // measured between viewSize.x - halfWidth and viewSize.x.
                        showSlideBitmap(prevBitmap, prevMatrix, alpha);
                        if ( alpha >= swipeThreshold ) {
                            pendingAction = PendingAction.Prev;
                        }
                    } else if ( newTranslation.y < -1.f * halfHeight ) {
                        // Fade in Scene behind this one
                        float alpha = MathUtils.clamp(MathUtils.inverseLerp(
                                newTranslation.y,
                                -1.f * halfHeight,
                                -1.f * threeQuaterHeight), 0.f, 1.f);

                        // Upward drag: alpha is measured between -halfHeight and
                        // -threeQuaterHeight.
                        if ( overlayView != null ) {
                            if ( alpha > 0.f && overlayView.getVisibility() == View.INVISIBLE ) {
                                overlayView.setVisibility(View.VISIBLE);
                            }

                            overlayView.setAlpha(alpha * 0.75f);
                            // The container stays fully opaque until alpha reaches 0.4 and falls
                            // to 0.4 at alpha 1; below 0.4 the value is above 1.
                            container.setAlpha(1.f - (alpha - 0.4f));
                        }

                        // Close needs a deeper drag than sideways actions: 0.7 of the upward
                        // range.
                        if ( alpha >= 0.7f ) {
                            pendingAction = PendingAction.Close;
                        }
                        break;
                    } else {
                        // Back inside all bounds: any armed action is dropped and previews are
                        // hidden.
                        pendingAction = PendingAction.None;
                        slideView.setAlpha(0.f);

                        if ( overlayView != null ) {
                            overlayView.setVisibility(View.INVISIBLE);
                            overlayView.setAlpha(0.f);
                            fadeView(container, container.getAlpha(), 1.0f, 500);
                        }
                    }
                } else if ( touchMode == TouchMode.eImageTouchMode_Zoom ) {
                    float newDistance = getPinchDistance(event);
                    if (newDistance > 5f) {
                        // Ratio to the starting spacing, applied to the saved matrix each move:
                        // 100 pixels growing to 150 gives 1.5x about the pinch midpoint.
                        float scale = newDistance / startDistance;
                        settler.stop();
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
                    }
                }
                break;
        }

        // Applies the matrix after every event, so each branch only has to update imageMatrix.
        view.setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Determine the space between the first two fingers
     */
    private float getPinchDistance(MotionEvent event) {
        // Uses only pointers 0 and 1; returns 0 with a single pointer.
        if ( event.getPointerCount() > 1 ) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x * x + y * y);
        } else {
            return 0.f;
        }
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void computeMidpoint(PointF destination, MotionEvent event) {
        // With one pointer the midpoint falls back to that finger's position.
        if ( event.getPointerCount() > 1 ) {
            destination.set(
                    (event.getX(0) + event.getX(1)) / 2.f,
                    (event.getY(0) + event.getY(1)) / 2.f);
        } else {
            destination.set(
                    event.getX(0),
                    event.getY(0));
        }
    }
}
