/*
 * Resolves the look of a styled page into one object: each resolving setter takes a page
 * configuration and a default Android resource, and keeps the configured value unless it is unset.
 * Colors count as unset when they are 0, and texts when they are null or empty. In those cases the
 * setter reads the default color or string from the given Context. Drawable setters keep an
 * optional image URL together with the default drawable resource id. Boolean flags are stored
 * exactly as passed. The getters then return what the setters stored, so every setter the page
 * relies on must run before the getters are read.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;

/**
 * Holds the style configuration of a styled page, taking values from the
 * page configuration and falling back to the given default resources.
 */
final class NormeZoStyledPageConfiguration {

	// ============================================================
	// Data Members
	//-------------------------------------------------------------

	// General
	private boolean showTopIcon = true;
	/**
	 * Null whenever the configuration has no top icon URL, and also before setTopIconDrawable
	 * runs.
	 */
	private String topIconUrl;
	/**
	 * Always holds the default drawable passed to setTopIconDrawable, even when a URL is set, so
	 * the caller has a local image to fall back on.
	 */
	private int topIconResourceId;

	/**
	 * Null until setMainTitle runs. After that it holds either the configured or the default
	 * title, uppercased if requested.
	 */
	private String mainTitle;

	private String secondaryTitle;

	// colors
	private int mainTitleTextColor = 0;
	/**
	 * All color fields stay 0 until their setter runs. Afterwards each holds a configured value or
	 * a resolved resource color.
	 */
	private int secondaryTitleTextColor = 0;
	private int headerBGColor = 0;
	private int selectionBGColor = 0;
	private int bodyBGColor = 0;
	private int defaultTextColor = 0;

	// Options separator
	private String optionsSeparatorText;

	// first button (default first option)
	private String option1BtnText;
	/**
	 * The bold, icon and visibility flags start with the defaults given here and change only
	 * through their plain boolean setters; the page configuration never touches them.
	 */
	private boolean option1BtnTextIsBold = true;
	private String option1BtnUrl;
	private int option1BtnResourceId;
	private boolean option1BtnTextShowIcon = true;
	private int option1BtnTextColor = 0;
	private int option1BtnBGColor = 0;

	// second button (default second option)
	private String option2BtnText;
	private boolean option2BtnTextIsBold = false;
	/**
	 * Defaults to showing the second button; setShowOption2Btn is the only way to hide it.
	 */
	private boolean showOption2Btn = true;
	private String option2BtnUrl;
	private int option2BtnResourceId;
	private int option2BtnTextColor = 0;
	private int option2BtnBGColor = 0;

	// third button (default third option)
	private String option3BtnText;
	private boolean option3BtnTextIsBold = false;
	private boolean showOption3Btn = true;
	private int option3BtnTextColor = 0;
	private int option3BtnBGColor = 0;

	// ============================================================
	// Public/Package-Level Methods
	//-------------------------------------------------------------

	int getBodyBGColor() {
		return bodyBGColor;
	}

	int getDefaultTextColor() {
		return defaultTextColor;
	}

	int getHeaderBGColor() {
		return headerBGColor;
	}

	/**
	 * Returns null if setMainTitle was never called.
	 */
	String getMainTitle() {
		return mainTitle;
	}

	int getMainTitleTextColor() {
		return mainTitleTextColor;
	}

	int getOption1BtnBGColor() {
		return option1BtnBGColor;
	}

	int getOption1BtnResourceId() {
		return option1BtnResourceId;
	}

	String getOption1BtnText() {
		return option1BtnText;
	}

	int getOption1BtnTextColor() {
		return option1BtnTextColor;
	}

	String getOption1BtnUrl() {
		return option1BtnUrl;
	}

	int getOption2BtnBGColor() {
		return option2BtnBGColor;
	}

	int getOption2BtnResourceId() {
		return option2BtnResourceId;
	}

	String getOption2BtnText() {
		return option2BtnText;
	}

	int getOption2BtnTextColor() {
		return option2BtnTextColor;
	}

	String getOption2BtnUrl() {
		return option2BtnUrl;
	}

	int getOption3BtnBGColor() {
		return option3BtnBGColor;
	}

	String getOption3BtnText() {
		return option3BtnText;
	}

	int getOption3BtnTextColor() {
		return option3BtnTextColor;
	}

	String getOptionsSeparatorText() {
		return optionsSeparatorText;
	}

	String getSecondaryTitle() {
		return secondaryTitle;
	}

	int getSecondaryTitleTextColor() {
		return secondaryTitleTextColor;
	}

	int getSelectionBGColor() {
		return selectionBGColor;
	}

	int getTopIconResourceId() {
		return topIconResourceId;
	}

	String getTopIconUrl() {
		return topIconUrl;
	}

