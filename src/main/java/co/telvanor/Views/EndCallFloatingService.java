/*
 * Shows a draggable floating bubble with a countdown over other apps. It also shows a close target
 * near the bottom of the screen that appears while the bubble is pressed. onCreate adds both
 * windows, places the bubble at its saved position and starts the countdown, which ticks once a
 * second on a Handler. When the count runs out, the position is saved if the bubble was released
 * since the service was created, and the popup hides. Tapping opens the time selection screen with
 * the last call's number. hidePopup animates the bubble away, removes both windows and stops the
 * service.
 */
package co.telvanor.Views;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telvanor.EndCallPopupTutorial;
import co.telvanor.R;
import co.telvanor.ReminderTimeSelectionActivity;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.utils.DimensionUtils;

import com.quatezo.android.analytics.AnalyticsHandler;

public class EndCallFloatingService extends Service {

    /**
     * Wraps popupRoot, and this container is the view added to, moved in and removed from the
     * window manager.
     */
    LinearLayout windowContainer;
    /**
     * Holds the close button in its own separate window.
     */
    LinearLayout closeContainer;
    TextView counterText;
    View popupRoot;
    WindowManager windowManager;

    /**
     * Runs countdownTask. onCreate creates it, and onStartCommand replaces it when the counter
     * restarts.
     */
    protected Handler handler;

    /**
     * Seconds still to show. onCreate replaces the 7 with the stored popup timer.
     */
    int secondsLeft = 7;

    /**
     * Number taken from the starting intent and passed on to the reminder screen.
     */
    String lastCallPn = "";
    /**
     * Set on the first finger release, after which the end of the countdown saves the bubble's
     * position.
     */
    private boolean shouldSavePosition = false;
    /**
     * Cleared when onStartCommand restarts the counter.
     */
    private boolean showTutorial = false;

    AnalyticsHandler analytics = AnalyticsHandler.getInstance();

