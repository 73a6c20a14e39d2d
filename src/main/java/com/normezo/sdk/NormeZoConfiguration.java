/*
 * Holds SDK-wide settings and per-event page UI settings that merge developer choices with server
 * JSON. Each event type maps, lazily and under a lock, to one NormeZoPageConf. Developer setters
 * on it record the property code in a set, and parseFromJson later applies server entries only for
 * codes not in that set, so developer values win whether they are set before or after parsing.
 * Text values are kept as byte arrays and rebuilt into strings on each read. The outer class also
 * ranks support email sources (developer value, then the first remote value, then a generated
 * default) and holds the result listener weakly when it is a Context.
 */
package com.normezo.sdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to store the SDK configuration data.
 * 
 */
public final class NormeZoConfiguration {
	/**
	 * This class holds the UI configuration of a single page.
	 * 
	 */
	public class NormeZoPageConf {

		/**
		 * Property codes: each matches the "A" field of a server entry in parseFromJson and is the
		 * key a setter records in propertiesChangedByUser; for example an entry with "A" 21 sets
		 * selectionBGColor.
		 */
		private static final long SHOW_TOP_ICON_CODE = 1l;
		private static final long TOP_ICON_DRAWABLE_NAME = 2l;
		private static final long MAIN_TITLE = 3l;
		private static final long SECONDARY_TITLE = 4l;
		private static final long HEADER_BG_COLOR = 5l;
		private static final long OPTION1_TEXT = 6l;
		private static final long OPTION1_TEXT_IS_BOLD = 7l;
		private static final long OPTION1_TEXT_SHOW_ICON = 8l;
		private static final long OPTION2_TEXT = 9l;
		private static final long OPTION2_TEXT_IS_BOLD = 10l;
		private static final long OPTION2_IND_SHOW = 11l;
		private static final long OPTION3_TEXT = 12l;
		private static final long OPTION3_TEXT_IS_BOLD = 13l;
		private static final long OPTION3_IND_SHOW = 14l;
		private static final long OPTION1_BTN_BG_COLOR = 15l;
		private static final long OPTION2_BG_COLOR = 16l;
		private static final long OPTION3_BG_COLOR = 17l;
		private static final long OPTION1_TEXT_COLOR = 18l;
		private static final long OPTION2_TEXT_COLOR = 19l;
		private static final long OPTION3_TEXT_COLOR = 20l;
		private static final long SELECTION_COLOR = 21l;
		private static final long BODY_BG_COLOR = 22l;
		private static final long OPTION1_DRAWABLE_NAME = 23l;
		private static final long OPTION2_DRAWABLE_NAME = 24l;
		private static final long OPTION_SEPARATOR_TEXT = 25l;
		private static final long DEFAULT_TEXT_COLOR = 26l;
		private static final long MAIN_TITLE_TEXT_COLOR = 27l;
		private static final long SECONDARY_TITLE_TEXT_COLOR = 28l;
		/**
		 * Text and URL values are stored as platform-default-charset bytes, null meaning unset,
		 * and the getters build a new String from them on every call.
		 */
		private byte[] topIconDrawableUrl;
		private byte[] mainTitle;
		private byte[] secondaryTitle;
		private byte[] option1BtnText;
		private byte[] option2BtnText;
		private byte[] option3BtnText;
		private byte[] option1BtnDrawableUrl;
		private byte[] option2BtnDrawableUrl;
		private byte[] optionsSeparatorText;
		/**
		 * When false, parseFromJson returns false at once and isCustomizedByUser reports true;
		 * changing it does not touch propertiesChangedByUser.
		 */
		private boolean allowNormeZoCustomization = true;
		/**
		 * Server configuration id, 0 until a parse reads "id".
		 */
		private long confId = 0l;
		/**
		 * Stays UI_TEMPLATE_NOT_SPECIFIED until a nonzero server "C" value or setUiTemplateId
		 * replaces it.
		 */
		private byte uiTemplateId = UI_TEMPLATE_NOT_SPECIFIED;
		private boolean showTopIcon = true;
		/**
		 * Colors start at 0 and booleans at the values shown until a setter or a server entry
		 * overwrites them.
		 */
		private int mainTitleTextColor = 0;
		private int secondaryTitleTextColor = 0;
		private int headerBGColor = 0;
		private int selectionBGColor = 0;
		private int bodyBGColor = 0;
		private int defaultTextColor = 0;
		private boolean option1BtnTextIsBold = true;
		private boolean option1BtnTextShowIcon = true;
		private int option1BtnTextColor = 0;
		private int option1BtnBGColor = 0;
		private boolean option2BtnTextIsBold = false;
		private boolean showOption2Btn = true;
		private int option2BtnTextColor = 0;
		private int option2BtnBGColor = 0;
		private boolean option3BtnTextIsBold = false;
		private boolean showOption3Btn = true;
		private int option3BtnTextColor = 0;
		private int option3BtnBGColor = 0;
		/**
		 * Codes of properties set through a setter, created on first use; setUiTemplateId adds
		 * INTERNAL_UI_TEMPLATE_ID. Codes are never removed, so a setter called with an empty
		 * string still blocks the server value for that property.
		 */
		private Set<Long> propertiesChangedByUser;
		
