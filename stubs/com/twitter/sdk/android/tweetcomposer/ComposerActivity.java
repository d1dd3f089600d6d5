// Stand-in for Twitter Kit (not served by any registry): the tweet composer of the posting
// service. A plain screen that shows the text, image and hashtags it is given, with a Tweet
// button (tag "tweet") that records the tweet, reports it sent by starting the action
// UPLOAD_SUCCESS (NotifyTweetCompleteActivity listens for it) and finishes with RESULT_OK.
// Tests read what was sent with:
//
//   List<ComposerActivity.Tweet> ComposerActivity.sentTweets(context)
//
// The list belongs to the Application of the context given, so each test starts with none.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComposerActivity extends Activity {

    public static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";

    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_HASHTAGS = "hashtags";

    public static class Tweet {
        public final String text;
        public final Uri image;
        public final String hashtags;

        Tweet(String text, Uri image, String hashtags) {
            this.text = text;
            this.image = image;
            this.hashtags = hashtags;
        }
    }

    private static Context tweetsOwner;
    private static final List<Tweet> tweets = new ArrayList<>();

    public static synchronized List<Tweet> sentTweets(Context context) {
        // The list restarts empty whenever a different Application asks, so tweets from one test
        // never reach the next.
        if (tweetsOwner != context.getApplicationContext()) {
            tweetsOwner = context.getApplicationContext();
            tweets.clear();
        }
        return Collections.unmodifiableList(new ArrayList<>(tweets));
    }

    private static synchronized void record(Context context, Tweet tweet) {
        sentTweets(context);
        tweets.add(tweet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String text = getIntent().getStringExtra(EXTRA_TEXT);
        final Uri image = getIntent().getParcelableExtra(EXTRA_IMAGE);
        final String hashtags = getIntent().getStringExtra(EXTRA_HASHTAGS);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        textView.setText(text + (hashtags.isEmpty() ? "" : " " + hashtags));
        layout.addView(textView);

        if (image != null) {
            ImageView imageView = new ImageView(this);
            imageView.setImageURI(image);
            layout.addView(imageView);
        }

        Button tweetButton = new Button(this);
        tweetButton.setText("Tweet");
        tweetButton.setTag("tweet");
        tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the tweet only in memory; nothing is posted.
                record(ComposerActivity.this, new Tweet(text, image, hashtags));
                // Twitter Kit reports a finished upload by sending a broadcast with this action;
                // this stub starts an activity with it instead.
                startActivity(new Intent(UPLOAD_SUCCESS).setPackage(getPackageName()));
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(tweetButton);

        setContentView(layout);
    }

    public static class Builder {

        private final Context context;
        private String text;
        private Uri image;
        private String hashtags = "";

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignores the session, so the null session from SessionManager still gives a working
         * intent in this stub, while Twitter Kit's builder refuses a missing session.
         */
        public Builder session(TwitterSession session) {
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder hashtags(String... hashtags) {
            StringBuilder tags = new StringBuilder();
            for (String tag : hashtags) {
                if (tag == null || tag.isEmpty()) continue;
                if (tags.length() > 0) tags.append(' ');
                tags.append(tag.startsWith("#") ? tag : "#" + tag);
            }
            this.hashtags = tags.toString();
            return this;
        }

        public Intent createIntent() {
            return new Intent(context, ComposerActivity.class)
                    .putExtra(EXTRA_TEXT, text)
                    .putExtra(EXTRA_IMAGE, image)
                    .putExtra(EXTRA_HASHTAGS, hashtags);
        }
    }
}