    /**
     * Removes the pending countdown tick first, then opens the tutorial when it is due, then the
     * time selection screen, then stops the service. NEW_TASK is needed because the activities are
     * started from a service.
     */
    public void openReminderScreen(){

        AnalyticsHandler.getInstance().logEvent("start_app_from_end_call_small_popup", null, null);


        if(handler != null)
            handler.removeCallbacks(countdownTask);

        if(showTutorial) {
            Intent intent = new Intent(getApplicationContext(), EndCallPopupTutorial.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("isDismiss", true);
            startActivity(intent);
        }

        Intent intent = new Intent(getBaseContext(), ReminderTimeSelectionActivity.class);
        intent.putExtra("lastCallPn", lastCallPn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopSelf();
    }


    /**
     * Each tick shows the current count and then decrements it. The tick after showing 0 takes
     * secondsLeft to -1 and ends the bubble, so a 7-second timer shows 7 down to 0 in eight ticks
     * one second apart.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            counterText.setText(""+secondsLeft);
            secondsLeft--;
            if(secondsLeft == -1) {
                if(shouldSavePosition){
                    // currentX and currentY hold window coordinates once a finger release has set
                    // them.
                    Position position = new Position((int)currentX,(int)currentY);
                    savePosition(position);
                }
               if(showTutorial) {
                   Intent intent = new Intent(getApplicationContext(), EndCallPopupTutorial.class);
                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                   intent.putExtra("isDismiss", true);
                   startActivity(intent);
               }
                hidePopup();
            }
            else {
                // secondsLeft has already been decremented here, so 9 or more means the number
                // just shown was two digits. For example, showing 10 leaves 9 and gets a 15 dp
                // left margin, while single digits get 20 dp.
                if (secondsLeft >= 9) {

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(DimensionUtils.dpToPx(15), DimensionUtils.dpToPx(3), 0, 0);
                    counterText.setLayoutParams(params);

                } else {

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(DimensionUtils.dpToPx(20), DimensionUtils.dpToPx(3), 0, 0);
                    counterText.setLayoutParams(params);

                }

                // Reposts itself one second later, and removeCallbacks elsewhere breaks the chain.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Layout of the bubble window. The touch listener moves the bubble by editing x and y and
     * updating the layout.
     */
    WindowManager.LayoutParams mParams;

    /**
     * Writes the bubble position to the clickme preferences. commit writes synchronously.
     */
    public void savePosition(Position position){
        SharedPreferences settings;
        settings = getSharedPreferences("clickme", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastx", position.x);
        editor.putInt("lasty", position.y);

        editor.commit();

    }

    public int getScreenWidth() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * When nothing is saved, x defaults to the screen width and y to 200 dp. A stored x of -1 is
     * treated the same as a missing value.
     */
    public Position loadPosition(){
        SharedPreferences settings;
        settings = getSharedPreferences("clickme", Context.MODE_PRIVATE);

        int x = settings.getInt("lastx", -1);
        int y = settings.getInt("lasty", DimensionUtils.dpToPx(200));

        if(x == -1){
            x = getScreenWidth();
        }

        return new Position(x,y);

    }


    /**
     * Does nothing when popupRoot is null, so calling it again after the popup is gone has no
     * effect. Otherwise both windows are removed and the service stops only when the scale-down
     * animation ends.
     */
    public void hidePopup(){

        if (popupRoot != null) {

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.scaledown);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        windowManager.removeView(windowContainer);
                        popupRoot = null;

                        if(null != handler)
                            handler.removeCallbacks(countdownTask);

                        EndCallFloatingService.this.windowManager.removeView(closeContainer);
                        stopSelf();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            popupRoot.startAnimation(animation);
        }


    }
    ImageView mCloseButton;

    /**
     * Adds the close target as its own 60 dp square window, centred horizontally and 150 px up
     * from the bottom. It stays invisible until a press on the bubble. It must run before the
     * bubble's touch listener uses mCloseButton.
     */
    public void addCloseButton() {
        mCloseButton = new ImageView(this);
        mCloseButton.setImageResource(R.drawable.x_icon);
        mCloseButton.setVisibility(View.INVISIBLE);
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Animation animationScaleUp = AnimationUtils.loadAnimation(this, R.anim.scaleup);

        WindowManager.LayoutParams closeParams = new WindowManager.LayoutParams(DimensionUtils.dpToPx(60),
                DimensionUtils.dpToPx(60),WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        closeParams.gravity = Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM;
        closeParams.x = 0;
        closeParams.y = 150;
        closeParams.windowAnimations = android.R.style.Animation_Dialog;
        closeContainer = new LinearLayout(this);
        closeContainer.addView(mCloseButton);
        windowManager.addView(closeContainer, closeParams);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * addCloseButton runs first so mCloseButton exists before any touch, and the timer is read
     * before counterText first shows it.
     */
    @Override
    public void onCreate() {

        super.onCreate();


        if(analytics != null) analytics.startSession(this);

        addCloseButton();

        service = this;

        // The stored timer is in milliseconds, so for example 7000 gives 7 seconds.
        secondsLeft = (int) (new ReminderDbManager(this).getPopupTimer()/1000);

        shouldSavePosition = false;
        // Until the tutorial has been seen, the end of the bubble opens it.
        showTutorial = getSharedPreferences("clickme", Context.MODE_PRIVATE).getBoolean("isNeedToShowPopUpTutorial", true);

         // TYPE_SYSTEM_ALERT draws over other apps. NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches
         // outside the bubble reach the windows below it.
         mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the top-left corner, which matches the
        // raw screen deltas applied while dragging.
        mParams.gravity = Gravity.TOP | Gravity.LEFT;

        Position position = loadPosition();

        mParams.y = position.y;
        mParams.x = position.x;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Animation animationScaleUp = AnimationUtils.loadAnimation(this, R.anim.scaleup);
        popupRoot = inflater.inflate(R.layout.floating_reminder,null);
        popupLayout = (RelativeLayout) popupRoot.findViewById(R.id.popup_layout);
        counterText = (TextView) popupRoot.findViewById(R.id.popup_counter);
        counterText.setText(""+secondsLeft);

        windowContainer = new LinearLayout(this);
        windowContainer.addView(popupRoot);

        gestureDetector = new GestureDetector(this, new TapListener());


        popupRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On press, stores the window position and the raw touch point, so later
                        // moves can be applied as deltas, and shows the close target.
                        downWindowX = mParams.x;
                        downWindowY = mParams.y;
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();

                        currentX = event.getRawX();
                        currentY = event.getRawY();

                        mCloseButton.setVisibility(View.VISIBLE);
                        mCloseButton.startAnimation(animationScaleUp);
                        return true;
                    case MotionEvent.ACTION_UP:
                        shouldSavePosition=true;
                        // The drop position is the window's start plus the finger's raw movement.
                        // For example, a window at (100, 300) dragged by (+40, -20) lands at (140,
                        // 280).
                        currentX = downWindowX+(int) (event.getRawX() - touchDownRawX);
                        currentY = downWindowY+(int) (event.getRawY() - touchDownRawY);
                        int[] outlocations = new int[2];
                        mCloseButton.getLocationOnScreen(outlocations);
                        int closeX= outlocations[0];
                        int closeY = outlocations[1];

                        // The bubble counts as dropped on the target when its top-left corner is
                        // within 90 dp of the close button's top-left on both axes.
                        int closeRadius =  DimensionUtils.dpToPx(90);

                        // Dropped onto the close button
                        if(currentX <closeX+closeRadius && currentX >closeX-closeRadius)
                            if(currentY <closeY+closeRadius && currentY >closeY-closeRadius){
                                hidePopup();
                            }

                        // A release that moved less than 10 px on both axes counts as a tap. It
                        // saves the position, unless the popup is on the close target, and opens
                        // the reminder screen.
                        if (Math.abs(touchDownRawX - event.getRawX()) < 10 && Math.abs(touchDownRawY - event.getRawY()) < 10) {
                            Position position = new Position((int)currentX,(int)currentY);
                            if(!((currentX <closeX+closeRadius && currentX >closeX-closeRadius) && (currentY <closeY+closeRadius && currentY >closeY-closeRadius)))
                                savePosition(position);
                            openReminderScreen();

                        }
                        Animation animationScaleDown = AnimationUtils.loadAnimation(getApplication(), R.anim.scaledown);
                        mCloseButton.setVisibility(View.INVISIBLE);
                        mCloseButton.setAnimation(animationScaleDown);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                            // Each move event places the window at its start position plus the
                            // total finger movement so far.
                            mParams.x = downWindowX + (int) (event.getRawX() - touchDownRawX);
                            mParams.y = downWindowY + (int) (event.getRawY() - touchDownRawY);
                            windowManager.updateViewLayout(windowContainer, mParams);
                        return true;
                }
                // Other actions are not consumed.
                return false;
            }
        });

        windowManager.addView(windowContainer, mParams);
        popupRoot.startAnimation(animationScaleUp);
        handler = new Handler();
        // Posting at once shows the first count immediately.
        handler.post(countdownTask);

    }

