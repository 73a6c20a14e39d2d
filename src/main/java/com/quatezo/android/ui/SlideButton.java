/*
 * Custom view with a draggable thumb over a background drawable and a set of rectangular target
 * zones given as fractions of the view size. Touch moves the thumb, and while the thumb sits
 * inside a zone, the matching part of a pre-rendered highlight image is drawn over the background.
 * A release 100 ms or more after touch-down reports the zone under the thumb to the
 * ThumbReachListener and sends the thumb back to its resting point; a quicker release reports a
 * tap to the ThumbListener. onSizeChanged sets the bounds, thumb size and highlight image that
 * drawing and zone tests rely on.
 */
package com.quatezo.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.telvanor.R;

import java.util.Hashtable;

public class SlideButton extends View {
    /**
     * Last touch position; a locked axis keeps its previous value, so the thumb moves along the
     * other axis only.
     */
    private float touchX;
    private float touchY;
    private int thumbWidth;
    private int thumbHeight;
    private Drawable centerDrawable = null;
    private Bitmap highlightBitmap;
    private Drawable thumbDrawable = null;
    private Drawable centerHighlightedDrawable = null;
    /**
     * Thumb size as fractions of the view size, turned into pixels in onSizeChanged.
     */
    private float thumbWidthRatio = .05f, thumbHeightRatio = .05f;
    private boolean allowHorizontal = true, allowVertical = true;
    /**
     * Width-to-height ratio enforced in onMeasure; 0 leaves measuring to the superclass.
     */
    float ratio = 0;
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a slide.
     */
    long lastTouchTime = 0;
    /**
     * Resting point of the thumb as fractions of the view size; 0.5 and 0.5 is the centre.
     */
    private float centerXRatio, centerYRatio;
    private Rect thumbRect;
    private Rect bounds;
    /**
     * Zones are keyed by their id narrowed to int, so adding a zone with an existing id replaces
     * it.
     */
    Hashtable<Integer, SlideZone> zones;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a;
        // Values are read by position in the CwcSlideButton styleable array, so the attribute
        // order there decides what each index means.
        a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CwcSlideButton, 0, 0);
        try {
            centerDrawable = a.getDrawable(0);
            centerHighlightedDrawable = a.getDrawable(1);
            thumbDrawable = a.getDrawable(2);
            thumbWidthRatio = a.getFloat(3, .05f);
            thumbHeightRatio = a.getFloat(4, .05f);
            allowVertical = a.getBoolean(5, true);
            allowHorizontal = a.getBoolean(6, true);
            centerXRatio = a.getFloat(7, 0.5f);
            centerYRatio = a.getFloat(8, 0.5f);
            ratio = a.getFloat(9, 0f);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            a.recycle();
        }
        thumbRect = new Rect();
        bounds = new Rect();
        zones = new Hashtable<Integer, SlideZone>();
    }

    protected void resetThumb() {
        // For a 200x100 view with both ratios at 0.5, the thumb centre returns to (100, 50).
        moveThumb(bounds.width() * centerXRatio, bounds.height() * centerYRatio);
    }

    void moveThumb(float touchX, float touchY){
        // The centre is clamped by half the thumb size so the thumb stays inside the view: with
        // width 200 and thumbWidth 10, touchX 2 becomes 5, giving left 0 and right 10.
        float rx = thumbWidth / 2f;
        float ry =  thumbHeight / 2f;
        if (touchX < rx) touchX = rx;
        if (touchX > getWidth() - rx ) touchX = getWidth() - rx ;
        if (touchY < ry ) touchY = ry ;
        if (touchY > getHeight() - ry ) touchY = getHeight() - ry ;

        int left = (int)(touchX - thumbWidth / 2f);
        int top = (int)(touchY - thumbHeight / 2f);
        int right = (int)(touchX + thumbWidth / 2f);
        int bottom = (int)(touchY + thumbHeight / 2f);
        thumbRect.set(left, top, right, bottom);
        invalidate();
    }

    protected void drawExtras(Canvas canvas) {
    }

    protected void drawHighlight(Canvas canvas, long selectedZone) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (highlightBitmap != null) {
            SlideZone zone = zones.get((int)selectedZone);
            Rect rect = zone.scaledRect(width, height);
            // Source and destination rectangles are the same, so only the zone's part of the
            // full-size highlight image is painted over the background.
            canvas.drawBitmap(highlightBitmap, rect, rect, null);
        }
    }


    public void addZone(SlideZone zone){
        zones.put((int)zone.getZoneId(), zone);
    }
    /**
     * Turns the thumb centre into fractions of the view and tests it against each zone's centre
     * within strict half-width and half-height bounds. For example, in a 200x100 view a thumb at
     * (125, 50) gives (0.625, 0.5), which lies in a zone at left 0.5 and top 0.25 with size 0.25
     * by 0.5. Returns -1 when no zone matches; when zones overlap, the last match in Hashtable
     * iteration order wins.
     */
    protected long findSelectedZone() {
        long selectedZone = -1;
        for (SlideZone zone : zones.values()){
            // Before onSizeChanged the bounds are empty, so 0/0 yields NaN, every comparison fails
            // and no zone is selected.
            float distanceX = ((float) thumbRect.centerX()/bounds.width()) - zone.getCenterX();
            float distanceY = ((float) thumbRect.centerY()/bounds.height()) - zone.getCenterY();
            if (distanceX<0) distanceX = -distanceX;
            if (distanceY<0) distanceY = -distanceY;
            selectedZone = distanceX < zone.getWidth() /2f && distanceY < zone.getHeight() /2f ?
                    zone.getZoneId() : selectedZone;
        }
        return selectedZone;
    }

    public void clearZones(){
        zones.clear();
    }

    public Drawable getCenterDrawable() {
        return centerDrawable;
    }

    public Drawable getCenterHighlightedDrawable() {
        return centerHighlightedDrawable;
    }

    public Drawable getThumbDrawable() {
        return thumbDrawable;
    }

    /**
     * Drawing order is background, zone highlight, subclass extras, then thumb, so the thumb stays
     * on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (centerDrawable != null) {
            centerDrawable.setBounds(canvas.getClipBounds());
            centerDrawable.draw(canvas);
        }
        long selectedZone = findSelectedZone();
        if (selectedZone >= 0) {
            drawHighlight(canvas, selectedZone);
        }

        drawExtras(canvas);

        if (thumbDrawable != null) {
            thumbDrawable.setBounds(thumbRect);
            thumbDrawable.draw(canvas);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // With ratio 1 in a 400x300 space, 1 is below 1.33, so the width becomes 300 and the
        // height stays 300; with ratio 2 it is not below, so the width stays 400 and the height
        // becomes 200.
        if (ratio < (float) widthSize / heightSize) {
            //the width is too large
            width = MeasureSpec.makeMeasureSpec((int) (ratio * heightSize), MeasureSpec.EXACTLY);
            height = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        } else {
            //the height is too large.
            height = MeasureSpec.makeMeasureSpec((int) (widthSize / ratio), MeasureSpec.EXACTLY);
            width = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        }

        setMeasuredDimension(width, height);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Thumb size follows the view: a 200x100 view with ratios of 0.05 gives a 10x5 thumb,
        // placed at the resting point.
        bounds.set(0,0,w,h);
        touchX = w * centerXRatio;
        touchY = h * centerYRatio;
        thumbWidth = (int) (w * thumbWidthRatio);
        thumbHeight = (int) (h * thumbHeightRatio);
        moveThumb(touchX, touchY);

        // The old bitmap is released before one matching the new size is made.
        if(highlightBitmap != null) highlightBitmap.recycle();

        if (centerHighlightedDrawable != null) {
            // The highlight drawable is rendered once per size, so drawHighlight can copy just a
            // zone's region each frame.
            highlightBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(highlightBitmap);
            centerHighlightedDrawable.setBounds(0, 0, w, h);
            centerHighlightedDrawable.draw(c);
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When several fingers are down, the position of the last pointer is used.
        int pointerCount = event.getPointerCount();
        if (pointerCount > 0) {
            if (allowHorizontal)
                touchX = event.getX(pointerCount - 1);
            if (allowVertical)
                touchY = event.getY(pointerCount - 1);
            moveThumb(touchX, touchY);
            invalidate();
        }
        boolean intercepted = true;
        // Found after the thumb has moved, so on release it reflects where the finger lifted.
        long selectedZone = findSelectedZone();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A release less than 100 ms after touch-down is a tap: the thumb stays where it was
            // moved and no zone is reported.
            if (System.currentTimeMillis() - lastTouchTime < 100) {
                // it is a click.
                if (thumbListener != null){
                    thumbListener.onThumbTouched(this);
                }
            } else {
                // it is a slide.
                if (selectedZone >= 0 && thumbReachListener != null){
                    thumbReachListener.onThumbReach(SlideButton.this, selectedZone);
                }
                // The thumb is reset after every slide, whether or not a zone was reached or a
                // listener is set.
                resetThumb();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture reports no zone; the thumb returns to its resting point.
            resetThumb();
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = System.currentTimeMillis();
        }
        // Returning true claims the gesture, so the move and up events that follow are delivered
        // here.
        return intercepted;
    }

    public void setAllowHorizontal(boolean allowHorizontal) {
        this.allowHorizontal = allowHorizontal;
    }

    public void setAllowVertical(boolean allowVertical) {
        this.allowVertical = allowVertical;
    }

    public void setCenterHighlightedDrawable(Drawable centerHighlightedDrawable) {
        this.centerHighlightedDrawable = centerHighlightedDrawable;
    }

    public void setCenterUnclickedDrawable(Drawable centerUnclickedDrawable) {
        this.centerDrawable = centerUnclickedDrawable;
    }

    ThumbReachListener thumbReachListener;
    public interface ThumbReachListener {
        public void onThumbReach(SlideButton view, long zone);
    }
    public void setOnThumbReachButtonListener(ThumbReachListener listener) {
        thumbReachListener = listener;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setThumbDrawable(Drawable thumbDrawable) {
        this.thumbDrawable = thumbDrawable;
    }



    ThumbListener thumbListener;
    public interface ThumbListener {
        public void onThumbTouched(SlideButton view);
    }
    public void setThumbListener(ThumbListener listener) {
         thumbListener = listener;
    }

    /**
     * left, top, width and height are fractions of the view size, and getCenterX and getCenterY
     * add half the size to the left and top edges.
     */
    public static class SlideZone {
        long zoneId;
        float left, top, width, height;

        public SlideZone(long zoneId, float left, float top, float width, float height) {
            this.zoneId = zoneId;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public float getWidth() {
            return width;
        }

        /**
         * Scales the fractions to pixels: left 0.5, top 0.25 and size 0.25 by 0.5 in a 200x100
         * view give Rect(100, 25, 150, 75).
         */
        public Rect scaledRect(int width, int height) {
            return new Rect(  (int)(left * width), (int)(top * height), (int)((left + this.width) * width), (int)((top + this.height) * height));
        }

        public float getHeight() {
            return height;
        }

        public long getZoneId() {
            return zoneId;
        }

        public float getCenterX() {
            return left + width / 2f;
        }

        public float getCenterY() {
            return top + height / 2f;
        }
    }
}
