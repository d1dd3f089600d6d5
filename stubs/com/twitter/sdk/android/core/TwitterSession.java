// Stand-in for Twitter Kit (not served by any registry): a signed-in account of the posting service.
package com.twitter.sdk.android.core;

public class TwitterSession {
}
