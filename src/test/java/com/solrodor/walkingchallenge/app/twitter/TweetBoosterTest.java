/*
 * Follows a Twitter code from typed entry to its booster. Typing TW1 opens TwitterActivity, where
 * the test fills the photo file that screen created, returns the camera result and taps tweet. The
 * composer then sends the tweet. Only the intent the composer starts after sending leads to
 * NotifyTweetCompleteActivity, and only then is the ticket granted.
 */
package com.solrodor.walkingchallenge.app.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity;
import com.solrodor.walkingchallenge.app.scanqr.ScanTestCase;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)  // ImageDecoder shows the photo
public class TweetBoosterTest extends ScanTestCase {

    @Test
    public void twitterCodeIsTweetedThenGrantsItsBooster() throws Exception {
        backend.addEvent("Walk", "WALK", 0, null);
        // Booster list "7" and hashtag "walk"; tickets 1, max 3, no throttle, daily max 3.
        backend.addTicketCode("WALK", "TW1", "Tweet", "Walking with us", 1, 3, 0, 3, "7", null, "walk");
        ScanQRActivity scan = openScanScreen(true);
        ((TextView) scan.findViewById(R.id.ticketTextInput)).setText("TW1");
        scan.findViewById(R.id.submitButton).performClick();

        // For a Twitter code the scan screen starts TwitterActivity instead of showing a dialog.
        Intent tweetScreen = shadowOf(scan).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), tweetScreen.getComponent().getClassName());
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, tweetScreen).setup().get();
        // the camera app writes its photo to the file the screen made for it
        File[] photos = twitter.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        Files.write(photos[0].toPath(), picture("Me walking"));
        // RESULT_OK with no data is enough, because the photo is already in the file.
        shadowOf(twitter).receiveResult(shadowOf(twitter).getNextStartedActivity(), Activity.RESULT_OK, null);
        twitter.findViewById(R.id.tweetButton).performClick();
        // The composer is started asynchronously after the tap.
        waitFor(() -> shadowOf(twitter).peekNextStartedActivity() != null);

        ComposerActivity composer = Robolectric.buildActivity(ComposerActivity.class,
                shadowOf(twitter).getNextStartedActivity()).setup().get();
        composer.getWindow().getDecorView().findViewWithTag("tweet").performClick();
        ComposerActivity.Tweet tweet = ComposerActivity.sentTweets(app).get(0);
        // The text opens with the code's description, then the user's name.
        assertTrue(tweet.text, tweet.text.startsWith("Walking with us Ann"));
        assertEquals("#walk", tweet.hashtags);
        // No ticket exists before the tweet is reported sent.
        assertEquals(0, backend.tickets(EMAIL).size());

        Intent sent = shadowOf(composer).getNextStartedActivity();
        // Resolved through the package manager rather than read from the intent's component.
        assertEquals(NotifyTweetCompleteActivity.class.getName(),
                app.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        Robolectric.buildActivity(NotifyTweetCompleteActivity.class, sent).setup();
        waitFor(() -> backend.tickets(EMAIL).size() == 1);
        // The single booster in the list "7" comes back as the ticket's booster.
        assertEquals(7, backend.tickets(EMAIL).get(0).get("booster").getAsInt());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("booster of 7"));
    }
}
