/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * only the members the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    /** Draws img at (x, y); manipulation FLIP_HORIZONTAL mirrors it left to right, 0 draws it as it is. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
