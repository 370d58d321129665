/*
 * Shows a fixed terms-of-service text in a scrollable view and closes itself when the bar's left
 * button is pressed. onCreate builds the screen once per instance: it loads the layout, sets the
 * left bar icon, then styles the TextView and fills it with text written directly in the code.
 * Between onStart and onStop the activity registers itself as a bar observer through methods it
 * inherits, so its observer registration matches its visible lifetime. Bar events arrive through
 * onBarEvent, the ActionBarObserver callback. Only the left-button event does anything, and it
 * finishes the activity; every other event is ignored.
 */
package com.peldetra.friendthem.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.interfaces.ActionBarObserver;
import com.peldetra.friendthem.interfaces.BarEvent;

/**
 * Implementing ActionBarObserver is what lets the activity pass itself as this to addBarObserver
 * and removeBarObserver. The class declares no fields, so everything it shows lives in the
 * inflated view hierarchy. A screen rebuilt after recreation therefore starts from the same text
 * each time, because onCreate sets it again from the literal.
 */
public class TermsActivity extends BaseActivity implements ActionBarObserver {

    /**
     * Android calls onStart every time the activity becomes visible: after onCreate on first
     * launch, and again after onRestart when the user comes back to it. Registering here rather
     * than in onCreate pairs each registration with the removal in onStop. A stop followed by a
     * restart then removes and re-adds the observer once each, instead of adding it a second time.
     */
    @Override
    protected void onStart() {
        // Android requires lifecycle overrides to call through to super and throws
        // SuperNotCalledException if they do not. Calling it before registering keeps the
        // framework's own start handling ahead of this class's work.
        super.onStart();
        // Passes the activity instance itself. The same object must later go to removeBarObserver
        // in onStop, so that both calls refer to one registration. Because registration happens
        // only here, the activity is registered for bar events only between a start and the
        // following stop.
        addBarObserver(this);
    }

    /**
     * Reacts to a bar event by comparing it against the constants of BarEvent. A null event would
     * throw NullPointerException at the switch, because Java throws when switching on a null enum
     * reference. Nothing here records the event or returns a value, so its only visible effect is
     * whether the activity finishes.
     */
    @Override
    public void onBarEvent(BarEvent event) {
        // Java requires enum case labels to be written unqualified, hence LeftButtonClicked rather
        // than BarEvent.LeftButtonClicked. A constant later added to BarEvent needs no change
        // here, because it falls through to the default branch and is ignored.
        switch (event) {
            // This is the only event the screen handles. It matches the back icon that onCreate
            // places on the left of the bar, so tapping that icon leaves the terms screen.
            case LeftButtonClicked:
                // finish ends this activity, and Android then shows whatever activity sat beneath
                // it in the task. No setResult call is made first, so a caller that started this
                // screen for a result receives RESULT_CANCELED, the default Android reports when
                // no result was set.
                finish();
                // Stops execution from running on into the default branch. That would do nothing
                // today, but the break keeps the case self-contained if the default branch ever
                // gains code.
                break;
            // Covers every BarEvent constant other than LeftButtonClicked. Such events are
            // accepted and dropped without any effect on this screen.
            default:
                break;
        }
    }

    /**
     * Mirrors onStart: Android calls onStop once the activity is no longer visible, whether the
     * user moved to another screen or it is finishing. It is the point where the observer
     * registration made in onStart is ended.
     */
    @Override
    protected void onStop() {
        // As in onStart, the framework insists that super runs, or it throws
        // SuperNotCalledException. Here it runs before the observer is removed.
        super.onStop();
        // Undoes the addBarObserver call from onStart with the same this reference. This keeps
        // additions and removals balanced across every stop and restart cycle, so repeated visits
        // never add the activity more than once per start.
        removeBarObserver(this);
    }

