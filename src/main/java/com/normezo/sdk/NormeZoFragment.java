package com.normezo.sdk;

/**
 * Implemented by an app's fragment that registers with {@link NormeZo#registerFragment}; only its
 * class and identity are used.
 */
public interface NormeZoFragment {
}
