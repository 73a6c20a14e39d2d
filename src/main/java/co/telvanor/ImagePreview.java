/*
 * Shows the image file named by the "IMAGE_PATH" extra. It returns the same intent to the caller
 * with an "APPROVE" boolean set by whichever button was pressed.
 */
package co.telvanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quatezo.android.utils.ImageUtils;

import java.io.File;

public class ImagePreview extends Activity {

	ImageView previewView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);
		
		String imagePath = getIntent().getExtras().getString("IMAGE_PATH");
		
		previewView = (ImageView)findViewById(R.id.imageView);
		
		ImageUtils.setScaledImageFromFile(previewView, new File(imagePath), 700, 700);
		previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	public void onCancelClick(View v) {
		Intent  data = getIntent();
		data.putExtra("APPROVE", false);
		// Both buttons report RESULT_OK, so the caller must read "APPROVE" to tell approval from
		// cancel.
		setResult(RESULT_OK, data);
		finish();
	}
	
	public void onApproveClick(View v) {
		Intent  data = getIntent();
		data.putExtra("APPROVE", true);
		setResult(RESULT_OK, data);
		finish();
	}
}
