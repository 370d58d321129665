/*
 * Stand-in for the PicassoTools helper: not served by any registry (Picasso 2.5.2 has no such
 * class); only the members this app calls. It sits in Picasso's package to reach Picasso's
 * package-private memory cache.
 */
package com.squareup.picasso;

public class PicassoTools {

    private PicassoTools() {
    }

    /**
     * Empties the memory cache of this Picasso, so the next loads go to disk or the network.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
