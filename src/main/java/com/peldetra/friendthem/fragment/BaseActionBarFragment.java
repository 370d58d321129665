/*
 * Base fragment that keeps its host as a BaseActivity and is registered as a bar observer only
 * between onStart and onStop. The observer hook onBarEvent does nothing here, so subclasses
 * override it. They can pass events to callDrawerBehavior, which toggles MainActivity's drawer on
 * LeftButtonClicked while the fragment is visible.
 */
package com.peldetra.friendthem.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.peldetra.friendthem.activity.BaseActivity;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.interfaces.ActionBarObserver;
import com.peldetra.friendthem.interfaces.BarEvent;

/**
 * Sets a BaseActionBarFragment for subclasses to extend and register the BaseActivity's BarObserver
 */
public class BaseActionBarFragment extends Fragment implements ActionBarObserver
{
    public BaseActivity baseActivity;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a BaseActivity.
        this.baseActivity = (BaseActivity) activity;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the removal in onStop, so a stopped fragment receives no bar events.
        baseActivity.addBarObserver(this);
    }

    @Override
    public void onBarEvent(BarEvent barEvent)
    {

    }

    @Override
    public void onStop()
    {
        super.onStop();
        baseActivity.removeBarObserver(this);
    }

    protected void callDrawer()
    {
        // A hidden fragment does not toggle the drawer, even though it is still registered.
        if (this.isVisible())
        {
            // If the host is not a MainActivity, the catch block logs the problem and the drawer
            // is left alone.
            try
            {
                ((MainActivity) baseActivity).toggleDrawer();
            } catch (Exception e)
            {
                Log.e(ChooseModeFragment.class.getSimpleName(), "onBarEvent " + e.getMessage());
            }
        }
    }

    protected void callDrawerBehavior(BarEvent barEvent)
    {
        switch (barEvent)
        {
            case LeftButtonClicked:
                callDrawer();
                break;
            default:
                break;
        }
    }

    protected void popFragmentFromStack()
    {
        // Pops the top entry of the host's support back stack, which may belong to another
        // fragment.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