		public NormeZoPageConf() {
		}
		
		public final int getBodyBGColor() {
			return bodyBGColor;
		}
		
		long getConfId() {
			return confId;
		}
		
		/**
		 * Reads the same field as getSelectionBGColor; setDefaultSelectedBackgroundColor and
		 * setSelectionBGColor also write that one field under the same code.
		 */
		public int getDefaultSelectedBackgroundColor() {
			return selectionBGColor;
		}
		
		public int getDefaultTextColor() {
			return defaultTextColor;
		}
		
		public final int getHeaderBGColor() {
			return headerBGColor;
		}
		public final String getMainTitle() {
			// Decodes with the platform default charset, matching the getBytes() calls in the
			// setters and the parser.
			return mainTitle == null ? null : new String(mainTitle);
		}
		public int getMainTitleTextColor() {
			return mainTitleTextColor;
		}
		
		public final int getOption1BtnBGColor() {
			return option1BtnBGColor;
		}
		public final String getOption1BtnDrawableUrl() {
			return option1BtnDrawableUrl == null ? null : new String(
					option1BtnDrawableUrl);
		}
		public final String getOption1BtnText() {
			return option1BtnText == null ? null : new String(option1BtnText);
		}
		public final int getOption1BtnTextColor() {
			return option1BtnTextColor;
		}
		public final int getOption2BtnBGColor() {
			return option2BtnBGColor;
		}
		public final String getOption2BtnDrawableUrl() {
			return option2BtnDrawableUrl == null ? null : new String(
					option2BtnDrawableUrl);
		}
		public final String getOption2BtnText() {
			return option2BtnText == null ? null : new String(option2BtnText);
		}
		public final int getOption2BtnTextColor() {
			return option2BtnTextColor;
		}
		public final int getOption3BtnBGColor() {
			return option3BtnBGColor;
		}
		public final String getOption3BtnText() {
			return option3BtnText == null ? null : new String(option3BtnText);
		}
		public final int getOption3BtnTextColor() {
			return option3BtnTextColor;
		}
		public final String getOptionsSeparatorText() {
			return optionsSeparatorText == null ? null : new String(
					optionsSeparatorText);
		}
		public final String getSecondaryTitle() {
			return secondaryTitle == null ? null : new String(secondaryTitle);
		}

