/*
 * Shows a horizontal photo gallery with options to pick from the library or take a photo, and
 * passes each choice to an optional listener. onCreateView inflates the layout and forwards
 * library, camera and image taps to the listener only when one is set, then loads the gallery.
 * reloadGallery can be called again later to refresh the images.
 */
package co.telvanor.framgents;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.telvanor.R;

import com.quatezo.android.ui.CwcHorizontalGallery;

public class PhotoSelectionFragment extends Fragment {

    CwcHorizontalGallery gallery;
    OnPhotoSelectionListener listener;

    /**
     * Depends on gallery, which onCreateView assigns; before the view exists the field is null.
     */
    public void reloadGallery() {
        gallery.refresh();
    }

    public interface OnPhotoSelectionListener {
        void onPhotoSelected(String photoUri);

        void onCameraRequested();

        void onLibraryRequested();
    }

    public void setListener(OnPhotoSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates through View.inflate with no parent, so the given inflater and container are
        // not used.
        View reminderPhotos = View.inflate(getActivity(), R.layout.fragment_photo_selection, null);

        reminderPhotos.findViewById(R.id.photo_library_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Taps with no listener set are ignored.
                if (listener != null)
                    listener.onLibraryRequested();

            }
        });


        reminderPhotos.findViewById(R.id.take_aphoto_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null)
                    listener.onCameraRequested();
            }
        });


        //Init and updating the horizontal gallery
        gallery = (CwcHorizontalGallery) reminderPhotos.findViewById(R.id.horizontalgallery);
        gallery.setOnImageClickListener(new CwcHorizontalGallery.OnImageClickListener() {
            @Override
            public void onImageClick(String uri) {
                if (listener != null)
                    listener.onPhotoSelected(uri);

            }
        });

        // Loads the images after the image click listener is attached.
        reloadGallery();
        return reminderPhotos;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
