/*
 * Shows one of two fixed texts under a matching title, chosen by the boolean extra
 * isTermsAndConditions, and closes itself when the close handler runs.
 */
package co.telvanor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the terms of use, or the privacy policy when isTermsAndConditions is false.
 */
public class TermsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		// A missing extra reads as true, so an intent without it shows the terms.
		boolean isTerms = getIntent().getBooleanExtra("isTermsAndConditions", true);
		((TextView) findViewById(R.id.terms_title_textview))
				.setText(isTerms ? R.string.terms_title : R.string.privacy_title);
		((TextView) findViewById(R.id.terms_textview))
				.setText(isTerms ? R.string.terms_text : R.string.privacy_text);
	}

	/**
	 * The View parameter fits the signature Android requires of a click handler named in a layout;
	 * finishing returns to whatever screen started this one.
	 */
	public void onCloseClick(View v) {
		finish();
	}
}
