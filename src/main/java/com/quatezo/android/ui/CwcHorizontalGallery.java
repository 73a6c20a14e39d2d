/*
 * Horizontally scrolling row of the device's most recent images. setup places a horizontal
 * LinearLayout as the scroll view's child and wires a ThumbnailLoader to it. refresh looks up
 * paths on a new thread and hands them to the loader, which adds one clickable thumbnail per
 * decoded image.
 */
package com.quatezo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.quatezo.android.imageloader.RecentImages;
import com.quatezo.android.imageloader.ThumbnailLoader;

import java.util.List;

public class CwcHorizontalGallery extends HorizontalScrollView {

    int maxImages = 10;
    ThumbnailLoader loader = null;
    LinearLayout container = null;

    public CwcHorizontalGallery(Context context) {
        this(context, null);
    }

    public CwcHorizontalGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CwcHorizontalGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }
    public void setup(){
        container = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView may hold only one direct child, so any existing children are
        // removed first.
        removeAllViews();
        addView(container, params);
        loader = new ThumbnailLoader(){
            @Override
            public void onImageClicked(String path) {
                // The listener is read at click time, so one set after setup still receives paths;
                // with none set, clicks are ignored.
                if(listener != null){
                    listener.onImageClick(path);
                }
            }
        };
        loader.setContainer(container);
    }

    public void refresh(){
        // Each refresh appends thumbnails without removing earlier ones.
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                List<String> paths = RecentImages.queryRecentImages(getContext(),
                        CwcHorizontalGallery.this.maxImages);
                loader.loadImages(paths);
            }
        };
        Thread myThread = new Thread(loadRunnable);
        myThread.start();
    }

    public interface OnImageClickListener{
        void onImageClick(String path);
    }

    OnImageClickListener listener ;
    public void setOnImageClickListener(OnImageClickListener listener){
        this.listener = listener;
    }
}
