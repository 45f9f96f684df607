// Stand-in for the phone's Nokia UI interface com.nokia.mid.ui.DirectGraphics, which no registry serves.
// Only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws the image; the game only passes manipulation 0 (no flip, no rotation). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
