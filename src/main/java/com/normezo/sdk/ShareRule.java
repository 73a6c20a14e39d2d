package com.normezo.sdk;

/**
 * A rule that opens a share page.
 */
final class ShareRule extends Rule {
}
