/*
 * Reuses ShareDialogActivity unchanged and adds only the LINKEDIN_NETWORK_UPDATE key.
 */
package com.peldetra.friendthem.activity;

public class ShareLinkedInDialog extends ShareDialogActivity {
    public static final String LINKEDIN_NETWORK_UPDATE = "linkedin_network_update";
}
