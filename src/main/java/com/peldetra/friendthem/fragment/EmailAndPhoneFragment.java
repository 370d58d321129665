/*
 * Shows a friend's email and phone handles, or lets the user ask the friend to share them. Which
 * screen appears depends on which handles the friend has and whether each sharing status equals
 * "approved". onCreate reads the friend profile from the arguments, and onViewCreated binds the
 * views and calls initialiseStartScreen to pick a show or ask screen. The ask screens wire the ask
 * button to sendRequestToServer, which posts a notification, broadcasts an event and opens a
 * dialog that closes the fragment. When the tutorial helper requires it, an overlay is added to
 * the activity's frame; after the next layout pass it highlights the relevant views, and
 * onDestroyView removes it.
 */
package com.peldetra.friendthem.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.event.AddNewNotificationEvent;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.entities.ResponseMessage;
import com.peldetra.friendthem.util.PhoneUtils;
import com.peldetra.friendthem.widget.EmailAndPhoneCkeckView;
import com.peldetra.friendthem.widget.RectangleOverlayView;

import java.util.ArrayList;
import java.util.List;

public class EmailAndPhoneFragment extends BaseActionBarFragment
{
    /**
     * Both sharing statuses are compared against the same literal, so email and phone count as
     * shared under identical rules.
     */
    private static final String PHONE_APPROVED = "approved";
    private static final String EMAIL_APPROVED = "approved";
    /**
     * Stored in currentScreenMode by showMultipleSelect, askForPhone and askForEmail.
     */
    private static final int SHOW_MULTIPLE_HANDLE = 11;
    /**
     * Stored in currentScreenMode by showPhoneNumber, showEmail and showBoth.
     */
    private static final int SHOW_SINGLE_HANDLE = 22;
    /**
     * Tag set on the inflated tutorial panel so it can be told apart from the highlight rectangle
     * inside the overlay.
     */
    private static final String REMOVE_VIEW = "top_screen";
    /**
     * Set once in onCreate; every later method dereferences it and its handle and status strings
     * without a null check.
     */
    private ProfileTable friend;
    private EmailAndPhoneCkeckView emailAndPhoneCkeckView;
    private TextView socialText;
    private TextView topText;
    private TextView bottomText;
    private Button askButton;
    private LinearLayout selectedHandlesLayout;
    private LinearLayout emailHandle;
    private LinearLayout phoneHandle;
    private TextView emailHandleName;
    private TextView phoneHandleName;
    private FrameLayout frameLayout;
    /**
     * Stays null unless the tutorial is required, which is why removeTutorialScreen tests it
     * before removing anything.
     */
    private FrameLayout tutorialScreenLayout;
    private int currentScreenMode;
    private View mRoot;
    /**
     * Checked again inside each layout callback, so clearing it with the skip button stops any
     * callback still pending from redrawing the tutorial.
     */
    private boolean isMustShowTutorial;


    public EmailAndPhoneFragment()
    {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle holding a ProfileTable under this
        // key, or later code fails when it dereferences friend.
        friend = (ProfileTable) getArguments().getSerializable("FriendthemContact");

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_email_and_phone, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mRoot = view;
        // Read once per view creation; only the skip button changes it afterwards.
        isMustShowTutorial = BaseApplication.TutorialScreenHelper.isMustEmailAndPhoneTutorialShow();
        socialText = (TextView) view.findViewById(R.id.social_text);
        topText = (TextView) view.findViewById(R.id.tv1);
        bottomText = (TextView) view.findViewById(R.id.tv2);
        // The first name is substituted into the format placeholder of the profile_info string.
        bottomText.setText(String.format(getString(R.string.profile_info), friend.getFirstName()));
        emailAndPhoneCkeckView = (EmailAndPhoneCkeckView) view.findViewById(R.id.email_and_phone_check_view);
        selectedHandlesLayout = (LinearLayout) view.findViewById(R.id.selected_handles);
        emailHandle = (LinearLayout) view.findViewById(R.id.email_handle);
        phoneHandle = (LinearLayout) view.findViewById(R.id.phone_handle);
        emailHandleName = (TextView) view.findViewById(R.id.email);
        phoneHandleName = (TextView) view.findViewById(R.id.phone_number);
        askButton = (Button) view.findViewById(R.id.button_screen3);
        // The overlay container must exist before initialiseStartScreen runs, because the layout
        // callbacks it schedules add their views to tutorialScreenLayout.
        if (isMustShowTutorial)
        {
            setupTutorialContainer();
        }
        initialiseStartScreen();
    }

