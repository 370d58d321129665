/*
 * Stand-in for Twitter Kit's tweetui.TweetView: not served by any registry; only the members this
 * app calls.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

/**
 * Shows a tweet: the author's name (and @screen name) above the tweet's text.
 */
public class TweetView extends LinearLayout {
    private final TextView authorView;
    private final TextView textView;

    public TweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        authorView = new TextView(context);
        textView = new TextView(context);
        addView(authorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setTweet(tweet);
    }

    /**
     * Only the author's name, screen name and text are shown, whereas Twitter Kit's TweetView also
     * shows the avatar, timestamp and media.
     */
    private void setTweet(Tweet tweet) {
        String author = "";
        String text = "";
        if (tweet != null) {
            if (tweet.user != null) {
                if (tweet.user.name != null) {
                    author = tweet.user.name;
                }
                if (tweet.user.screenName != null) {
                    author = author.isEmpty() ? "@" + tweet.user.screenName
                            : author + " @" + tweet.user.screenName;
                }
            }
            if (tweet.text != null) {
                text = tweet.text;
            }
        }
        authorView.setText(author);
        textView.setText(text);
    }
}
