/*
 * Entry screen of the sign-in flow, with the action bar hidden. Its login and help buttons ask the
 * host activity to switch to AccountsFragment or HelpFragment by class name, so the host must be a
 * SignInActivity or the casts in the click handlers fail.
 */
package com.peldetra.friendthem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.SignInActivity;

public final class SigninFragment extends BaseActionBarFragment {

    /**
     * Takes no arguments; the layout and the button wiring come from onCreateView and
     * onViewCreated.
     */
    public static SigninFragment newInstance() {
        return new SigninFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity activity = (SignInActivity) getActivity();
                activity.switchFragments(AccountsFragment.class.getName());
            }
        });
        final View helpButton = view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity activity = (SignInActivity) getActivity();
                activity.switchFragments(HelpFragment.class.getName());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bar is hidden on every start, so it stays hidden when the user returns to this
        // screen.
        baseActivity.setBarVisibility(View.GONE);
    }

}