    @Override
    public void onDestroyView()
    {
        // The overlay lives in the activity's frame layout, which outlives this fragment's view,
        // so it has to be detached here or it stays over the next screen.
        removeTutorialScreen();
        super.onDestroyView();
    }

    /**
     * Picks the screen from the handles and statuses. For example, with both handles set, email
     * status anything but "approved" and phone "approved", the second branch calls
     * showPhoneNumber. If both handles are empty, no branch matches: the layout keeps its inflated
     * defaults and no tutorial is scheduled.
     */
    private void initialiseStartScreen()
    {
        // isEmpty assumes both handle strings are non-null.
        if (!friend.getEmailHandle().isEmpty() && !friend.getPhoneHandle().isEmpty())
        {
            if (friend.getEmailSharingStatus().equals(EMAIL_APPROVED) && friend.getPhoneSharingStatus().equals(PHONE_APPROVED))
            {
                showBoth(0);
            }
            else if (!friend.getEmailSharingStatus().equals(EMAIL_APPROVED) && friend.getPhoneSharingStatus().equals(PHONE_APPROVED))
            {
                showPhoneNumber(0);
            }
            else if (friend.getEmailSharingStatus().equals(EMAIL_APPROVED) && !friend.getPhoneSharingStatus().equals(PHONE_APPROVED))
            {
                showEmail(0);
            }
            else if (!friend.getEmailSharingStatus().equals(EMAIL_APPROVED) && !friend.getPhoneSharingStatus().equals(PHONE_APPROVED))
            {
                showMultipleSelect();
            }

        }
        else if (friend.getEmailHandle().isEmpty() && !friend.getPhoneHandle().isEmpty())
        {
            if (friend.getPhoneSharingStatus().equals(PHONE_APPROVED))
            {
                showPhoneNumber(0);
            }
            else
            {
                askForPhone();
            }
        }
        else if (!friend.getEmailHandle().isEmpty() && friend.getPhoneHandle().isEmpty())
        {
            if (friend.getEmailSharingStatus().equals(EMAIL_APPROVED))
            {
                showEmail(0);
            }
            else
            {
                askForEmail();
            }
        }

    }

    private void setupTutorialContainer()
    {
        // Attaching to the activity's frame rather than this fragment's root lets the overlay
        // cover everything in that frame.
        frameLayout = (FrameLayout) getActivity().findViewById(R.id.main_frame_layout);
        tutorialScreenLayout = (FrameLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.tutorial_screen_overlay,
                                                                                                   null, false);
        frameLayout.addView(tutorialScreenLayout);
    }

