// Stand-in for Twitter Kit (not served by any registry): the kit's start-up. It keeps the
// configuration the app starts it with; posting goes through tweetcomposer.ComposerActivity.
package com.twitter.sdk.android.core;

public class Twitter {

    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
        config.logger.log("Twitter", "initialized, debug " + config.debug);
    }
}
