package com.peldetra.friendthem.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.interfaces.ActionBarObserver;
import com.peldetra.friendthem.interfaces.BarEvent;

public final class GetStartedActivity extends BaseActivity implements ActionBarObserver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        setLeftIconResourse(R.drawable.ico_back);
        // This activity registers as a bar observer here and is removed in onDestroy, so the
        // shared bar holds no reference to it once it is destroyed.
        addBarObserver(this);

        TextView title = TextView.class.cast(findViewById(R.id.header));
        title.setTypeface(BaseApplication.fontBold);

        TextView description = TextView.class.cast(findViewById(R.id.description));
        description.setText(Html.fromHtml(getString(R.string.how_does_it_work_text)));
        description.setTypeface(BaseApplication.fontRegular);
        // Scrolling is handled by the TextView itself so long help text can be read without a
        // ScrollView.
        description.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeBarObserver(this);
    }

    @Override
    public void onBarEvent(BarEvent event) {
        // Every bar event is treated as back, whatever its kind.
        onBackPressed();
    }
}
