/*
 * Mutable width and height pair, which PublicVals stores as the face size.
 */
package com.quadatix.othertools;

public final class Dimensions {
    public int width;
    public int height;

    public Dimensions(int w, int h) {
        this.width = w;
        this.height = h;
    }
}
