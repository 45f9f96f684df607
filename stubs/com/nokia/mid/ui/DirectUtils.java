// Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DirectUtils, which no registry serves.
// Only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** Wraps a Graphics; manipulation 0 draws the image as Graphics.drawImage does. */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawImage(image, x, y, anchor);
            }
        };
    }
}
