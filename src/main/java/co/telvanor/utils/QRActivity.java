/*
 * Barcode scan screen that reuses the library capture activity and only restyles its status text.
 */
package co.telvanor.utils;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import co.telvanor.R;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRActivity extends CaptureActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate has inflated the capture layout; the status view is stretched
        // to full height with its text at the top center in 20 sp.
        TextView statusView = (TextView)findViewById(R.id.zxing_status_view);
        statusView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        statusView.requestLayout();
        statusView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    }

}
