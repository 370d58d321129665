/*
 * Holds a single integer color id in a public, mutable field.
 */
package com.peldetra.friendthem.model;

public class ColorObject {
    public int colorId;

    public ColorObject(int colorId) {
        this.colorId = colorId;
    }
}