    @Override
    public void onDestroy(){

        super.onDestroy();

        if(analytics != null) analytics.endSession(this);

        hidePopup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as after a START_STICKY restart, leaves lastCallPn unchanged and does not
        // restart the counter.
        boolean startCounter = false;
        if(intent != null) {
            lastCallPn = intent.getStringExtra("lastCallPn");
            startCounter = intent.getBooleanExtra("startCounter", false);
        }

        // The pending tick is removed before a new chain starts, so only one countdown runs. The
        // tutorial is also turned off for this bubble.
        if (startCounter) {
            if(handler != null)
                handler.removeCallbacks(countdownTask);
            handler = new Handler();
            handler.post(countdownTask);
            showTutorial = false;
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;


    }
    RelativeLayout popupLayout;

    /** Detects gestures on the popup. */
    private GestureDetector gestureDetector;

    /** The logical x position of the popup for which the window is currently placed. */
    private float currentX = 0;

    /** The logical y position of the popup for which the window is currently placed. */
    private float currentY = 0;

    /** The raw x position where the user pressed their finger to start the current drag. */
    private float touchDownRawX;

    /** The raw y position where the user pressed their finger to start the current drag. */
    private float touchDownRawY;

    /** The logical x coordinate of the upper-left corner of the window in its pre-drag position. */
    private int downWindowX;

    /** The logical y coordinate of the upper-left corner of the window in its pre-drag position. */
    private int downWindowY;


    EndCallFloatingService service;

    /** Detects tap gestures on the popup. */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    /**
     * Holder for a window position in pixels.
     */
    public class Position{
        public int x = 0;
        public int y = 0;

        public Position(int x, int y){
            this.x = x;
            this.y = y;
        }

    }
}
