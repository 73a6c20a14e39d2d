package com.normezo.sdk;

/**
 * A rule that opens the feedback page.
 */
final class FeedbackRule extends Rule {
}
