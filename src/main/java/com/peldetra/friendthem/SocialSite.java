package com.peldetra.friendthem;

/**
 * The social networks a user can connect. name().toLowerCase() is the provider string the server
 * uses ("facebook", "twitter", "instagram", "linkedin", "tumblr", "pinterest"), so the spelling of
 * the constants matters.
 */
public enum SocialSite {
    Facebook, Twitter, Instagram, LinkedIn, Tumblr, Pinterest
}