    /**
     * The mode selects the info text: 0 asks for both handles, 1 for email, 2 for phone. All the
     * drawing is deferred to askButton's next layout pass, because screen positions and heights
     * are zero until the views are measured.
     */
    private void setupTutorialForAsk(final int mode)
    {
        createViewDrawFinishListener(askButton, new ViewCreateListener()
        {
            @Override
            public void viewCreated()
            {
                if (isMustShowTutorial)
                {
                    // Clears anything drawn by an earlier pass, since each show or ask call
                    // schedules a fresh one.
                    tutorialScreenLayout.removeAllViews();

                    // Created with zero bounds; the real edges are set once the anchor views'
                    // positions are known.
                    RectangleOverlayView rectangleOverlayView = new RectangleOverlayView(frameLayout.getContext(), 0, 0, 0,
                                                                                         0);
                    rectangleOverlayView.setTouchable(true);
                    tutorialScreenLayout.addView(rectangleOverlayView);

                    int[] yCoord = new int[2];
                    topText.getLocationOnScreen(yCoord);
                    // Screen coordinates include the status bar, the overlay does not
                    yCoord[1] = yCoord[1] - getStatusBarHeight();
                    // The rectangle spans the screen width minus extraMargin on each side; for
                    // example, a width of 1080 with a margin of 16 gives a right edge of 1064.
                    final int rightKoord = getScreenWidth();
                    final int[] leftKoord = new int[2];
                    askButton.getLocationOnScreen(leftKoord);
                    final float extraMargin = getResources().getDimension(R.dimen.extra_margin);
                    rectangleOverlayView.setLeftCoord(extraMargin);
                    rectangleOverlayView.setTopCoord(yCoord[1]);
                    rectangleOverlayView.setRightCoord(rightKoord - extraMargin);
                    // The bottom edge sits below the ask button plus two margins. For example, a
                    // button top at 1200 with a status bar of 60, a height of 100 and a margin of
                    // 16 gives 1200 - 60 + 100 + 32 = 1272.
                    rectangleOverlayView.setBottomCoord(
                            (leftKoord[1] - getStatusBarHeight()) + askButton.getHeight() + (2 * extraMargin));
                    // Forces a redraw, since the coordinates changed after the view was added.
                    rectangleOverlayView.invalidate();

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    rectangleOverlayView.setLayoutParams(lp);
                    RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(
                            R.layout.relative_for_ask_screen,
                            tutorialScreenLayout, false);
                    topScreen.setTag(REMOVE_VIEW);
                    ImageView gotItButton = (ImageView) topScreen.findViewById(R.id.got_it);
                    // Removes the overlay and records through the helper that this tutorial was
                    // skipped.
                    gotItButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            removeTutorialScreen();
                            BaseApplication.TutorialScreenHelper.setEmailAndPhoneSkipped();
                        }
                    });

                    ImageView skipImage = (ImageView) topScreen.findViewById(R.id.skip);
                    skipImage.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Clearing the flag first makes any layout callback still queued
                            // return without drawing.
                            isMustShowTutorial = false;
                            BaseApplication.TutorialScreenHelper.setEmailAndPhoneSkipped();
                            removeTutorialScreen();
                        }
                    });

                    TextView infoText = (TextView) topScreen.findViewById(R.id.info_text);
                    String text = "";
                    // Any mode other than 0, 1 or 2 leaves the text empty.
                    switch (mode)
                    {
                        case 0:
                            text = getString(R.string.info_ask_email_phone);
                            break;
                        case 1:
                            text = getString(R.string.info_ask_email);
                            break;
                        case 2:
                            text = getString(R.string.info_ask_phone);
                            break;
                    }
                    infoText.setText(String.format(text, friend.getFirstName()));

                    LinearLayout topViews = (LinearLayout) topScreen.findViewById(R.id.tutorial_screen_top_views);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topViews.getLayoutParams();
                    // Pushes the panel's bottom above the highlighted area. For example, a screen
                    // height of 1920 and a top text at screen y 300 (240 after the status bar of
                    // 60 is removed) give 1920 - 240 - 60 = 1620.
                    layoutParams.bottomMargin = getScreenHeight() - yCoord[1] - getStatusBarHeight();
                    topViews.setLayoutParams(layoutParams);

                    tutorialScreenLayout.addView(topScreen);
                }
            }
        });
    }

    /**
     * Same pattern as setupTutorialForAsk, but anchored to selectedHandlesLayout. Mode 0 describes
     * both handles, 1 the email and 2 the phone.
     */
    private void setupTutorialForShowHandles(final int mode, final int fromAsk)
    {
        createViewDrawFinishListener(selectedHandlesLayout, new ViewCreateListener()
        {
            @Override
            public void viewCreated()
            {
                if (isMustShowTutorial)
                {
                    tutorialScreenLayout.removeAllViews();

                    RectangleOverlayView rectangleOverlayView = new RectangleOverlayView(frameLayout.getContext(), 0, 0, 0,
                                                                                         0);
                    rectangleOverlayView.setTouchable(true);
                    tutorialScreenLayout.addView(rectangleOverlayView);

                    int[] yCoord = new int[2];
                    topText.getLocationOnScreen(yCoord);
                    // Screen coordinates include the status bar, the overlay does not
                    yCoord[1] = yCoord[1] - getStatusBarHeight();
                    final int rightKoord = getScreenWidth();
                    final int[] leftKoord = new int[2];
                    selectedHandlesLayout.getLocationOnScreen(leftKoord);
                    final float extraMargin = getResources().getDimension(R.dimen.extra_margin);
                    rectangleOverlayView.setLeftCoord(extraMargin);
                    rectangleOverlayView.setTopCoord(yCoord[1]);
                    rectangleOverlayView.setRightCoord(rightKoord - extraMargin);
                    // The bottom edge ends exactly at the handles layout, with no extra margin
                    // added below it.
                    rectangleOverlayView.setBottomCoord((leftKoord[1] - getStatusBarHeight()) + selectedHandlesLayout.getHeight());
                    rectangleOverlayView.invalidate();

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    rectangleOverlayView.setLayoutParams(lp);
                    RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(
                            R.layout.relative_for_handle_screen,
                            tutorialScreenLayout, false);
                    topScreen.setTag(REMOVE_VIEW);
                    ImageView backImage = (ImageView) topScreen.findViewById(R.id.back);
                    // Leaves the screen entirely: removes the overlay and pops this fragment
                    // without calling setEmailAndPhoneSkipped.
                    backImage.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            removeTutorialScreen();
                            popFragmentFromStack();
                        }
                    });
                    ImageView gotItButton = (ImageView) topScreen.findViewById(R.id.thanks);
                    // Records the tutorial as skipped and removes the overlay, leaving the user on
                    // this screen.
                    gotItButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            BaseApplication.TutorialScreenHelper.setEmailAndPhoneSkipped();
                            removeTutorialScreen();
                        }
                    });

                    TextView infoText = (TextView) topScreen.findViewById(R.id.info_text);
                    String text = "";
                    switch (mode)
                    {
                        case 0:
                            text = getString(R.string.info_show_email_phone);
                            break;
                        case 1:
                            text = getString(R.string.info_show_email);
                            break;
                        case 2:
                            text = getString(R.string.info_show_phone);
                            break;
                    }
                    infoText.setText(String.format(text, friend.getFirstName()));

                    ImageView up_arrow = (ImageView) topScreen.findViewById(R.id.up_arrow);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) up_arrow.getLayoutParams();
                    // Uses the same formula as the ask tutorial, so the arrow's bottom margin
                    // keeps it above the highlighted area.
                    layoutParams.bottomMargin = getScreenHeight() - yCoord[1] - getStatusBarHeight();
                    up_arrow.setLayoutParams(layoutParams);

                    tutorialScreenLayout.addView(topScreen);
                }
            }
        });
    }

    /**
     * The null check lets onDestroyView call this even when no tutorial was set up.
     */
    private void removeTutorialScreen()
    {
        if (frameLayout != null && tutorialScreenLayout != null)
        {
            frameLayout.removeView(tutorialScreenLayout);
        }
    }


    /**
     * Shown when neither handle is shared. The check view lets the user pick email, phone or both,
     * and the tutorial runs in mode 0.
     */
    private void showMultipleSelect()
    {
        currentScreenMode = SHOW_MULTIPLE_HANDLE;
        socialText.setText(getString(R.string.mutual_friend));
        topText.setText(String.format(getString(R.string.ask_both), friend.getFirstName()));
        emailAndPhoneCkeckView.setVisibility(View.VISIBLE);
        selectedHandlesLayout.setVisibility(View.GONE);
        askButton.setVisibility(View.VISIBLE);
        askButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The else-if chain takes the first test that is true, so both keys are sent only
                // through isBothChecked, in the order email then phone.
                List<String> stringList = new ArrayList<>();
                if (emailAndPhoneCkeckView.isBothChecked())
                {
                    stringList.add("email");
                    stringList.add("phone");
                }
                else if (emailAndPhoneCkeckView.isEmailChecked())
                {
                    stringList.add("email");
                }
                else if (emailAndPhoneCkeckView.isPhoneChecked())
                {
                    stringList.add("phone");
                }

                // With nothing checked, the list stays empty and no request is sent.
                if (stringList.size() > 0)
                {
                    sendRequestToServer(stringList);

                }
            }
        });
        setupTutorialForAsk(0);
    }

    /**
     * Hides the ask controls and shows only the phone row, formatted through
     * PhoneUtils.handlePhoneNumber. The email text is also filled but its row stays hidden.
     * fromAsk is only passed on to the tutorial.
     */
    private void showPhoneNumber(final int fromAsk)
    {
        currentScreenMode = SHOW_SINGLE_HANDLE;
        bottomText.setVisibility(View.GONE);
        askButton.setVisibility(View.GONE);
        emailAndPhoneCkeckView.setVisibility(View.GONE);
        selectedHandlesLayout.setVisibility(View.VISIBLE);
        emailHandle.setVisibility(View.GONE);
        phoneHandle.setVisibility(View.VISIBLE);
        emailHandleName.setText(friend.getEmailHandle());
        phoneHandleName.setText(PhoneUtils.handlePhoneNumber(friend.getPhoneHandle()));
        topText.setText(String.format(getString(R.string.show_phone_top), friend.getFirstName()));
        socialText.setText(getString(R.string.phone_number));
        setupTutorialForShowHandles(2, fromAsk);
    }

    /**
     * Hides the ask controls and shows only the email row; the tutorial runs in mode 1.
     */
    private void showEmail(final int fromAsk)
    {
        currentScreenMode = SHOW_SINGLE_HANDLE;
        bottomText.setVisibility(View.GONE);
        askButton.setVisibility(View.GONE);
        emailAndPhoneCkeckView.setVisibility(View.GONE);
        selectedHandlesLayout.setVisibility(View.VISIBLE);
        emailHandle.setVisibility(View.VISIBLE);
        phoneHandle.setVisibility(View.GONE);
        emailHandleName.setText(friend.getEmailHandle());
        phoneHandleName.setText(PhoneUtils.handlePhoneNumber(friend.getPhoneHandle()));
        topText.setText(String.format(getString(R.string.show_email_top), friend.getFirstName()));
        socialText.setText(getString(R.string.email_handle));
        setupTutorialForShowHandles(1, fromAsk);
    }

    /**
     * Hides the ask controls and shows both rows; the tutorial runs in mode 0.
     */
    private void showBoth(final int fromAsk)
    {
        currentScreenMode = SHOW_SINGLE_HANDLE;
        bottomText.setVisibility(View.GONE);
        askButton.setVisibility(View.GONE);
        emailAndPhoneCkeckView.setVisibility(View.GONE);
        selectedHandlesLayout.setVisibility(View.VISIBLE);
        emailHandle.setVisibility(View.VISIBLE);
        phoneHandle.setVisibility(View.VISIBLE);
        emailHandleName.setText(friend.getEmailHandle());
        phoneHandleName.setText(PhoneUtils.handlePhoneNumber(friend.getPhoneHandle()));
        topText.setText(String.format(getString(R.string.show_both_top), friend.getFirstName()));
        socialText.setText(getString(R.string.mutual_friend_only));
        setupTutorialForShowHandles(0, fromAsk);
    }

    /**
     * Used when the friend has only an unshared phone handle. There is no check view, so the
     * button always sends the single key "phone", and the tutorial runs in mode 2.
     */
    private void askForPhone()
    {
        currentScreenMode = SHOW_MULTIPLE_HANDLE;
        socialText.setText(getString(R.string.phone_number));
        emailAndPhoneCkeckView.setVisibility(View.GONE);
        selectedHandlesLayout.setVisibility(View.GONE);
        bottomText.setVisibility(View.VISIBLE);
        topText.setText(String.format(getString(R.string.ask_phone), friend.getFirstName()));
        askButton.setVisibility(View.VISIBLE);
        askButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<String> stringList = new ArrayList<>();
                stringList.add("phone");
                sendRequestToServer(stringList);
            }
        });
        setupTutorialForAsk(2);
    }

    /**
     * Counterpart of askForPhone for an unshared email handle; it always sends "email" and uses
     * tutorial mode 1.
     */
    private void askForEmail()
    {
        currentScreenMode = SHOW_MULTIPLE_HANDLE;
        socialText.setText(getString(R.string.email_handle));
        emailAndPhoneCkeckView.setVisibility(View.GONE);
        selectedHandlesLayout.setVisibility(View.GONE);
        bottomText.setVisibility(View.VISIBLE);
        topText.setText(String.format(getString(R.string.ask_email), friend.getFirstName()));
        askButton.setVisibility(View.VISIBLE);
        askButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<String> stringList = new ArrayList<>();
                stringList.add("email");
                sendRequestToServer(stringList);
            }
        });
        setupTutorialForAsk(1);
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out. Pressing it dismisses the
     * dialog and pops this fragment, which means a successful request ends this screen.
     */
    private void showSendRequestDialog()
    {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.social_ask_dialog, null);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.info);
        textInfo.setText(String.format(getString(R.string.ask_sent), friend.getFirstName()));
        // Built from the inflated layout's context, which comes from the activity's inflater.
        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();
        Button tryAgainButton = (Button) alertLayout.findViewById(R.id.button);
        tryAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                popFragmentFromStack();
            }
        });
        dialog.show();

    }

    /**
     * Sends the friend's profile ID and the requested keys, with empty strings for the two text
     * arguments. The callback shown handles only completion: it notifies listeners on the app bus,
     * opens the confirmation dialog and logs the server message.
     */
    private void sendRequestToServer(final List<String> asksFor)
    {
        BaseServerHelper.postNotification(this, friend.getProfileID(), "", "", asksFor,
                                          new ActionCallBack<ResponseMessage>()
                                          {
                                              @Override
                                              public void onActionFinished(final ResponseMessage object)
                                              {
                                                  BaseApplication.bus.post(new AddNewNotificationEvent());
                                                  showSendRequestDialog();
                                                  Log.e(EmailAndPhoneFragment.class.getSimpleName(), object.getMessage());
                                              }
                                          });
    }

    /**
     * Pixel width of the activity's default display, used for the rectangle's right edge.
     */
    private int getScreenWidth()
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Pixel height of the default display, used as the base for the tutorial panels' bottom
     * margins.
     */
    private int getScreenHeight()
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Looks up the platform dimension named status_bar_height. It returns 0 when the identifier is
     * not found, and then all coordinates stay as raw screen positions.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Runs the listener once, on the first global layout after registration, then unregisters
     * itself; API levels below Jelly Bean only have the older removeGlobalOnLayoutListener name.
     * Because the callback removes itself, each show or ask call draws the tutorial at most once.
     */
    private void createViewDrawFinishListener(final View view, final ViewCreateListener listener){
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                listener.viewCreated();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }

        });
    }


    /**
     * The action bar's left button pops this fragment; every other bar event is ignored.
     */
    @Override
    public void onBarEvent(final BarEvent barEvent)
    {
        switch (barEvent)
        {
            case LeftButtonClicked:
                popFragmentFromStack();
                break;
            default:
                break;
        }
    }

    /**
     * Callback run by createViewDrawFinishListener once the observed view has been laid out.
     */
    private interface ViewCreateListener
    {
        void viewCreated();
    }

}
