/*
 * Shows a placeholder drawable at once, then swaps in the bitmap the core's image engine delivers
 * when both a URL and the engine are available. The url field remembers the most recent request,
 * so a late result from an earlier request is dropped on the view's thread.
 */
package com.normezo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView of the SDK's pages that shows the image at a URL, through the SDK's image engine,
 * and a drawable of the app until then or when there is none.
 */
public class NormeZoNetworkImageView extends ImageView {

    private String url;

    public NormeZoNetworkImageView(Context context) {
        super(context);
    }

    public NormeZoNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormeZoNetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param url          the image to show; null or empty shows defaultResId only
     * @param defaultResId the drawable shown until the image is loaded, or if it can't be
     */
    public void loadUrl(String url, int defaultResId) {
        this.url = url;
        setImageResource(defaultResId);
        // An empty or null URL skips the engine lookup altogether, leaving the placeholder as the
        // final image.
        Engine engine = TextUtils.isEmpty(url) ? null : NormeZoCore.getInstance().getEngine();
        if (engine == null) return;
        engine.loadImage(url, 0, 0, new Engine.Listener() {
            @Override
            public void onImageLoaded(final String loadedUrl, final Bitmap bitmap) {
                // Posting runs the url check and setImageBitmap on the view's UI thread, whatever
                // thread the engine calls back on.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // a later loadUrl wins over an earlier image that arrives late
                        if (loadedUrl.equals(NormeZoNetworkImageView.this.url)) setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
