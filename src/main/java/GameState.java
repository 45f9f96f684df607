/**
 * The game object CMIDlet creates: owns the GameCanvas and passes the host's start, pause and
 * destroy calls on to it.
 */
public final class GameState {
    private static GameCanvas canvas;

    /**
     * The first call creates the canvas, which makes itself current and starts the game thread.
     * Later calls resume it where pause left it; the canvas is still current, and setting it
     * current again would queue its hideNotify after its showNotify and pause it for good.
     */
    public final void start() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            GameCanvas.paused = false;
            refresh();
        }
    }

    public static final void pause() {
        GameCanvas.pauseGame();
    }

    /** Ends the game loop. destroyApp itself calls notifyDestroyed. */
    public static final void destroy() {
        GameCanvas.quitRequested = true;
    }

    /** Redraws the canvas after a state transition. */
    public static final void refresh() {
        if (canvas != null) {
            canvas.refreshView();
        }
    }
}
