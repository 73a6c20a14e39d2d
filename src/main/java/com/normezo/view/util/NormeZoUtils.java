package com.normezo.view.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.TextView;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoGeneralCons;

import java.util.List;

/**
 * Util class for NormeZo view package
 *
 */
public class NormeZoUtils {

	// ============================================================
	// Constants
	//-------------------------------------------------------------

	//   log
	public static final String NORMEZO_SDK_LOG_TAG = "NormeZo";

	// known email app packages
	private static final String[] EMAIL_PACKAGES = new String[] {
	        NormeZoGeneralCons.NormeZoAppType.EMAIL.getDefaultPackage(),
			"com.yahoo.mobile.client.android.mail",
			"com.outlook.Z7", 
			"ru.mail.mailapp"
			};


	// ============================================================
	// Private Methods
	//-------------------------------------------------------------

	/**
	 * Using android permission on runtime, checks whether the external storage
	 * can be accessed.
	 *
	 * @param packageManager
	 * @param packageName
	 * @return true is external storage can be accessed
	 */
	private static boolean canAccessExternalStorage(PackageManager packageManager,
	                                                String packageName) {
		boolean can = false;

		// Up to API 19 only the write permission is checked. Above that, both read and write must
		// be granted.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			int res = packageManager.
			        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			                packageName);
			if (res == PackageManager.PERMISSION_GRANTED) {
				can = true;
			}
		} else {
			int res1 = packageManager.
			        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			                packageName);
			int res2 = packageManager.
			        checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
			                packageName);
			if (res1 == PackageManager.PERMISSION_GRANTED &&
			    res2 == PackageManager.PERMISSION_GRANTED) {
				can = true;
			}

		}

		return can;
	}



	// ============================================================
	// Public Methods
	//-------------------------------------------------------------

	/**
	 * Applies the given color to the drawable as a multiply color filter.
	 * @param drawable
	 * @param argbColor
	 */
	public static void changeDrawableColor(Drawable drawable, int argbColor) {
		drawable.setColorFilter(argbColor, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Sets the given view to a round view with the given colors.
	 *
	 * @param view            Valid view to be accessed. Not null
	 * @param backgroundColor The color of the background surrounded by this
	 *                        shape
	 * @param strokeColor     The stroke color, or 0 for no stroke
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void createRoundView(View view, int backgroundColor, int strokeColor) {
		GradientDrawable shapeDrawable = new GradientDrawable();
		shapeDrawable.mutate();
		shapeDrawable.setShape(GradientDrawable.OVAL);
		shapeDrawable.setColor(backgroundColor);
		if (strokeColor != 0) {
			// The stroke width is 3 pixels, not density-independent units, so it looks thinner on
			// dense screens. A strokeColor of 0 means no border.
			shapeDrawable.setStroke(3, strokeColor);
		}
		// View.setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(shapeDrawable);
		} else {
			view.setBackgroundDrawable(shapeDrawable);
		}
	}


	/**
	 * Finds a plain text send {@link Intent} handled by the given packageName.
	 *
	 * @param packageManager to be accessed
	 * @param packageName    to search for
	 * @return Intent if the package has an activity that handles sending
	 * plain text, or null if no handling application is found
	 */
	public static Intent findIntentForPackage(PackageManager packageManager,
	                                          String packageName) {
		Intent intent = null;
		// A null package name gives null without querying, so callers can pass the result of
		// getDefaultEmailPackage directly.
		if (packageName != null) {
			Intent possibleIntent = new Intent(Intent.ACTION_SEND);
			possibleIntent.setType("text/plain");
			possibleIntent.setPackage(packageName);
			// MATCH_DEFAULT_ONLY limits the query to activities in CATEGORY_DEFAULT, which are the
			// ones startActivity can launch from an implicit intent.
			List<ResolveInfo> appList =
					packageManager.queryIntentActivities(possibleIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			if (appList != null && !appList.isEmpty()) {
				// The intent that was queried is returned as is, with its action, type and package
				// already set.
				intent = possibleIntent;
			}
		}
		return intent;
	}


	/**
	 * Generates a feedback email Intent, which can be launched as: <br/>
	 * context.startActivity(returnedIntent);
	 *
	 * This PackageManager should be accessed using: <br/>
	 * context.getPackageManager()
	 *
	 * @param packageManager used to validate existence of package
	 * @param packageName    of email app (if exists). If null, no Intent
	 *                       is generated
	 * @param subject        of the mail for display
	 * @return valid Intent or null if the package does not handle sending
	 * mail
	 */
	public static Intent generateFeedbackEmailIntent(
	        PackageManager packageManager, String packageName, String subject) {

		Intent returnedIntent;

		Intent emailIntent = findIntentForPackage(packageManager, packageName);
		if (emailIntent == null) {
			returnedIntent = null;
		} else {
			String[] emailTo = new String[1];
			emailTo[0] = NormeZo.getConf().getSupportEmail();
			emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);

			// The default support address is copied only while feedback monitoring is on. When the
			// configured support mail is the default one, it is left out so the same address is
			// not in both To and CC.
			if (NormeZo.getConf().isMonitorUserFeedback() &&
			    !NormeZo.getConf().isDefaultSupportMail()) {
				String[] emailCC = new String[1];
				emailCC[0] = NormeZo.getConf().getDefaultSupportEmail();
				emailIntent.putExtra(Intent.EXTRA_CC, emailCC);
			}

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The type the package was found with, so the launch matches it.
			emailIntent.setType("text/plain");
			returnedIntent = emailIntent;
		}

		return returnedIntent;
	}

	/**
	 * @param packageManager to be accessed
	 * @return the default package for email or null if no such application
	 * exists. Checks the packages in EMAIL_PACKAGES in order.
	 */
	public static String getDefaultEmailPackage(PackageManager packageManager) {
		// the default email package comes first in the list
		for (String packageName : EMAIL_PACKAGES) {
			// EMAIL_PACKAGES is searched in order, so the first installed package that handles
			// sending plain text wins.
			if (findIntentForPackage(packageManager, packageName) != null) {
				return packageName;
			}
		}

		// package was not found
		return null;
	}

	/**
	 * Query if the external (SD) storage is available for reading.
	 *
	 * @param packageManager to be accessed for permission check
	 * @param packageName    to be checked
	 * @return true if the external is available to read, false otherwise
	 */
	public static boolean isExternalStorageReadable(PackageManager packageManager,
	                                                String packageName) {
		boolean mExternalStorageAvailable;
		// Any Throwable, including a failed permission or state lookup, reports the storage as
		// unreadable instead of propagating.
		try {
			if (canAccessExternalStorage(packageManager, packageName)) {
				String state = Environment.getExternalStorageState();

				// A card mounted read-only still counts as readable.
				if (Environment.MEDIA_MOUNTED.equals(state) ||
				    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can at least read the media
					mExternalStorageAvailable = true;
				} else {
					mExternalStorageAvailable = false;
				}
			} else {
				mExternalStorageAvailable = false;
			}
		} catch (Throwable e) {
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * @param event    the motion event
	 * @param context  context object
	 * @param window   the activity Window
	 * @return true if the current event occurred outside of the window
	 */
	public static boolean isOutOfBounds(MotionEvent event, Context context,
	                                    Window window) {
		// The coordinates are relative to the window. The (int) cast truncates toward zero, so x =
		// -16.9 with a slop of 16 becomes -16 and counts as inside.
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = window.getDecorView();
		// The window is enlarged by the slop on every side. For example, with slop 16 and width
		// 1080, x from -16 to 1096 is inside and 1097 is outside.
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) ||
		       (y > (decorView.getHeight() + slop));
	}

	/**
	 * @param view            the view to be changed. Can be invoked on any type of
	 *                        view
	 * @param backgroundColor the new color of the view (fill)
	 */
	public static void setBackgroundColor(View view, int backgroundColor) {
		// A pressed color of 0 gives a transparent ColorDrawable for the pressed state of a
		// clickable view.
		setBackgroundColor(view, backgroundColor, 0);
	}

	/**
	 * @param view                 the view to be changed. Can be invoked on any
	 *                             type of view
	 * @param backgroundColor      the new color of the view (fill)
	 * @param pressedColor         (Optional) The color to change to when event for
	 *                             touch occur. Can be 0 if no such color exists
	 */
	public static void setBackgroundColor(View view, int backgroundColor,
	                                      int pressedColor) {
		setBackgroundColor(view, backgroundColor, pressedColor, 0);
	}


	/**
	 * @param view                 the view to be changed. Can be invoked on any
	 *                             type of view
	 * @param backgroundColor      the new color of the view (fill)
	 * @param pressedColor         (Optional) The color to change to when event for
	 *                             touch occur. Can be 0 if no such color exists
	 * @param strokeColorResource  The stroke (rectangle border) color to use. Can
	 *                             be 0 if no such color exists
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackgroundColor(
			View view, int backgroundColor,
			int pressedColor, int strokeColorResource) {

		GradientDrawable shapeDrawable = new GradientDrawable();
		shapeDrawable.mutate();
		shapeDrawable.setShape(GradientDrawable.RECTANGLE);
		shapeDrawable.setColor(backgroundColor);
		// border color of deselected state
		if (strokeColorResource != 0) {
			// Unlike backgroundColor, this argument is a color resource id that is resolved
			// through the view's resources. The border is 1 pixel wide.
			shapeDrawable.setStroke(1, view.getResources().getColor(strokeColorResource));
		}

		StateListDrawable selectorDrawable = new StateListDrawable();
		// The pressed state is added only if the view is clickable at the time of this call, so
		// make the view clickable before calling.
		if (view.isClickable()) {
			// pressed
			selectorDrawable.addState(
					new int[]{android.R.attr.state_pressed},
					new ColorDrawable(pressedColor));
		}
		// default
		selectorDrawable.addState(new int[]{}, shapeDrawable);

		// apply the background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(selectorDrawable);
		} else {
			view.setBackgroundDrawable(selectorDrawable);
		}
	}

	/**
	 * Sets the text view style.
	 *
	 * @param textView  the text view to be changed
	 * @param boldStyle whether bold style should be set, otherwise a regular
	 *                  style will be set
	 */
	public static void setTextViewStyle(TextView textView, boolean boldStyle) {
		if (boldStyle) {
			// The current typeface is passed in so the font family is kept and only the style
			// changes.
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		} else {
			// The regular face of the current family: a normal style alone keeps a bold typeface.
			textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
		}
	}
}
