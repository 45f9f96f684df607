/*
 * Runs the game's full-screen canvas. The constructor resets Clock, shows the canvas and starts a
 * thread that loops until quitRequested is set. Each pass commits any pending Engine transition,
 * repaints, and waits for the paint to finish. paint draws one of three things on a 176 by 208
 * area: a one-off error message, a one-off loading picture, or the engine's panels. Key events
 * become small flag numbers in KeyFlags, with release flags offset by 20. The static paused flag
 * stops both painting and transition commits; hideNotify and pauseGame set it, and showNotify or
 * refreshView clear it.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public Engine engine = new Engine();
    public static long lastHideTime;
    private static long lastFrameTime;
    public static boolean paused = false;
    public static boolean quitRequested = false;
    public static boolean useAltKeys = true;
    public boolean ready;
    public int lastKey = 0;
    public static boolean cheatEnabled = false;
    private static String errorText = "Ex:";
    private boolean showError = false;

    public GameCanvas() {
        Clock.reset();
        this.engine = new Engine();
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Shows this canvas again if it was paused, because hideNotify pauses it, and then queues a
     * repaint.
     */
    public final void refreshView() {
        if (paused) {
            paused = false;
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
        }

        this.repaint();
    }

    public static final void pauseGame() {
        paused = true;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public final void run() {
        // paint returns early until ready is set here, so nothing is drawn before the loop thread
        // starts.
        this.ready = true;
        quitRequested = false;

        // The loop runs until quitRequested becomes true, and then the MIDlet is destroyed.
        while (!quitRequested) {
            Thread.yield();
            long now;
            // A gap of more than 500 ms between passes, such as after the app was hidden, is
            // handed to Clock as pendingOffset; a 1200 ms gap stores 1200.
            if ((now = System.currentTimeMillis()) - lastFrameTime > 500L) {
                Clock.pendingOffset = now - lastFrameTime;
            }

            lastFrameTime = now;
            // While paused, the loop keeps spinning on yield without committing or painting.
            if (!paused) {
                // The transition is committed before repainting, and serviceRepaints blocks until
                // paint has run, so each frame draws the state just committed.
                this.engine.commitPendingTransition();
                this.repaint();
                this.serviceRepaints();
            }
        }

        CMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        if (paused) {
            return;
        }

        if (this.showError) {
            try {
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 208);
                int length = errorText.length();

                // wrap the message into rows of 30 characters
                for (int row = 0; row <= length / 30; ++row) {
                    // With 65 characters, rows 0 to 2 draw characters 0-29, 30-59 and 60-64 at y
                    // 1, 16 and 31; anchor 20 is TOP|LEFT.
                    graphics.drawString(errorText.substring(row * 30, length > (row + 1) * 30 ? (row + 1) * 30 : length), 0, row * 15 + 1, 20);
                }
            } catch (Exception e) {
            }

            // The message shows for one paint only; the next paint takes the normal path.
            this.showError = false;
        } else {
            Runtime.getRuntime().gc();
            if (false == this.ready) {
                return;
            }

            try {
                // Image 44 is drawn centred against the bottom edge over white, and the flag is
                // cleared so the next paint draws the panels instead.
                if (Engine.showLoadingPicture) {
                    if (ImageStore.images[44] != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 208 - ImageStore.images[44].getHeight(), 176, 208);
                        int x = (176 - ImageStore.images[44].getWidth()) / 2;
                        DirectUtils.getDirectGraphics(graphics).drawImage(ImageStore.images[44], x, 208 - ImageStore.images[44].getHeight(), 20, 0);
                    }

                    Engine.showLoadingPicture = false;
                    return;
                }

                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                this.engine.paintPanels(graphics);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void hideNotify() {
        lastHideTime = System.currentTimeMillis();
        paused = true;
        // Images are released while hidden; TextWidget.paint loads missing ones again through
        // Engine.resources.ensureImage.
        ImageStore.releaseImages();
    }

    public final void showNotify() {
        if (lastHideTime != 0L) {
            lastHideTime = 0L;
        }

        System.out.println("Show");
        paused = false;
    }

    public final void keyPressed(int keyCode) {
        // Codes -50 and -10 are ignored by all three key handlers.
        if (keyCode == -50 || keyCode == -10) {
            return;
        }

        this.lastKey = keyCode;
        KeyFlags.setKey(mapKeyCode(keyCode));
        if (keyCode != 0) {
            // Besides the mapped flag, flag 40 is also set for every nonzero key code.
            KeyFlags.setKey(40);
        }

    }

    public final void keyRepeated(int keyCode) {
        if (keyCode == -50 || keyCode == -10) {
            return;
        }

        int key;
        // Only mapped flags 12 and 13 are raised again on repeat; these are the two flags
        // TextWidget.scroll reads.
        if ((key = mapKeyCode(keyCode)) == 13 || key == 12) {
            KeyFlags.setKey(key);
        }

    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -50 || keyCode == -10) {
            return;
        }

        // Release flags are the press flag plus 20; an unmapped key (-1) has none.
        int key = mapKeyCode(keyCode);
        if (key >= 0) {
            KeyFlags.setKey(20 + key);
        }
    }

    /**
     * Maps codes -1 to -8 onto flags 12 to 19 (not in order), '#' (35) onto 11, '*' (42) onto 10,
     * and digits '0' to '9' onto 0 to 9; anything else gives -1.
     */
    private final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -8:
                return 19;
            case -7:
                return 17;
            case -6:
                return 16;
            case -5:
                return 18;
            case -4:
                return 15;
            case -3:
                return 14;
            case -2:
                return 13;
            case -1:
                return 12;
            case 35:
                // With cheatEnabled, '#' clears and '*' sets ImageStore.altKeyFlag before their
                // flags are returned.
                if (cheatEnabled) {
                    ImageStore.altKeyFlag = false;
                }

                return 11;
            case 42:
                if (cheatEnabled) {
                    ImageStore.altKeyFlag = true;
                }

                return 10;
            default:
                // With useAltKeys, digits 2, 4, 5, 6 and 8 return the same flags as codes -1, -3,
                // -5, -4 and -2 instead of their digit flags.
                if (useAltKeys) {
                    switch (keyCode) {
                        case 50:
                            return 12;
                        case 52:
                            return 14;
                        case 53:
                            return 18;
                        case 54:
                            return 15;
                        case 56:
                            return 13;
                    }
                }

                // For example '7' (55) gives 7.
                return keyCode >= 48 && keyCode <= 57 ? keyCode - 48 : -1;
        }
    }
}