    /**
     * Builds the screen. Android creates a new instance, and calls this again, whenever the
     * activity is recreated, for example after a configuration change. savedInstanceState is only
     * passed to super: the text is set from the literal every time, so nothing this class adds
     * needs restoring.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before any view work. The framework also requires the call and
        // throws SuperNotCalledException if it is skipped.
        super.onCreate(savedInstanceState);
        // Inflates activity_terms as the content view. This must happen before the findViewById
        // call below, because until the layout is set the activity has no views to search and the
        // lookup would return null.
        setContentView(R.layout.activity_terms);

        // Sets the bar's left icon through a method inherited from BaseActivity, using the back
        // drawable. The resulting left-button tap is what onBarEvent turns into finish, so the
        // icon and the LeftButtonClicked case belong together.
        setLeftIconResourse(R.drawable.icn_back);

        // The lookup returns a View, which is cast to TextView. If the layout has no view with the
        // term_content id, tv is null and the next line throws NullPointerException. If that view
        // is not a TextView, the cast itself throws ClassCastException.
        TextView tv = (TextView)findViewById(R.id.term_content);
        // Gives the TextView its own scrolling, so dragging moves the text when it is taller than
        // the view. Without a movement method, a plain TextView would show only the part of this
        // long text that fits, unless the layout wrapped it in a ScrollView. Each onCreate
        // attaches a new ScrollingMovementMethod to the newly inflated view.
        tv.setMovementMethod(new ScrollingMovementMethod());
        // Reads a static field of BaseApplication, a value shared across the whole process.
        // Whatever typeface that field holds when onCreate runs is the one applied, so it must
        // already be set up by the time this screen opens.
        tv.setTypeface(BaseApplication.fontLight);
        // The terms are one literal made by joining string literals. Under Java rules that makes a
        // constant expression, so the String is interned and shared by every instance instead of
        // being rebuilt on each onCreate. Java limits a single constant string to 65535 bytes in
        // its encoded form, which bounds how far this text can grow. Paragraphs end with " \n"
        // followed by a blank "\n" line, and bullets start with " \t• \t". Curly quotes and
        // bullets are literal non-ASCII characters and need the source read in its saved encoding.
        // Being fixed text, it looks the same whatever the device locale.
        tv.setText("IMPORTANT NOTICE TO USER: PLEASE READ THIS DOCUMENT CAREFULLY. " +
                "This Terms of Service (“Agreement”) is a legal agreement between you (referred to herein as “you” or “your”) and Nearbuddy LLC, a New York limited liability company (“Nearbuddy”, “we”, “our”, or “us”) for access to and use of our website available at http://www.nearbuddy.example (the “Website”) and the related software, feeds, and services, including, without limitation, mobile and web services and applications owned, controlled or offered by us (referred to collectively as the “Service” and excluding any services provided to you by us under a separate written agreement). \n" +
                "\n" +
                "BY DOWNLOADING OR USING THE NEARBUDDY SOFTWARE APPLICATION (the “App”) OR BY ACCESSING OR USING THE SERVICE, YOU AGREE TO BE BOUND BY THE TERMS AND CONDITIONS OF THIS AGREEMENT. IN ADDITION TO THIS AGREEMENT, USE OF THE APP IS ALSO GOVERNED BY AN END USER LICENSE AGREEMENT. IF ANY OF THESE TERMS ARE UNACCEPTABLE TO YOU OR IN THE EVENT THAT ANY FUTURE CHANGES ARE UNACCEPTABLE TO YOU, DO NOT USE THE SERVICE (INCLUDING THE APP). YOUR CONTINUED USE OF THE SERVICE NOW, OR FOLLOWING THE POSTING OF ANY CHANGES IN THIS AGREEMENT, WILL INDICATE ACCEPTANCE AND AGREEMENT BY YOU OF SUCH CHANGES. \n" +
                "\n" +
                "YOU REPRESENT THAT YOU HAVE THE LEGAL AUTHORITY TO ENTER INTO THIS AGREEMENT AND TO BE BOUND BY ITS TERMS. ANY USE OR ACCESS OF THE SERVICE BY ANYONE UNDER THIRTEEN (13) IS STRICTLY PROHIBITED. \n" +
                "\n" +
                "THE SERVICE IS INTENDED ONLY AS PERSONAL, LOCATION-BASED SERVICE FOR INDIVIDUAL USE AND SHOULD NOT BE USED OR RELIED ON AS AN EMERGENCY LOCATOR SYSTEM, USED WHILE DRIVING OR OPERATING VEHICLES, OR USED IN CONNECTION WITH ANY HAZARDOUS ENVIRONMENTS REQUIRING FAIL-SAFE PERFORMANCE, OR ANY OTHER APPLICATION IN WHICH THE FAILURE OR INACCURACY OF THE APP OR THE SERVICE COULD LEAD DIRECTLY TO DEATH, PERSONAL INJURY, OR PHYSICAL OR PROPERTY DAMAGE. \n" +
                "\n" +
                "THE SERVICE IS NOT SUITED OR INTENDED FOR FAMILY FINDING PURPOSES, FLEET TRACKING, OR ANY OTHER TYPE OF BUSINESS OR ENTERPRISE USE. \n" +
                "\n" +
                "1. The Service. \n" +
                "\n" +
                " \t• \tThe Service provides a quick and easy way for you to invite other people that use the Service to become your friend on Facebook. To use the Service for this purpose, you must have a compatible mobile device (e.g., an iPhone) with the App properly installed, as well as a valid, active Facebook account. \n" +
                "\n" +
                " \t• \tWhen you use the Service, you agree to share your mobile device location with us (or third party service providers acting on our behalf) on a continuous and/or periodic basis when the App is open on your mobile device. Your location will be used to measure your proximity to other users of the Service and to display certain identifying information about you to other users of the Service that are located near you. A basic profile consisting of your name, home town or city, profile photo and/or other data (in each case, corresponding to that information in your Facebook account or otherwise provided by Facebook) will be shared with other users of the Service that are located near you. We offer certain features which you may use to restrict the types of information you want to share with other users of the Service. You assume all risks arising in connection with sharing your location or any other related activity, and you understand and agree that we have no responsibility for your decision to share your information by using the Service. By using the Service you agree to use the Service only for the purpose of identifying the \n" +
                "\n" +
                "Facebook profiles of people you are already acquainted with. You agree not to send unsolicited Facebook friend requests to any person. \n" +
                "\n" +
                " \t• \tYour mobile carrier’s normal messaging, data and other rates and fees will apply to all communications we send to your mobile device and to your access of the Service via your mobile device. Your carrier may prohibit or restrict certain capabilities of the Service, and certain capabilities of the Service may be incompatible with your carrier or mobile device. You should check with your carrier to find out what plans are available and how much they cost. Wireless service is not available in all areas. Not all handsets are supported. \n" +
                "\n" +
                " \t• \tTo use certain features and functionalities of the Service, you must create an account with us, and provide us with certain personal information about yourself. In order to create or use an account with us you must have a valid Facebook account, with a valid email address and valid password associated with it. After you have downloaded and installed the App, you will have to register for the Service using the email address and password associated with your Facebook account. We use this email address to identify you, and to contact you. Nearbuddy is not liable for any rates or charges due to any third party service provider. You may change your Facebook account and/or the email address associated with your account on the Service. While you may have more than one phone or device per account, you may not use the Service simultaneously on more than one phone or device per account. \n" +
                "\n" +
                " \t• \tAlthough the Service is intended to be compatible with Facebook, neither Nearbuddy nor the Service is in any way sponsored, endorsed or otherwise affiliated with Facebook. As a condition of using the Service, you are required to comply with, and are subject to, all Facebook policies, rules and regulations. Facebook\u00ae is a registered trademark of Facebook Inc. \n" +
                "\n" +
                " \t• \tWe cannot always foresee or anticipate technical or other difficulties which may result in failure to obtain data or loss of data, personalization settings, or other interruptions. We cannot assume responsibility for the timeliness, accuracy, deletion, non-delivery or failure to store any user data, communications or settings. \n" +
                "\n" +
                "2. Use of the Service by You. \n" +
                "\n" +
                " \t• \tYou agree that (i) you will use the Service solely for your own, non-commercial, personal, and reasonable use in accordance with this Agreement, (ii) all information supplied by you to us will be true, accurate, current and complete, (iii) you may receive electronic communications (e.g., e- mail notices) from us from time to time, and (iv) you will review the latest version of this Agreement posted on the Service from time to time to check for amendments that may apply to you (as more fully described in Section 12 below). We retain the right at our sole discretion to deny or suspend access to the Service to anyone, at any time and for any reason, without liability. \n" +
                "\n" +
                " \t• \tYou acknowledge and agree that your use of the Service, including, without limitation, the storage of any data, files, information and/or other materials on a server owned or under our control or in any way connected to the Service, shall be at your sole risk and responsibility and we shall have no obligation to back-up such data, files, information and/or other materials. We expressly reserve the right to limit storage capacity and to remove and/or delete any data, files, and/or other information stored or used in connection with the Service for any reason including, without limitation, if we deem, in our sole discretion, such data to be in violation of this Agreement and/or any rule or policy of ours and/or any local, state, or federal law or regulation. \n" +
                "\n" +
                " \t• \tYou are solely responsible for any breach of your obligations under this Agreement and for the consequences (including any loss or damage which we may suffer) of any such breach. \n" +
                "\n" +
                " \t• \tIf we believe that you have used our Service for an unlawful purpose, we may forward the relevant communication and other information, including your identity, to the appropriate \n" +
                "\n" +
                "authorities for investigation and prosecution. You consent to our forwarding of any such communications and information to these authorities. In addition, we may disclose your name, and other personal information, any communications sent or received by you, and any other information that we may have about your account, including but not limited to, types of service, length of service, IP address(es), email address(es), and all other account information in response to law enforcement or other governmental requests; as required by law, regulation, rule, subpoena, search warrant or court order; as necessary to identify, contact or bring legal action against someone who may be misusing the Service; to protect our rights and property; or in emergency situations where disclosure of such information is necessary to protect Nearbuddy users or third parties from imminent harm. \n" +
                "\n" +
                "3. Restrictions on Use of the Service. You represent, warrant, and agree that you will not: \n" +
                "\n" +
                " \t• \t(i) \u00a0use the Service in any unlawful manner, for any unlawful purpose, or in any manner inconsistent with this Agreement and/or any and all applicable local, state and federal laws and regulations and international treaties; \n" +
                "\n" +
                " \t• \t(ii) \u00a0use the Service for the distribution, housing, processing, propagation, storage, or otherwise handling in any way abusive, defamatory, harassing, libelous, lewd, libelous, obscene, pornographic, threatening, or tortuous material, or any false or misleading material, or any other material (including links to such material) that we deem, in our sole discretion, to be objectionable whether or not such material is unlawful; \n" +
                "\n" +
                " \t• \t(iii) \u00a0permit or otherwise enable unauthorized users to access and/or use the Service; \n" +
                "\n" +
                " \t• \t(iv) \u00a0use the Service to export data in violation of applicable U.S. laws or regulations; \n" +
                "\n" +
                " \t• \t(v) \u00a0sell, copy, duplicate, rent, lease, loan, distribute, transfer, or sublicense the Service, or otherwise \n" +
                "\n" +
                "permit any third party to use or have access to the Service for any purpose (except as expressly permitted by us in writing) or decompile, reverse engineer, disassemble, modify, create a derivative work of, display in human readable form, attempt to discover any source code, or otherwise use any software that enables or comprises any part of the Service; \n" +
                "\n" +
                " \t• \t(vi) \u00a0remove any copyright, trademark, patent or other proprietary notices from the Service; \n" +
                "\n" +
                " \t• \t(vii) \u00a0distribute, publish, exhibit, or otherwise use the Service, in any manner and for any purpose not \n" +
                "\n" +
                "expressly permitted under this Agreement; \n" +
                "\n" +
                " \t• \t(viii) \u00a0frame or utilize framing techniques to enclose the Service, or any portion thereof; \n" +
                "\n" +
                " \t• \t(ix) \u00a0exploit the Service or collect any data incorporated in the Service in any automated manner \n" +
                "\n" +
                "through the use of bots, metaspiders, crawlers or any other automated means; \n" +
                "\n" +
                " \t• \t(x) \u00a0register as a user of the Service by providing false, inaccurate, or misleading information; \n" +
                "\n" +
                " \t• \t(xi) \u00a0use the Service to post hyperlinks to commercial services or websites; \n" +
                "\n" +
                " \t• \t(xii) \u00a0use the Service to impersonate any person or entity, including, but not limited to, an employee of \n" +
                "\n" +
                "ours, or falsely state or otherwise misrepresent your affiliation with a person or entity; \n" +
                "\n" +
                " \t• \t(xiii) \u00a0collect personal data about other users of the Service for commercial or any other purposes; \n" +
                "\n" +
                " \t• \t(xiv) \u00a0submit or post irrelevant Content (as defined in Section 7 below), repeatedly submit or post the \n" +
                "\n" +
                "same or similar Content (including Facebook friend requests) or otherwise impose an \n" +
                "\n" +
                "unreasonable or disproportionately large load on our infrastructure; \n" +
                "\n" +
                " \t• \t(xv) \u00a0attempt to gain unauthorized access to our computer systems or engage in any activity that \n" +
                "\n" +
                "disrupts, diminishes the quality of, interferes with the performance of, or impairs the functionality \n" +
                "\n" +
                "of, the Service (or the servers and networks which are connected to the Service); \n" +
                "\n" +
                " \t• \t(xvi) \u00a0make available Content that constitutes or contains \"affiliate marketing,\" \"link referral code,\" \"junk mail,\" \"spam,\" \"chain letters,\" \"pyramid schemes,\" or unsolicited commercial advertisement, except to the extent such Content is provided to you by us or one of our affiliates for a purpose \n" +
                "\n" +
                "specifically authorized by us in writing; \n" +
                "\n" +
                " \t• \t(xvii) \u00a0create or attempt to create multiple user accounts on the Service; or \n" +
                "\n" +
                " \t• \t(xviii) \u00a0use the Service to stalk or harass any person. \n" +
                "\n" +
                "4. Provision of the Service by Us. We are constantly improving the Service in order to provide the best possible experience for its users. You acknowledge and agree that the form and nature of the Service which we provide may change from time to time without prior notice to you. As part of this continuing innovation, you acknowledge and agree that we may decline to provide you access to the \n" +
                "\n" +
                "Service or stop (permanently or temporarily) providing the Service (or any features or programs or Content within the Service) to you or to users generally at our sole discretion, without liability or prior notice to you. You may stop using the Service at any time. You do not need to specifically inform us when you stop using the Service. You acknowledge and agree that if we disable access to your account, you may be prevented from accessing the Service, your account details, or any files or other Content which is contained in your account. You acknowledge and agree that while we may not currently have set a fixed upper limit on the amount of storage space used for the provision of the Service, or the duration of time that we will store any information on your behalf, such fixed upper limits or temporal limits may be set by us at any time, in our sole discretion. Any new features that augment or enhance the current Service shall be subject to this Agreement. \n" +
                "\n" +
                "5. Access to the Service; Reservation of Rights. \n" +
                "\n" +
                " \t• \tProvided that you comply at all times with the terms of this Agreement, we hereby give you a personal, worldwide, revocable, non-assignable and non-exclusive right to access and use the Service in the manner and for the purposes expressly permitted by the Agreement. We also hereby grant you a limited, revocable, and non-exclusive right to create a hyperlink to the Website or subdomains thereof so long as the link does not portray us, our affiliates, or products or services provided by us or our affiliates in a false, misleading, derogatory, or otherwise offensive manner in our sole judgment. You may not assign (or grant a sub-license of) your rights to use the Service, grant a security interest in or over your rights to use the Service, or otherwise transfer any part of your rights to use the Service and any such attempt shall be null and void at the time of such attempt. \n" +
                "\n" +
                " \t• \tWe reserve all right, title and interest in and to the Service not expressly granted to you under this Agreement. There are no implied licenses under this Agreement. \n" +
                "\n" +
                "6. Your Password and Account Security. You agree and understand that you are responsible for maintaining the confidentiality of passwords associated with any account you use to access the Service. Accordingly, you agree that you will be solely responsible to us for all activities that occur under your account. If you become aware of any unauthorized use of your password or of your account, you agree to notify us immediately at info@nearbuddy.example. \n" +
                "\n" +
                "7. Content in the Service. \n" +
                "\n" +
                " \t• \tYou understand that all information (such as data files, location information, written text, computer software, music, audio files or other sounds, photographs, videos or other images) which you may have access to as part of, or through your use of, the Service are the sole responsibility of the person from which such content originated. All such information is referred to as “Content”. \n" +
                "\n" +
                " \t• \tYou acknowledge that Content presented to you as part of the Service may be protected by intellectual property rights which are owned by the persons and/or entities that provide that Content to us (or by other persons or companies on their behalf). You may not modify, rent, lease, loan, sell, distribute or create derivative works based on this Content (either in whole or in part) unless you have been specifically told that you may do so by us or by the owners of that Content, in writing. \n" +
                "\n" +
                " \t• \tWe reserve the right (but shall have no obligation) to pre-screen, review, flag, filter, modify, refuse or remove any or all Content. \n" +
                "\n" +
                " \t• \tYou understand that by using the Service you may be exposed to Content that you may find offensive, indecent or objectionable and that, in this respect, you use the Service at your own risk. \n" +
                "\n" +
                "E. You agree that you are solely responsible for (and that we have no responsibility to you or to any third party for) any Content that you create, transmit or display while using the Service and for the consequences of your actions (including any loss or damage which we may suffer) by doing so. \n" +
                "\n" +
                "8. Intellectual Property. \n" +
                "\n" +
                " \t• \tYou acknowledge and agree that we (or our licensors) own all legal right, title and interest in and to the Service, including any intellectual property rights which subsist in the Service (whether those rights happen to be registered or not, and wherever in the world those rights may exist) including, without limitation, all rights with respect to copyrights, patents, trademarks, service marks, moral rights, trade names, domain names, technology, mask works, know-how, design rights, trade dress, trade secrets, inventions, ideas, processes, formulas, source code and object code, data, and similar rights including the information in any application, registration, or renewal thereof that may be protected under the intellectual property laws, regulations, or rules of any country. Without limiting the foregoing, all data, graphics, icons, images, logos, text, and the compilation of all content therein, and all service marks, trademarks, trade names, and trade dress depicted on the Service are owned by us (or our licensors). \n" +
                "\n" +
                " \t• \tYou agree that you shall not remove, obscure, or alter any proprietary rights notices (including copyright and trademark notices) which may be affixed to or contained within the Service. \n" +
                "\n" +
                " \t• \tYou agree that in using the Service, you will not use any trademark, service mark, trade name, logo of any company or organization in a way that is likely or intended to cause confusion about the owner or authorized user of such marks, names or logos. \n" +
                "\n" +
                "9. Rights you grant to us. \n" +
                "\n" +
                " \t• \tYou retain copyright and any other rights you already hold in Content which you submit, post or display on or through, the Service. \n" +
                "\n" +
                " \t• \tBy submitting, posting or displaying Content on or through the Service (including, without limitation, your location information), or causing us to access, or transfer, or use your Content located on the Facebook platform on your behalf, you give us a worldwide, perpetual, fully- sublicensable, irrevocable, royalty-free, and non-exclusive license to reproduce, adapt, modify, translate, publish, publicly perform, publicly display, distribute and otherwise exploit such Content in any manner or media whatsoever, now known or hereafter developed, for use in connection with the Service. \n" +
                "\n" +
                " \t• \tYou agree that we may use your feedback, suggestions, or ideas in any way, including in future modifications of the Service, other products or services, advertising or marketing materials. You grant us a perpetual, worldwide, fully transferable, sublicensable, irrevocable, fully-paid up, royalty free license to use the feedback you provide to us in any way. \n" +
                "\n" +
                " \t• \tYou agree that we are not responsible for protecting and enforcing any intellectual property rights granted by you to us in connection with this Agreement and that we have no obligation to do so on your behalf. \n" +
                "\n" +
                " \t• \tIn connection with Content you submit, post or display via the Service, you affirm, represent, and warrant that: you own or have the necessary licenses, rights, consents, and permissions to use and authorize us to use such Content in the manner contemplated by the Service and this Agreement. You further agree that you will not submit or cause us to access or display material that is copyrighted, protected by trade secret or otherwise subject to third party proprietary rights, including privacy and publicity rights, unless you are the owner of such rights or have written permission from their rightful owner to post the material and to grant us all of the license rights granted herein. \n" +
                "\n" +
                " \t• \tYou understand that we may (a) transmit or distribute your Content over various public networks and in various media; and (b) make such changes to your Content as we deem necessary to conform and adapt that Content to the technical requirements of connecting networks, devices, services or media. You agree that this license shall permit us to take these actions. \n" +
                "\n" +
                " \t• \tYou represent and warrant to us that you have all the rights, capacity, power and authority necessary to grant the above license. \n" +
                "\n" +
                "10. Copyright Agent. The Digital Millennium Copyright Act of 1998 (the \"DMCA\") provides recourse for copyright owners who believe that material appearing on the Internet infringes their rights under U.S. copyright law. If you believe that your work has been copied and posted on the Service in a way that constitutes copyright infringement, please provide our copyright agent with the following information: an electronic or physical signature of the copyright owner or of the person authorized to act on behalf of the owner of the copyright interest; a description of the copyrighted work that you claim has been infringed; a description of where the material that you claim is infringing is located on the Service; your address, telephone number, and e-mail address; a written statement by you that you have a good faith belief that the disputed use is not authorized by the copyright owner, its agent, or the law; a statement by you, made under penalty of perjury, that the above information in your notice is accurate and that you are the copyright owner or are authorized to act on the copyright owner's behalf. Any notification by a copyright owner or a person authorized to act on such copyright owner’s behalf that fails to comply with requirements of the DMCA shall not be considered sufficient notice and shall not be deemed to confer upon us actual knowledge of facts or circumstances from which infringing material or acts are evident. Our copyright agent for notice of claims of copyright infringement can be reached as follows: \n" +
                "\n" +
                "Name: Nearbuddy LLC, Att: Copyright Manager\u2028Address: New York, NY\u2028Email: info@nearbuddy.example \n" +
                "\n" +
                "We suggest that you consult your legal advisor before filing a notice with our copyright agent. You should note that there can be penalties for false claims under the DMCA. \n" +
                "\n" +
                "11. Privacy Policy. For information about our data protection practices, please read our privacy policy available at\u00a0http://www.nearbuddy.example/en-us/privacy. This policy explains how we treat your personal information, and how we protect your privacy when you use the Service. You agree to the use of your data in accordance with our privacy policy. \n" +
                "\n" +
                "12. Changes to Agreement. We reserve the right to change, amend and/or modify this Agreement, in whole or in part, at any time with or without notice. You hereby acknowledge and agree that such changes, amendments and/or modifications will become effective when posted on the Service or as otherwise provided by us. From time to time, we may post on the Service or otherwise notify you of additional or different rules and policies relating to the Service. These rules and policies shall thereafter be part of this Agreement. If you use the Service after the posting or other notice of changes in this Agreement or changed rules or policies, you are agreeing to follow and be bound by them for such use. \n" +
                "\n" +
                "13. NO WARRANTIES. THE SERVICE IS PROVIDED TO YOU ON AN “AS IS” AND “AS AVAILABLE” BASIS, WITHOUT WARRANTY OR REPRESENTATION OF ANY KIND. TO THE FULLEST EXTENT PERMITTED BY LAW, WE EXPRESSLY DISCLAIM ALL WARRANTIES, WHETHER EXPRESS, IMPLIED, STATUTORY OR OTHERWISE, INCLUDING WITHOUT LIMITATION, ANY WARRANTY OF MERCHANTABILITY, TITLE, NON-INFRINGEMENT, QUALITY, AND/OR FITNESS FOR A PARTICULAR PURPOSE. WITHOUT LIMITING THE FOREGOING, WE DO NOT WARRANT THE ACCURACY, RELIABILITY OR COMPLETENESS OF ANY INFORMATION PROVIDED BY US IN CONNECTION WITH YOUR USE OF THE SERVICE, OR THAT THE SERVICE, INCLUDING, WITHOUT LIMITATION, ANY DATA, FILES, AND/OR OTHER INFORMATION STORED ON A SERVER OWNED OR UNDER OUR CONTROL OR IN ANY WAY CONNECTED WITH THE SERVICE, WILL \n" +
                "\n" +
                "MEET YOUR REQUIREMENTS OR BE AVAILABLE, UNINTERRUPTED, ERROR-FREE, VIRUS-FREE OR SECURE. SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION OF CERTAIN DISCLAIMERS OR LIMITATIONS OF WARRANTIES, SO THE ABOVE EXCLUSION MAY NOT APPLY TO YOU. ANY MATERIAL OR INFORMATION (INCLUDING LOCATION INFORMATION) DOWNLOADED OR OTHERWISE OBTAINED THROUGH THE USE OF THE SERVICE IS DONE AT YOUR OWN DISCRETION AND RISK. YOU WILL BE SOLELY RESPONSIBLE FOR ANY LOSS OR DAMAGE TO YOUR COMPUTER SYSTEM OR OTHER DEVICE OR LOSS OF DATA OR PRIVACY THAT RESULTS FROM THE DOWNLOAD OF ANY SUCH MATERIAL OR INFORMATION. NO ADVICE OR INFORMATION, WHETHER ORAL OR WRITTEN, OBTAINED BY YOU FROM US OR THROUGH OR FROM THE SERVICE SHALL CREATE ANY WARRANTY NOT EXPRESSLY STATED IN THE AGREEMENT. YOU EXPRESSLY UNDERSTAND AND AGREE THAT ANY PERSON YOU MEET OR EXCHANGE INFORMATION WITH IS DONE AT YOUR OWN RISK AND THAT WE MAKE NO REPRESENTATIONS THAT INDIVIDUALS USING THE SERVICE ARE WHOM THEY PURPORT TO BE. YOU AGREE TO TAKE ALL REASONABLE PRECAUTIONS IN CAUSING YOUR DATA TO BE SHARED WITH STRANGERS AND IN MEETING STRANGERS AND YOU FURTHER ACKNOWLEDGE THAT YOU UNDERSTAND THE RISKS ASSOCIATED WITH MEETING PEOPLE ONLINE AND DISPLAYING AND DISTRIBUTING IDENTIFYING INFORMATION ABOUT YOURSELF TO STRANGERS VIA THE SERVICE, AND ACKNOWLEDGE THAT WE MAKE NO ASSURANCES RELATED TO THOSE RISKS. \n" +
                "\n" +
                "14. DISCLAIMER OF LIABILITY. TO THE FULLEST EXTENT PERMITTED BY LAW, IN NO EVENT SHALL WE, OUR AFFILIATES, DIRECTORS, MEMBERS, MANAGERS, OFFICERS, EMPLOYEES, AGENTS OR THIRD PARTY LICENSORS, BE LIABLE FOR ANY SPECIAL, INDIRECT, INCIDENTAL, CONSEQUENTIAL, PUNITIVE OR EXEMPLARY DAMAGES OR LOSSES ARISING OUT OF OR RELATING TO (A) THIS AGREEMENT AND/OR THE SERVICE PROVIDED HEREUNDER; (B) THE USE, DISCLOSURE, DISPLAY, OR MAINTENANCE OF YOUR LOCATION INFORMATION OR OTHER INFORMATION, OR (C) ANY OTHER INTERACTIONS WITH OTHER USERS OF THE SERVICE OR WITH US, EVEN IF WE HAVE BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES. THIS LIMITATION OF LIABILITY APPLIES WHETHER THE ALLEGED LIABILITY IS BASED ON CONTRACT, NEGLIGENCE, RECKLESSNESS, PROFESSIONAL NEGLIGENCE, TORT, STRICT LIABILITY OR ANY OTHER BASIS OR LEGAL THEORY. SUCH LIMITATION OF LIABILITY SHALL APPLY WHETHER OR NOT THE DAMAGES ARISE DIRECTLY OR INDIRECTLY FROM: (i) THE USE OR MISUSE OF, OR RELIANCE UPON, THE SERVICE PROVIDED HEREUNDER; (ii) THE INABILITY TO USE THE SERVICE FOR ANY REASON, INCLUDING, WITHOUT LIMITATION, FROM MISTAKES, OMISSIONS, INTERRUPTIONS, DELETION OF FILES, ERRORS, DEFECTS, DELAYS IN OPERATION, OR ANY FAILURE OF PERFORMANCE NOT LIMITED TO ACTS OF GOD, COMMUNICATION FAILURE, THEFT, OR DESTRUCTION; (iii) THE INTERRUPTION, SUSPENSION, OR TERMINATION OF THE SERVICE; OR (iv) THE DELETION AND/OR CORRUPTION OF ANY DATA, INFORMATION, DOCUMENTS, FILES AND/OR ANY OTHER MATERIALS STORED ON A SERVER OWNED OR UNDER OUR CONTROL OR IN ANY WAY CONNECTED TO THE SERVICE. SUCH LIMITATION ON LIABILITY SHALL APPLY NOTWITHSTANDING ANY FAILURE OF ESSENTIAL PURPOSE OF ANY LIMITED REMEDY AND TO THE FULLEST EXTENT PERMITTED BY LAW. \n" +
                "\n" +
                "15. Release and Indemnification. You agree to release, indemnify and hold harmless us, our affiliates, directors, members, officers, employees, agents and third party licensors, from and against any and all liabilities, losses, damages, claims and expenses, including attorneys’ fees, with respect to (i) your use or misuse of, or reliance upon, the Service, (ii) your violation of this Agreement or rights of another, (iii) any Content you make available through the Service, (iv) the use, disclosure, display, or maintenance of your information (including location information), and/or (v) any interactions with other users of the Service. For the avoidance of doubt, this section shall survive the termination of this Agreement. \n" +
                "\n" +
                "16. California Waiver. If you are a California resident, you waive California Civil Code 1542, which says: \n" +
                "\n" +
                "\"A general release does not extend to claims which the creditor does not know or suspect to exist in his favor at the time of executing the release, which if known by him must have materially affected his settlement with the debtor.\" \n" +
                "\n" +
                "17. Term and Termination. This Agreement is effective until terminated by us or you. We shall have the right to terminate this Agreement including, without limitation, your right to access and use the Service, at any time in our sole discretion and without advance notice to you. The licenses granted herein by us shall automatically terminate without advance notice if you fail to comply with any material provision of this Agreement. You may terminate this Agreement at any time by deleting all copies of the App in your possession or control, if any, and discontinuing use of any and all parts of the Service. Upon termination of this Agreement for any reason, you shall immediately cease using the Service. Removal of the App or discontinuing use of the Service does not relieve you of your prior liabilities and continuing obligations under this Agreement, as applicable. \n" +
                "\n" +
                "18. Governing Law and Venue for Disputes. \n" +
                "\n" +
                " \t• \tThis Agreement, and your relationship with us under this Agreement, shall be governed by the laws of the State of New York without regard to its conflict or choice of laws provisions. Any dispute with us, or our officers, directors, employees, agents or affiliates, arising under or in relation to this Agreement shall be resolved exclusively through the federal or state courts located in New York County, New York (and courts with appellate jurisdiction therefrom), except with respect to imminent harm requiring temporary or preliminary injunctive relief in which case we may seek such relief in any court with jurisdiction over the parties. You understand that, in return for agreement to this provision and the disclaimer of liability and disclaimer of warranties herein, we are able to offer the Service at the terms designated, and that your assent to this provision is an indispensable consideration to this Agreement. \n" +
                "\n" +
                " \t• \tYou also acknowledge and understand that, with respect to any dispute with us, our officers, directors, members, employees, agents or affiliates, arising out of or relating to your use of the Service or this Agreement: \n" +
                "\n" +
                "* YOU ARE GIVING UP YOUR RIGHT TO HAVE A TRIAL BY JURY; and \n" +
                "\n" +
                "* YOU ARE GIVING UP YOUR RIGHT TO SERVE AS A REPRESENTATIVE, AS A PRIVATE ATTORNEY GENERAL, OR IN ANY OTHER REPRESENTATIVE CAPACITY, OR TO PARTICIPATE AS A MEMBER OF A CLASS OF CLAIMANTS, IN ANY LAWSUIT INVOLVING ANY SUCH DISPUTE. \n" +
                "\n" +
                "19. Severability. If any provision in this Agreement is invalid or unenforceable or contrary to applicable law, such provision shall be construed, limited, or altered, as necessary, to eliminate the invalidity or unenforceability or the conflict with applicable law, and all other provisions of this Agreement shall remain in effect. \n" +
                "\n" +
                "20. No Assignment, Sublicense or Transfer. You may not assign, sublicense, or transfer this Agreement or any rights or obligations hereunder without our prior written consent. Any such attempted assignment, sublicense, or transfer will be null and void and we, in our sole discretion, shall have the right to immediately terminate this Agreement. \n" +
                "\n" +
                "21. Communications by us. You agree that we may communicate with you electronically. Such electronic communications may consist of e-mail, notices posted on the Service, and other communications. You agree that all agreements, notices, disclosures, and other communications we send to you electronically will satisfy any requirement that such communication be in writing and, to the extent intended, such communication will be an enforceable and binding term or amendment to this Agreement. \n" +
                "\n" +
                "22. Entire Agreement. This Agreement sets forth the entire understanding and agreement between the parties relating to its subject matter. All provisions that should by their nature survive the termination of this Agreement shall survive the expiration of this Agreement. Any waiver of or promise not to enforce any right under this Agreement shall not be enforceable unless evidenced by a writing signed by the party making said waiver or promise. NO VENDOR, DISTRIBUTOR, DEALER, RETAILER, AGENT, SALES PERSON, OR OTHER PERSON IS AUTHORIZED BY US TO MODIFY THIS AGREEMENT OR TO MAKE ANY WARRANTY, REPRESENTATION, OR PROMISE THAT IS DIFFERENT THAN OR IN ADDITION TO THE WARRANTIES, REPRESENTATIONS, OR PROMISES EXPRESSLY SET FORTH IN THIS AGREEMENT. \n" +
                "\n" +
                " \n" +
                "\n");


    }
}
