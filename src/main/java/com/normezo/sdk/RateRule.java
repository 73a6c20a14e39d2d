package com.normezo.sdk;

/**
 * A rule that opens the rate page.
 */
final class RateRule extends Rule {
}
