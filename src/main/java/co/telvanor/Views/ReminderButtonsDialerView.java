/*
 * A slide button for the dialer that falls back to default centre and thumb drawables when the
 * layout supplies none. It then adds five slide zones, each with a long id and four fractional
 * values.
 */
package co.telvanor.Views;

import android.content.Context;
import android.util.AttributeSet;

import co.telvanor.R;

import com.quatezo.android.ui.SlideButton;

public class ReminderButtonsDialerView extends SlideButton {

    private Boolean dialerEnabled = false;

    public ReminderButtonsDialerView(Context context) {
        this(context,null);
    }

    public ReminderButtonsDialerView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ReminderButtonsDialerView(
            Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Drawables already set through attributes are kept, and defaults are applied only when
        // the superclass left them null.
        if(getCenterDrawable() == null)
            setCenterUnclickedDrawable(context.getResources().getDrawable(R.drawable.reminder_contacts_buttons_dial));

        if(getThumbDrawable() == null)
            setThumbDrawable(context.getResources().getDrawable(R.drawable.reminder_thumb));

        addZone(new SlideZone(101L, 0f, 0.5f, 0.25f, 0.25f));
        addZone(new SlideZone(102L, 0.07f, 0.09f, 0.25f, 0.25f));
        addZone(new SlideZone(105L, 0.4f, 0f, 0.25f, 0.25f));
        addZone(new SlideZone(103L, 0.6f, 0f, 0.25f, 0.25f));
        addZone(new SlideZone(100L, 0.7f, 0.5f, 0.2f, 0.25f));
    }

}
