package com.peldetra.friendthem;

/**
 * App-wide values that are filled in at run time.
 */
public class Constants {

    /**
     * The LinkedIn access token of the current session. LinkedInManager sets it after the code has
     * been exchanged for a token; the stored copy in the "linkedin" preferences stays the source
     * that survives a restart.
     */
    public static String LINKED_TOKEN;
}