	/**
	 * Returns true unless setOption1BtnTextIsBold changed it.
	 */
	boolean isOption1BtnTextIsBold() {
		return option1BtnTextIsBold;
	}

	boolean isOption1BtnTextShowIcon() {
		return option1BtnTextShowIcon;
	}

	boolean isOption2BtnTextIsBold() {
		return option2BtnTextIsBold;
	}

	boolean isOption3BtnTextIsBold() {
		return option3BtnTextIsBold;
	}

	boolean isShowOption2Btn() {
		return showOption2Btn;
	}

	boolean isShowOption3Btn() {
		return showOption3Btn;
	}

	boolean isShowTopIcon() {
		return showTopIcon;
	}

	void setBodyBGColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		// Zero means the configuration left this color unset. For example, 0 leads to the color of
		// defaultColorResource being loaded, while 0xFF336699 is kept as is. A configured fully
		// transparent 0 can therefore never win over the default.
		if (pageConf.getBodyBGColor() == 0) {
			this.bodyBGColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.bodyBGColor = pageConf.getBodyBGColor();
		}
	}

	void setDefaultTextColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getDefaultTextColor() == 0) {
			this.defaultTextColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.defaultTextColor = pageConf.getDefaultTextColor();
		}
	}

	void setHeaderBGColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getHeaderBGColor() == 0) {
			this.headerBGColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.headerBGColor = pageConf.getHeaderBGColor();
		}
	}

	/**
	 * DefaultLocale is suppressed because toUpperCase() below runs without an explicit locale.
	 */
	@SuppressLint("DefaultLocale")
	void setMainTitle(NormeZoPageConf pageConf, int defaultTitleResource,
			Context context, boolean toUppercase) {
		// Null and the empty string both fall back to the default. That string resource is
		// formatted with the app name from the global NormeZo configuration, so that configuration
		// must be available at this point.
		if (TextUtils.isEmpty(pageConf.getMainTitle())) {
			this.mainTitle =
					context.getString(defaultTitleResource, NormeZo.getConf()
							.getAppName());
		} else {
			this.mainTitle = pageConf.getMainTitle();
		}
		// Uppercasing runs after the title has been chosen, so it applies to configured and
		// default titles alike. It uses the device's default locale rules.
		if (toUppercase) {
			this.mainTitle = this.mainTitle.toUpperCase();
		}
	}

	void setMainTitleTextColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getMainTitleTextColor() == 0) {
			this.mainTitleTextColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.mainTitleTextColor = pageConf.getMainTitleTextColor();
		}
	}

	void setOption1BtnBGColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getOption1BtnBGColor() == 0) {
			this.option1BtnBGColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.option1BtnBGColor = pageConf.getOption1BtnBGColor();
		}
	}

	void setOption1BtnDrawable(NormeZoPageConf pageConf,
			int defaultDrawableResource, Context context) {

		// An empty URL is stored as null rather than "", so callers only have to check for null.
		if (!TextUtils.isEmpty(pageConf.getOption1BtnDrawableUrl())) {
			this.option1BtnUrl = pageConf.getOption1BtnDrawableUrl();
		} else {
			this.option1BtnUrl = null;
		}

		// Stored whether or not a URL was found. This mirrors setTopIconDrawable.
		this.option1BtnResourceId = defaultDrawableResource;
	}

	void setOption1BtnText(NormeZoPageConf pageConf, Context context,
			int defaultTextResource) {
		// Unlike the titles, the default button text gets no format arguments.
		if (TextUtils.isEmpty(pageConf.getOption1BtnText())) {
			this.option1BtnText = context.getString(defaultTextResource);
		} else {
			this.option1BtnText = pageConf.getOption1BtnText();
		}
	}

	void setOption1BtnTextColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getOption1BtnTextColor() == 0) {
			this.option1BtnTextColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.option1BtnTextColor = pageConf.getOption1BtnTextColor();
		}
	}

	/**
	 * Sets the flag directly, with no lookup in the page configuration.
	 */
	void setOption1BtnTextIsBold(boolean option1BtnTextIsBold) {
		this.option1BtnTextIsBold = option1BtnTextIsBold;
	}

	void setOption1BtnTextShowIcon(boolean showIcon) {
		this.option1BtnTextShowIcon = showIcon;
	}

	void setOption2BtnBGColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getOption2BtnBGColor() == 0) {
			this.option2BtnBGColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.option2BtnBGColor = pageConf.getOption2BtnBGColor();
		}
	}

	void setOption2BtnDrawable(NormeZoPageConf pageConf,
			int defaultDrawableResource, Context context) {

		// Follows the same URL rule as the first button: empty becomes null.
		if (!TextUtils.isEmpty(pageConf.getOption2BtnDrawableUrl())) {
			this.option2BtnUrl = pageConf.getOption2BtnDrawableUrl();
		} else {
			this.option2BtnUrl = null;
		}

		// The default resource id is kept alongside any URL so the second button also has a local
		// fallback.
		this.option2BtnResourceId = defaultDrawableResource;
	}

	void setOption2BtnText(NormeZoPageConf pageConf, Context context,
			int defaultResource) {
		// Null or empty configured text selects the default string resource.
		if (TextUtils.isEmpty(pageConf.getOption2BtnText())) {
			this.option2BtnText = context.getString(defaultResource);
		} else {
			this.option2BtnText = pageConf.getOption2BtnText();
		}
	}

	void setOption2BtnTextColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getOption2BtnTextColor() == 0) {
			this.option2BtnTextColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.option2BtnTextColor = pageConf.getOption2BtnTextColor();
		}
	}

	void setOption2BtnTextIsBold(boolean option2BtnTextIsBold) {
		this.option2BtnTextIsBold = option2BtnTextIsBold;
	}

	void setOption3BtnBGColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		// A value of 0 again means unset and selects the resource color.
		if (pageConf.getOption3BtnBGColor() == 0) {
			this.option3BtnBGColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.option3BtnBGColor = pageConf.getOption3BtnBGColor();
		}
	}

	void setOption3BtnText(NormeZoPageConf pageConf, Context context,
			int defaultResource) {
		// The third button has text and colors but no drawable setter.
		if (TextUtils.isEmpty(pageConf.getOption3BtnText())) {
			this.option3BtnText = context.getString(defaultResource);
		} else {
			this.option3BtnText = pageConf.getOption3BtnText();
		}
	}

	void setOption3BtnTextColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getOption3BtnTextColor() == 0) {
			this.option3BtnTextColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.option3BtnTextColor = pageConf.getOption3BtnTextColor();
		}
	}

	void setOption3BtnTextIsBold(boolean option3BtnTextIsBold) {
		this.option3BtnTextIsBold = option3BtnTextIsBold;
	}

	void setOptionsSeparatorText(NormeZoPageConf pageConf, Context context,
			int resourceId) {
		// The separator text follows the same empty-means-default rule as the button texts.
		if (TextUtils.isEmpty(pageConf.getOptionsSeparatorText())) {
			this.optionsSeparatorText = context.getString(resourceId);
		} else {
			this.optionsSeparatorText = pageConf.getOptionsSeparatorText();
		}
	}

	void setSecondaryTitle(NormeZoPageConf pageConf, Context context,
			int defaultResource) {
		// Like the main title, the default is formatted with the app name from the global
		// configuration. Unlike setMainTitle, this setter has no uppercase option.
		if (TextUtils.isEmpty(pageConf.getSecondaryTitle())) {
			this.secondaryTitle =
					context.getString(defaultResource, NormeZo.getConf()
							.getAppName());
		} else {
			this.secondaryTitle = pageConf.getSecondaryTitle();
		}
	}

	void setSecondaryTitleTextColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		// Follows the same zero-means-default rule as the other color setters.
		if (pageConf.getSecondaryTitleTextColor() == 0) {
			this.secondaryTitleTextColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.secondaryTitleTextColor = pageConf.getSecondaryTitleTextColor();
		}
	}

	void setSelectionBGColor(NormeZoPageConf pageConf,
			int defaultColorResource, Context context) {
		if (pageConf.getSelectionBGColor() == 0) {
			this.selectionBGColor =
					context.getResources().getColor(defaultColorResource);
		} else {
			this.selectionBGColor = pageConf.getSelectionBGColor();
		}
	}

	/**
	 * These visibility setters only store the flag. Whether the button is drawn depends on the
	 * caller reading isShowOption2Btn or isShowOption3Btn.
	 */
	void setShowOption2Btn(boolean showOption2Btn) {
		this.showOption2Btn = showOption2Btn;
	}

	void setShowOption3Btn(boolean showOption3Btn) {
		this.showOption3Btn = showOption3Btn;
	}

	void setShowTopIcon(boolean showTopIcon) {
		this.showTopIcon = showTopIcon;
	}

	void setTopIconDrawable(NormeZoPageConf pageConf,
			int defaultDrawableResource, Context context) {

		// A null or empty top icon URL is stored as null.
		if (!TextUtils.isEmpty(pageConf.getTopIconDrawableUrl())) {
			this.topIconUrl = pageConf.getTopIconDrawableUrl();
		} else {
			this.topIconUrl = null;
		}

		// The default resource id is kept even when a URL exists.
		this.topIconResourceId = defaultDrawableResource;
	}

	boolean shouldShowPoweredByWatermark() {
		// Nothing is cached: the global configuration is read on every call, so changes to it are
		// visible immediately.
		return NormeZo.getConf().isUseLogoWatermark();
	}
}
