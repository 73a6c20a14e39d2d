/*
 * Opening the explanation clears isNeedToShowPopUpTutorial in the clickme preferences at once, so
 * it is opened only once. The isDismiss extra, false when absent, decides both whether a touch
 * outside closes the screen and whether a tap on its body does; the button always closes it.
 */
package co.telvanor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains the end-call bubble: a tap opens the main screen with the last number, a drag onto the
 * x removes it. With isDismiss a tap anywhere closes the explanation; otherwise only its button.
 */
public class EndCallPopupTutorial extends Activity {

	boolean isDismiss = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_call_popup_tutorial);
		isDismiss = getIntent().getBooleanExtra("isDismiss", false);
		setFinishOnTouchOutside(isDismiss);
		// Seen once, it is not opened again.
		getSharedPreferences("clickme", MODE_PRIVATE).edit().putBoolean("isNeedToShowPopUpTutorial", false).commit();
	}

	public void onTutorialClick(View v) {
		if (isDismiss) {
			finish();
		}
	}

	public void onGotItClick(View v) {
		finish();
	}
}
