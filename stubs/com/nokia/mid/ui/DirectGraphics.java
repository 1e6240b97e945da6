/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws img at (x, y); manipulation 8192 (FLIP_HORIZONTAL) mirrors it left to right, 0 draws it as it is. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
