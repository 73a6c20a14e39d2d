/*
 * Lets the app take over collecting feedback and receive the result of every event a page reports.
 */
package com.normezo.sdk;

/**
 * Set with {@link NormeZoConfiguration#setOnEventResultListener}; the pages tell it each result.
 */
public interface NormeZoOnEventResultListener {

    /**
     * @return true when the app takes the user's feedback itself, so the page opens no e-mail
     */
    boolean onNormeZoUserFeedback(NormeZoAdvancedListener.NormeZoEventTypes eventType);

    void onNormeZoEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType,
                              NormeZoAdvancedListener.NormeZoEventResult eventResult);
}
