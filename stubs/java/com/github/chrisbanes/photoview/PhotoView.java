/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), an ImageView that zooms and pans its
 * image. This plain one shows the image fitted to the view under a zoom/pan matrix that callers can
 * read and set, and reports taps on the image relative to the image as drawn. The library's own
 * pinch zoom is left out: setMaximumScale is accepted without effect.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        attacher = new PhotoViewAttacher(this);
        attacher.update();
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    public void setMaximumScale(float maximumScale) {
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    /**
     * Sets the zoom/pan matrix that is applied over the fitted image, and redraws.
     */
    public void setDisplayMatrix(Matrix matrix) {
        attacher.setSuppMatrix(matrix);
    }

    /**
     * A new image starts unzoomed, as in the library.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null)
            attacher.update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attacher.update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return attacher.onTouch(event);
    }
}