		public int getSecondaryTitleTextColor() {
			return secondaryTitleTextColor;
		}
		public final int getSelectionBGColor() {
			return selectionBGColor;
		}
		public final String getTopIconDrawableUrl() {
			return topIconDrawableUrl == null ? null : new String(
					topIconDrawableUrl);
		}
		/**
		 * Returns UI_TEMPLATE_NOT_SPECIFIED (-1) when neither the server nor the developer chose a
		 * template.
		 */
		public byte getUITemplateId() {
			return uiTemplateId;
		}
		/**
		 * True when at least one property was set through a setter, or when server customization
		 * was turned off.
		 */
		boolean isCustomizedByUser() {
			return (propertiesChangedByUser != null && !propertiesChangedByUser
					.isEmpty()) || !allowNormeZoCustomization;
		}
		public final boolean isOption1BtnTextIsBold() {
			return option1BtnTextIsBold;
		}
		public final boolean isOption1BtnTextShowIcon() {
			return option1BtnTextShowIcon;
		}
		public final boolean isOption2BtnTextIsBold() {
			return option2BtnTextIsBold;
		}
		public final boolean isOption3BtnTextIsBold() {
			return option3BtnTextIsBold;
		}
		public final boolean isShowOption2Btn() {
			return showOption2Btn;
		}
		public final boolean isShowOption3Btn() {
			return showOption3Btn;
		}
		public final boolean isShowTopIcon() {
			return showTopIcon;
		}
		/**
		 * Applies the server-provided page properties, skipping those already
		 * set by the developer.
		 */
		boolean parseFromJson(JSONObject pageConfData) {
			// Returns false without changing anything when customization is off, the input is
			// null, or "id" or "B" is missing; a caught Throwable also returns false, but fields
			// applied before it stay changed.
			try {
				if (!allowNormeZoCustomization || pageConfData == null
						|| !pageConfData.has("id") || !pageConfData.has("B")) {
					return false;
				}
				JSONArray propArr = pageConfData.getJSONArray("B");
				// confId is stored before the template and the properties, so a parse that fails
				// later still keeps the new id.
				confId = pageConfData.getLong("id");
				// The template comes from "C" only if it is nonzero and the developer has not
				// chosen one; for example "C" of 3 casts to byte 3,
				// UI_TEMPLATE_THREE_BUTTONS_STYLE_2. A value optInt cannot read as a number gives
				// 0 and is skipped.
				if (pageConfData.has("C")
						&& pageConfData.optInt("C") != 0
						&& (propertiesChangedByUser == null || !propertiesChangedByUser
								.contains(INTERNAL_UI_TEMPLATE_ID))) {
					uiTemplateId = (byte) pageConfData.getInt("C");
				}
				JSONObject curTopJsonObj = null;
				long propIdx = 0l;
				// Each entry carries a code in "A" and a string value in "B"; entries lacking
				// either are skipped, and an element that is not an object makes getJSONObject
				// throw, ending the whole parse in the catch.
				for (int i = 0; i < propArr.length(); i++) {
					curTopJsonObj = propArr.getJSONObject(i);
					if (curTopJsonObj == null || !curTopJsonObj.has("A")
							|| !curTopJsonObj.has("B")) {
						continue;
					}
					// getLong and getString accept numeric or string forms, so an "A" of "5" still
					// reads as code 5, HEADER_BG_COLOR.
					propIdx = curTopJsonObj.getLong("A");
					String strVal = curTopJsonObj.getString("B");
					// Developer-set codes are skipped here, so a value from a setter survives any
					// number of later parses.
					if (propertiesChangedByUser != null
							&& propertiesChangedByUser.contains(propIdx)) {
						continue;
					}
					// Codes not matched below are ignored, and a code repeated in one array ends
					// with the last entry's value.
					if (propIdx == SHOW_TOP_ICON_CODE) {
						// Booleans and colors go through IoUtils.parseBoolean and
						// IoUtils.parseColor; any exception thrown there skips the remaining
						// entries.
						showTopIcon = IoUtils.parseBoolean(strVal);
					} else if (propIdx == TOP_ICON_DRAWABLE_NAME) {
						// A server drawable name becomes a fixed base address plus the name plus
						// ".png", so the name "star" ends in "/graphics/star.png"; the developer
						// setters instead store their string as given.
						topIconDrawableUrl = ("http://res.sdk.example/graphics/"
								+ strVal + ".png").getBytes();
					} else if (propIdx == MAIN_TITLE) {
						// Titles go through IoUtils.replaceAppName with the outer getAppName(),
						// which is empty until setAppName receives a non-empty value, so the app
						// name must be set before parsing for the substitution to use it.
						mainTitle = IoUtils.replaceAppName(strVal, getAppName()).getBytes();
					} else if (propIdx == MAIN_TITLE_TEXT_COLOR) {
						mainTitleTextColor = IoUtils.parseColor(strVal);
					} else if (propIdx == SECONDARY_TITLE) {
						secondaryTitle = IoUtils.replaceAppName(strVal, getAppName())
								.getBytes();
					} else if (propIdx == SECONDARY_TITLE_TEXT_COLOR) {
						secondaryTitleTextColor = IoUtils.parseColor(strVal);
					} else if (propIdx == HEADER_BG_COLOR) {
						headerBGColor = IoUtils.parseColor(strVal);
					} else if (propIdx == BODY_BG_COLOR) {
						bodyBGColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION1_TEXT) {
						option1BtnText = strVal.getBytes();
					} else if (propIdx == OPTION1_TEXT_COLOR) {
						option1BtnTextColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION1_BTN_BG_COLOR) {
						option1BtnBGColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION1_TEXT_IS_BOLD) {
						option1BtnTextIsBold = IoUtils.parseBoolean(strVal);
					} else if (propIdx == OPTION1_TEXT_SHOW_ICON) {
						option1BtnTextShowIcon = IoUtils.parseBoolean(strVal);
					} else if (propIdx == OPTION2_IND_SHOW) {
						showOption2Btn = IoUtils.parseBoolean(strVal);
					} else if (propIdx == OPTION2_TEXT_IS_BOLD) {
						option2BtnTextIsBold = IoUtils.parseBoolean(strVal);
					} else if (propIdx == OPTION2_TEXT) {
						option2BtnText = strVal.getBytes();
					} else if (propIdx == OPTION2_BG_COLOR) {
						option2BtnBGColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION2_TEXT_COLOR) {
						option2BtnTextColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION3_TEXT_IS_BOLD) {
						option3BtnTextIsBold = IoUtils.parseBoolean(strVal);
					} else if (propIdx == OPTION3_IND_SHOW) {
						showOption3Btn = IoUtils.parseBoolean(strVal);
					} else if (propIdx == OPTION3_TEXT) {
						option3BtnText = strVal.getBytes();
					} else if (propIdx == OPTION3_BG_COLOR) {
						option3BtnBGColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION3_TEXT_COLOR) {
						option3BtnTextColor = IoUtils.parseColor(strVal);
					} else if (propIdx == SELECTION_COLOR) {
						selectionBGColor = IoUtils.parseColor(strVal);
					} else if (propIdx == OPTION_SEPARATOR_TEXT) {
						optionsSeparatorText = strVal.getBytes();
					} else if (propIdx == OPTION1_DRAWABLE_NAME) {
						option1BtnDrawableUrl = ("http://res.sdk.example/graphics/"
								+ strVal + ".png").getBytes();
					} else if (propIdx == OPTION2_DRAWABLE_NAME) {
						option2BtnDrawableUrl = ("http://res.sdk.example/graphics/"
								+ strVal + ".png").getBytes();
					} else if (propIdx == DEFAULT_TEXT_COLOR) {
						defaultTextColor = IoUtils.parseColor(strVal);
					}
				}
			} catch (Throwable t) {
				// Any Throwable, including a JSONException from a malformed entry, is logged and
				// reported as false.
				Logger.logException(t);
				return false;
			}
			return true;
		}
		/**
		 * Asks the NormeZoCore engine to load each of the three drawable URLs that is non-empty;
		 * each load sits in its own try, so a failure on one is logged and the others still run.
		 */
		void prefetchNetworkDrawables() {
			try {
				if (!TextUtils.isEmpty(getTopIconDrawableUrl())) {
					NormeZoCore.getInstance().getEngine()
							.loadImage(getTopIconDrawableUrl(), 0, 0);
				}
			} catch (Throwable e) {
				Logger.logException(e);
			}
			try {
				if (!TextUtils.isEmpty(getOption1BtnDrawableUrl())) {
					NormeZoCore.getInstance().getEngine()
							.loadImage(getOption1BtnDrawableUrl(), 0, 0);
				}
			} catch (Throwable e) {
				Logger.logException(e);
			}
			try {
				if (!TextUtils.isEmpty(getOption2BtnDrawableUrl())) {
					NormeZoCore.getInstance().getEngine()
							.loadImage(getOption2BtnDrawableUrl(), 0, 0);
				}
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		/**
		 * Sets whether page configuration received from the server may be
		 * applied. The default value is <code>true</code>; properties already
		 * set by the developer are never overridden. By setting this value to
		 * <code>false</code> no server configuration is applied to this page.
		 * 
		 * @param allowNormeZoCustomization
		 * @return this page configuration
		 */
		public final NormeZoPageConf setAllowNormeZoCustomization(
				boolean allowNormeZoCustomization) {
			this.allowNormeZoCustomization = allowNormeZoCustomization;
			return this;
		}
		/**
		 * Each setter stores its value and records the property code, so server values for that
		 * property are ignored from then on; all of them return this for chaining.
		 */
		public final NormeZoPageConf setBodyBGColor(int color) {
			this.bodyBGColor = color;
			updatePropertyChangedByUser(BODY_BG_COLOR);
			return this;
		}
		public final NormeZoPageConf setDefaultSelectedBackgroundColor(
				int color) {
			selectionBGColor = color;
			updatePropertyChangedByUser(SELECTION_COLOR);
			return this;
		}
		public final NormeZoPageConf setDefaultTextColor(int color) {
			this.defaultTextColor = color;
			updatePropertyChangedByUser(DEFAULT_TEXT_COLOR);
			return this;
		}
		public final NormeZoPageConf setHeaderBGColor(int color) {
			this.headerBGColor = color;
			updatePropertyChangedByUser(HEADER_BG_COLOR);
			return this;
		}
		/**
		 * Null or empty text clears the value to null but still records the code, so the title
		 * stays unset even if the server supplies one.
		 */
		public final NormeZoPageConf setMainTitle(String string) {
			if (TextUtils.isEmpty(string)) {
				mainTitle = null;
			} else {
				mainTitle = string.getBytes();
			}
			updatePropertyChangedByUser(MAIN_TITLE);
			return this;
		}
		public final NormeZoPageConf setMainTitleTextColor(
				int mainTitleTextColor) {
			this.mainTitleTextColor = mainTitleTextColor;
			updatePropertyChangedByUser(MAIN_TITLE_TEXT_COLOR);
			return this;
		}
		public NormeZoPageConf setOption1BtnBGColor(int color) {
			this.option1BtnBGColor = color;
			updatePropertyChangedByUser(OPTION1_BTN_BG_COLOR);
			return this;
		}
		/**
		 * The string is stored as given, with no base address or extension added, and
		 * prefetchNetworkDrawables passes it to loadImage as a URL.
		 */
		public final NormeZoPageConf setOption1BtnDrawable(String string) {
			if (TextUtils.isEmpty(string)) {
				option1BtnDrawableUrl = null;
			} else {
				option1BtnDrawableUrl = string.getBytes();
			}
			updatePropertyChangedByUser(OPTION1_DRAWABLE_NAME);
			return this;
		}
		public NormeZoPageConf setOption1BtnText(String string) {
			if (TextUtils.isEmpty(string)) {
				option1BtnText = null;
			} else {
				option1BtnText = string.getBytes();
			}
			updatePropertyChangedByUser(OPTION1_TEXT);
			return this;
		}
		public NormeZoPageConf setOption1BtnTextColor(int color) {
			this.option1BtnTextColor = color;
			updatePropertyChangedByUser(OPTION1_TEXT_COLOR);
			return this;
		}
		public NormeZoPageConf setOption1BtnTextIsBold(
				boolean option1BtnTextIsBold) {
			this.option1BtnTextIsBold = option1BtnTextIsBold;
			updatePropertyChangedByUser(OPTION1_TEXT_IS_BOLD);
			return this;
		}
		public NormeZoPageConf setOption1BtnTextShowIcon(
				boolean option1BtnTextShowIcon) {
			this.option1BtnTextShowIcon = option1BtnTextShowIcon;
			updatePropertyChangedByUser(OPTION1_TEXT_SHOW_ICON);
			return this;
		}
		public NormeZoPageConf setOption2BtnBGColor(int color) {
			this.option2BtnBGColor = color;
			updatePropertyChangedByUser(OPTION2_BG_COLOR);
			return this;
		}
		public final NormeZoPageConf setOption2BtnDrawable(String string) {
			if (TextUtils.isEmpty(string)) {
				option2BtnDrawableUrl = null;
			} else {
				option2BtnDrawableUrl = string.getBytes();
			}
			updatePropertyChangedByUser(OPTION2_DRAWABLE_NAME);
			return this;
		}
		public NormeZoPageConf setOption2BtnText(String string) {
			if (TextUtils.isEmpty(string)) {
				option2BtnText = null;
			} else {
				option2BtnText = string.getBytes();
			}
			updatePropertyChangedByUser(OPTION2_TEXT);
			return this;
		}
		public NormeZoPageConf setOption2BtnTextColor(int color) {
			this.option2BtnTextColor = color;
			updatePropertyChangedByUser(OPTION2_TEXT_COLOR);
			return this;
		}
		public NormeZoPageConf setOption2BtnTextIsBold(
				boolean option2BtnTextIsBold) {
			this.option2BtnTextIsBold = option2BtnTextIsBold;
			updatePropertyChangedByUser(OPTION2_TEXT_IS_BOLD);
			return this;
		}
		public NormeZoPageConf setOption3BtnBGColor(int color) {
			this.option3BtnBGColor = color;
			updatePropertyChangedByUser(OPTION3_BG_COLOR);
			return this;
		}
		public NormeZoPageConf setOption3BtnText(String string) {
			if (TextUtils.isEmpty(string)) {
				option3BtnText = null;
			} else {
				option3BtnText = string.getBytes();
			}
			updatePropertyChangedByUser(OPTION3_TEXT);
			return this;
		}
		public NormeZoPageConf setOption3BtnTextColor(int color) {
			this.option3BtnTextColor = color;
			updatePropertyChangedByUser(OPTION3_TEXT_COLOR);
			return this;
		}
		public NormeZoPageConf setOption3BtnTextIsBold(
				boolean option3BtnTextIsBold) {
			this.option3BtnTextIsBold = option3BtnTextIsBold;
			updatePropertyChangedByUser(OPTION3_TEXT_IS_BOLD);
			return this;
		}
		public final NormeZoPageConf setOptionsSeparatorText(String string) {
			if (TextUtils.isEmpty(string)) {
				optionsSeparatorText = null;
			} else {
				optionsSeparatorText = string.getBytes();
			}
			updatePropertyChangedByUser(OPTION_SEPARATOR_TEXT);
			return this;
		}
		public final NormeZoPageConf setSecondaryTitle(String string) {
			if (TextUtils.isEmpty(string)) {
				secondaryTitle = null;
			} else {
				secondaryTitle = string.getBytes();
			}
			updatePropertyChangedByUser(SECONDARY_TITLE);
			return this;
		}
		public final NormeZoPageConf setSecondaryTitleTextColor(
				int secondaryTitleTextColor) {
			this.secondaryTitleTextColor = secondaryTitleTextColor;
			updatePropertyChangedByUser(SECONDARY_TITLE_TEXT_COLOR);
			return this;
		}
		public final NormeZoPageConf setSelectionBGColor(int color) {
			this.selectionBGColor = color;
			updatePropertyChangedByUser(SELECTION_COLOR);
			return this;
		}
		public NormeZoPageConf setShowOption2Btn(boolean showOption2Btn) {
			this.showOption2Btn = showOption2Btn;
			updatePropertyChangedByUser(OPTION2_IND_SHOW);
			return this;
		}
		public NormeZoPageConf setShowOption3Btn(boolean showOption3Btn) {
			this.showOption3Btn = showOption3Btn;
			updatePropertyChangedByUser(OPTION3_IND_SHOW);
			return this;
		}
		public final NormeZoPageConf setShowTopIcon(boolean show) {
			this.showTopIcon = show;
			updatePropertyChangedByUser(SHOW_TOP_ICON_CODE);
			return this;
		}
		public final NormeZoPageConf setTopIconDrawable(String string) {
			if (TextUtils.isEmpty(string)) {
				topIconDrawableUrl = null;
			} else {
				topIconDrawableUrl = string.getBytes();
			}
			updatePropertyChangedByUser(TOP_ICON_DRAWABLE_NAME);
			return this;
		}
		/**
		 * Records UI_TEMPLATE_NOT_SPECIFIED, which widens to the long -1 and so equals
		 * INTERNAL_UI_TEMPLATE_ID, the code parseFromJson checks before applying "C".
		 */
		public final NormeZoPageConf setUiTemplateId(
				byte numberFromNormeZoTemplatesList) {
			this.uiTemplateId = numberFromNormeZoTemplatesList;
			updatePropertyChangedByUser(UI_TEMPLATE_NOT_SPECIFIED);
			return this;
		}
		/**
		 * Marks a property as set by the developer so that server
		 * configuration does not override it.
		 */
		protected void updatePropertyChangedByUser(long propertyCode) {
			// The set is created lazily; adding a code already present changes nothing.
			if (propertiesChangedByUser == null) {
				propertiesChangedByUser = new HashSet<Long>();
			}
			propertiesChangedByUser.add(propertyCode);
		}
		/**
		 * Template ids passed to setUiTemplateId and returned by getUITemplateId.
		 */
		public static final byte UI_TEMPLATE_NOT_SPECIFIED = -1;
		public static final byte UI_TEMPLATE_THREE_BUTTONS_STYLE_1 = 1;
		public static final byte UI_TEMPLATE_TWO_BUTTONS_STYLE_1 = 2;
		public static final byte UI_TEMPLATE_THREE_BUTTONS_STYLE_2 = 3;
		public static final byte UI_TEMPLATE_TWO_BUTTONS_STYLE_2 = 4;
		/**
		 * Set to -1 so it equals UI_TEMPLATE_NOT_SPECIFIED widened to long, letting the setter's
		 * mark and the parser's check agree.
		 */
		private static final long INTERNAL_UI_TEMPLATE_ID = -1l;
	}
	
	/**
	 * Null means no address has been stored yet; getSupportEmail then builds the default.
	 */
	private byte[] supportEmail = null;

	private boolean useHttps = false;
	private byte[] appName = null;
	private boolean isRtl = false;
	private boolean disabledDeviceTracking = false;
	/**
	 * After setOnEventResultListener at most one of these two is non-null; a Context listener goes
	 * into the weak reference, any other into the hard one.
	 */
	private NormeZoOnEventResultListener onEventResultListenerHardReference = null;
	private WeakReference<NormeZoOnEventResultListener> onEventResultListenerWeakReference = null;
	/**
	 * One page configuration per event type, created on first lookup and guarded by uiConfLock.
	 */
	private Map<NormeZoAdvancedListener.NormeZoEventTypes, NormeZoPageConf> uiConf;
	private Object uiConfLock = new Object();
	/**
	 * volatile so a change made on one thread is seen by readers on other threads.
	 */
	private volatile boolean monitorUserFeedback = false;

	/**
	 * This flag will be set to <code>true</code> if the developer calls
	 * {@link #setSupportEmail(String)} in order to prevent later calls of
	 * {@link #setRemoteSupportEmail(String)} from replacing the value set by
	 * the developer.
	 */
	private boolean supportEmailChangedByDeveloper = false;
	/**
	 * Bit mask that is read and written only through the package-private accessors below.
	 */
	private int analyticsReportToSendMask = 0;
	private boolean enablePublicLogging = false;
	NormeZoConfiguration() {
	}

	/**
	 * Disable device tracking analytics.
	 * 
	 * @param disabledDeviceTracking
	 *            Set to <code>true</code> if you wish to disable device tracking
	 *            analytics.<br>
	 *            The default is <code>false</code>.
	 */
	public void disableDeviceTracking(boolean disabledDeviceTracking) {
		this.disabledDeviceTracking = disabledDeviceTracking;
	}
	/**
	 * This method will set the public logging behavior.<br>
	 * The default is <code>false</code>.
	 * 
	 * @param enableLogging
	 *            true to allow public logging.
	 */
	public void enableLogging(boolean enableLogging) {
		this.enablePublicLogging = enableLogging;
	}
	int getAnalyticsReportToSendMask() {
		return analyticsReportToSendMask;
	}
	/**
	 * Returns the current application name that is used for placeholder
	 * replacements in page titles.
	 * 
	 * @return the application name, or an empty string if not set
	 */
	public String getAppName() {
		return appName == null ? "" : new String(appName);
	}
	public String getDefaultSupportEmail() {
		// Built on every call from the API key and encoded user id of the NormeZoCore instance, so
		// it follows any change to either.
		return String.format("inapp_feedback-%s-%s@mail.example", NormeZoCore.getInstance().getApiKey(), NormeZoCore.getInstance().getEncodedUserId());
	}
	public String getGooglePlayIntentUri(Context context) {
		// Builds a Play Store market URI from the package name of the given context.
		return "market://details?id=" + context.getPackageName();
	}
	
	public NormeZoOnEventResultListener getOnEventResultListener() {
		// Prefers the weak reference while its target is alive; once a Context listener has been
		// collected this falls back to the hard reference, which the setter left null, so null is
		// returned.
		return onEventResultListenerWeakReference != null && onEventResultListenerWeakReference.get() != null 
		    ? onEventResultListenerWeakReference.get() : onEventResultListenerHardReference;
	}
	
	String getShareAppUrl() {
		return shareAppUrl == null ? "" : new String(shareAppUrl);
	}
	/**
	 * Returns the support email address set by the developer or the default
	 * support email.
	 * 
	 * @return the support email address
	 */
	public String getSupportEmail() {
		return supportEmail == null ? getDefaultSupportEmail() : new String(supportEmail);
	}
	  
	public NormeZoPageConf getUiConfByEventType(NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		// Lazily builds the map and a default NormeZoPageConf for a new event type; later calls
		// return that same instance, so setters applied to it persist and a later parse sees their
		// recorded codes.
		synchronized (uiConfLock) {
			if (uiConf == null) {
				uiConf = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, NormeZoPageConf>();
			}
			if (!uiConf.containsKey(eventType)) {
				uiConf.put(eventType, new NormeZoPageConf());
			}
			return uiConf.get(eventType);
		}
	}
	
	/**
	 * Returns <code>true</code> if the default support email is used.
	 * 
	 * @return
	 */
	public boolean isDefaultSupportMail() {
		// True until setSupportEmail or setRemoteSupportEmail stores a value, because a null field
		// is what selects the default address.
		return supportEmail == null;
	}
	/**
	 * If device tracking is disabled.<br>
	 * See {@link NormeZoConfiguration#disableDeviceTracking(boolean)} for
	 * more details.
	 * 
	 * @return <code>true</code> if disabled.
	 */
	public boolean isDeviceTrackingDisabled() {
		return disabledDeviceTracking;
	}
	/**
	 * If public logging is enabled.<br>
	 * See {@link NormeZoConfiguration#enableLogging(boolean)} for more
	 * details.
	 * 
	 * @return <code>true</code> if enabled.
	 */
	public boolean isLoggingEnabled() {
		return enablePublicLogging;
	}
	public boolean isMonitorUserFeedback() {
		return monitorUserFeedback;
	}
	public boolean isRtl() {
		return isRtl;
	}
	public boolean isUseHttps() {
		return useHttps;
	}
	
	public boolean isUseLogoWatermark() {
		return useLogoWatermark;
	}
	void setAnalyticsReportToSendMask(int analyticsReportToSendMask) {
		this.analyticsReportToSendMask = analyticsReportToSendMask;
	}
	void setAppName(String value) {
		// Null or empty input is ignored and the previous name kept; the name feeds title
		// substitution in parseFromJson.
		if (!TextUtils.isEmpty(value)) {
			appName = value.getBytes();
		}
	}

	void setMonitorUserFeedback(boolean monitorUserFeedback) {
		this.monitorUserFeedback = monitorUserFeedback;
	}
	/**
	 * Set the listener that will get called with event results.
	 * <p/>
	 * In case a Context or Application is passed as the listener object, a weak
	 * reference will be used in order to prevent Activity leaks.
	 * @param onEventResultListener
	 */
	public void setOnEventResultListener(NormeZoOnEventResultListener onEventResultListener) {
		// Null clears both references, so getOnEventResultListener then returns null.
		if (onEventResultListener == null) {
			onEventResultListenerHardReference = null;
			onEventResultListenerWeakReference = null;
		} else if ((onEventResultListener instanceof Context) || (onEventResultListener instanceof Application)) {
			onEventResultListenerWeakReference = new WeakReference<NormeZoOnEventResultListener>(onEventResultListener);
			onEventResultListenerHardReference = null;
		} else {
			onEventResultListenerHardReference = onEventResultListener;
			onEventResultListenerWeakReference = null;
		}
	}
	
	void setRemoteSupportEmail(String string) {
		// A remote address applies only when none is stored and the developer never set one, so
		// the first non-empty remote value sticks and later ones are ignored.
		if (!TextUtils.isEmpty(string) && supportEmail == null
				&& !supportEmailChangedByDeveloper) {
			supportEmail = string.getBytes();
		}
	}
	
	public void setRtl(boolean isRtl) {
		this.isRtl = isRtl;
	}
	void setShareAppUrl(String string) {
		// Empty input is ignored, so getShareAppUrl returns an empty string until a non-empty
		// value arrives.
		if (!TextUtils.isEmpty(string)) {
			shareAppUrl = string.getBytes();
		}
	}
	/**
	 * Set the email address to be used for support in case of user feedback.
	 * Empty values are rejected.
	 * 
	 * @param string
	 */
	public void setSupportEmail(String string) {
		if (TextUtils.isEmpty(string)) {
			Logger.logError("Please use valid email address for support email");
		} else {
			// Setting the flag blocks any later setRemoteSupportEmail; a developer call always
			// replaces whatever is stored, including an earlier remote address.
			supportEmailChangedByDeveloper = true;
			supportEmail = string.getBytes();
		}
	}
	
	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}
	
	private byte[] shareAppUrl = null;
	/**
	 * Defaults to true, and only the package-private setter below changes it.
	 */
	private boolean useLogoWatermark = true;

	void setUseLogoWatermark(boolean useLogoWatermark){
	    this.useLogoWatermark = useLogoWatermark;
	}

}
