/*
 * Inflates the get-started activity's layout as a fragment view, then in onViewCreated sets the
 * header font and fills the description from an HTML string resource.
 */
package com.peldetra.friendthem.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;

/**
 * Help page of the sign-in screen: how the app works, the same text as GetStartedActivity shows.
 * Back returns to the sign-in page.
 */
public final class HelpFragment extends Fragment {

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with an activity, so it must keep the header and description ids
        // that onViewCreated looks up.
        return inflater.inflate(R.layout.activity_get_started, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.header);
        title.setTypeface(BaseApplication.fontBold);

        TextView description = (TextView) view.findViewById(R.id.description);
        // The string resource holds HTML markup, which Html.fromHtml turns into styled text.
        description.setText(Html.fromHtml(getString(R.string.how_does_it_work_text)));
        description.setTypeface(BaseApplication.fontRegular);
        // Lets the description scroll by itself when the help text is taller than the screen.
        description.setMovementMethod(new ScrollingMovementMethod());
    }
}
