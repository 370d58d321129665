/*
 * Shows a window for replying to a post that arrives as a serialized SocialPost extra, then posts
 * the reply as a status update. onCreate binds the views and fillViews fills them. The avatar
 * loads through the image loader, the title is shown as is, and the creation date is parsed and
 * turned into a relative age by getDateDifference. The share button builds "@" plus the post's
 * simple ID plus the typed text and sends it through TwitterManager, with callbacks that show and
 * close a progress timer. On success the activity finishes with result code 30303 and a
 * need_update flag; on failure it logs and shows the shared social error.
 */
package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog replying to a tweet: shows the post's avatar, title and age, and
 * posts the entered text as a status addressed to the post.
 */
public
class ShareDialogActivity extends Activity {

    /**
     * Read once in onCreate and then used by fillViews and the share click, so it must be set
     * before fillViews runs.
     */
    private SocialPost   tweet;

    /**
     * Intent extra key under which callers put the serialized SocialPost.
     */
    public static final String FEED_POST_DATA = "feed_post_data";

    // Initialise views
    protected ImageView  contentImage;
    protected TextView   time;
    protected TextView   contentInfo;
    protected EditText   shareText;
    protected Button     share;
    protected LinearLayout content;

    @Override
    protected
            void
            onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activirt_share_dialog_view );
        getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT,
                               ViewGroup.LayoutParams.WRAP_CONTENT );

        // Must come before fillViews, which reads the avatar, title and creation date from this
        // object.
        tweet = (SocialPost) getIntent().getSerializableExtra( FEED_POST_DATA );

        shareText = (EditText) findViewById( R.id.et_share_text );
        share = (Button) findViewById( R.id.btn_share );
        contentImage = (ImageView) findViewById( R.id.iv_content_image );
        content = (LinearLayout) findViewById( R.id.ll_content );
        contentInfo = (TextView) findViewById( R.id.tv_content_info );
        time = (TextView) findViewById( R.id.time );

        // Runs after all view lookups, because fillViews writes into each of those fields.
        fillViews();
    }

    /**
     * Wires both buttons and fills the views from the post. The close button finishes without
     * calling setResult, so the caller gets no need_update flag on that path.
     */
    protected
            void
            fillViews() {
        findViewById( R.id.ib_close ).setOnClickListener( new View.OnClickListener() {
            @Override
            public
                    void
                    onClick( View view ) {
                finish();
            }
        } );

        ImageLoader.getInstance().displayImage( tweet.getAvatar(),
                                                contentImage );

        Spannable mess = new SpannableString( tweet.getTitle() );
        contentInfo.setText( mess );

        time.setTextColor( getResources().getColor( R.color.black_light1 ) );

        try {
            // The pattern expects text such as "Wed Aug 27 13:08:45 +0000 2008". Locale.ENGLISH
            // lets day and month names parse whatever the device language is.
            Date date = new SimpleDateFormat( "EEE MMM dd HH:mm:ss ZZZZ yyyy",
                                              Locale.ENGLISH ).parse( tweet.getPostCreationDate() );
            time.setText( getDateDifference( date ) );

        } catch (ParseException e) {
            // When the date does not parse, the time view keeps the text from the layout and only
            // its color has changed.
            Log.e( ShareDialogActivity.class.getName(),
                   "parse creation date",
                   e );
        }

        share.setOnClickListener( new View.OnClickListener() {

            @Override
            public
                    void
                    onClick( View v ) {
                // A simple post ID "alice" and the text "hi" give the message "@alice hi".
                String message = "@" + tweet.getSimplePostID() + " "
                                 + shareText.getText()
                                            .toString();
                TwitterManager.updateStatus( message,
                                             new Callback<Object>() {

                                                 @Override
                                                 public
                                                         void
                                                         success( Result<Object> result ) {
                                                     Intent i = new Intent();
                                                     i.putExtra( "need_update",
                                                                 true );
                                                     // Hands result code 30303 with need_update set to
                                                     // true back to the launching activity before
                                                     // closing.
                                                     setResult( 30303,
                                                                i );
                                                     finish();
                                                 }

                                                 @Override
                                                 public
                                                         void
                                                         failure( TwitterException exception ) {
                                                     Log.e( ShareDialogActivity.class.getSimpleName(),
                                                            "share twitter",
                                                            exception );
                                                     // The window stays open on failure and keeps the
                                                     // typed text, so share can be pressed again.
                                                     BaseApplication.showUnifiedSocialError();
                                                 }
                                             },
                                             new DialogCallBack() {

                                                 @Override
                                                 public
                                                         void
                                                         onStartDataLoading() {
                                                     // show loading dialog
                                                     ProgressTimer.showProgressTimer( ShareDialogActivity.this,
                                                                                      null );
                                                 }

                                                 @Override
                                                 public
                                                         void
                                                         onFinishDataLoading( boolean result ) {
                                                     // hide loading dialog
                                                     ProgressTimer.closeProgressTimer();
                                                 }
                                             } );
            }
        } );
    }

    /**
     * Describe how long ago the given date was, relative to now
     * 
     * @param startDate the past date
     * @return the formatted date if older than 23 days, otherwise the elapsed time text
     */
    public
            String
            getDateDifference( Date startDate ) {
        // Relative to the device clock at the moment of the call.
        Date currentTime = new Date();
        // in milliseconds
        long diff = currentTime.getTime() - startDate.getTime();

        // These four values are unit lengths in milliseconds: 1000 per second, 60000 per minute,
        // 3600000 per hour and 86400000 per day.
        long diffSeconds = 1000;
        long diffMinutes = diffSeconds * 60;
        long diffHours = diffMinutes * 60;
        long diffDays = diffHours * 24;
        // Whole days are taken first and the remainder carries down, so each smaller part stays
        // below its unit. For example, diff 90061000 gives 1 day with 3661000 left, then 1 hour
        // with 61000 left, then 1 minute and 1 second.
        long diffDaysPart = diff / diffDays;
        diff %= diffDays;

        long diffHoursPart = diff / diffHours;
        diff %= diffHours;

        long diffMinutesPart = diff / diffMinutes;

        // diff is not reduced by whole minutes in place, so the modulo here strips them before the
        // seconds are counted.
        long diffSecondsPast = diff % diffMinutes / diffSeconds;
        String response;
        // At 24 or more whole days the absolute date is shown instead, with a standalone month
        // name in the default locale.
        if (diffDaysPart > 23) {
            SimpleDateFormat normalFormat = new SimpleDateFormat( "dd LLLL yyyy HH:mm" );
            response = normalFormat.format( startDate );
        } else if (diffDaysPart > 0) {
            response = String.format( "%d days, %d hours, %d minutes ago",
                                      diffDaysPart,
                                      diffHoursPart,
                                      diffMinutesPart );
        } else {
            // Under one day the text starts at the largest nonzero unit: hours with minutes and
            // seconds, else minutes and seconds, else seconds alone. The %n in these patterns puts
            // a line separator before "ago".
            if (diffHoursPart > 0) {
                response = String.format( "%d hours, %d minutes, %d seconds%n ago",
                                          diffHoursPart,
                                          diffMinutesPart,
                                          diffSecondsPast );
            } else {
                if (diffMinutesPart > 0) {
                    response = String.format( "%d minutes, %d seconds%n ago",
                                              diffMinutesPart,
                                              diffSecondsPast );
                } else {
                    response = String.format( "%d seconds%n ago",
                                              diffSecondsPast );
                }

            }

        }

        return response;
    }

}
