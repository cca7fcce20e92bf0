/*
 * Replacement for Nokia's DirectGraphics (Nokia UI API), which no registry serves: the one call the
 * game makes, drawImage with a manipulation, done by DirectUtils over MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws img at (x, y) with a Graphics anchor; FLIP_HORIZONTAL mirrors it left to right.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
