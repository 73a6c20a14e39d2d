/*
 * Global layout callback that sets the contact photo from its Uri onto the activity's
 * recordDisplayImage through ImageUtils, using the binder only to reach the activity.
 */
package co.telvanor;

import android.net.Uri;
import android.view.ViewTreeObserver;

import com.quatezo.android.utils.ImageUtils;

class PhotoLoader implements ViewTreeObserver.OnGlobalLayoutListener {

    final ContactBinder binder;
    final Uri photoURI;

    PhotoLoader(ContactBinder binder, Uri photoURI) {
        this.binder = binder;
        this.photoURI = photoURI;
    }

    @Override
    public void onGlobalLayout() {
        ImageUtils.setImageFromUri(binder.loader.activity.recordDisplayImage,
            photoURI);
    }
}
