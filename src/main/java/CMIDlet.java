/*
 * Application lifecycle entry point. The constructor publishes the instance and creates the
 * GameState, startApp waits until that game exists before starting it, and pause and destroy are
 * forwarded to GameState.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	/** Статическая ссылка на self */
	public static CMIDlet instance = null;
	/** Объект игры **/
	public static GameState game = null;

	public static boolean  paused = false;

	public final void	startApp()
	{
		while( null == game ) Thread.yield();
		System.out.println("start app");
		game.start();
	}
	public final void pauseApp()
	{
		GameState.pause();
		System.out.println("pause app");
	}
	public final void	destroyApp(boolean unconditional )
	{
		GameState.destroy();
		this.notifyDestroyed();
	}
	public CMIDlet()
	{
		instance = this;
		game = new GameState();

	}
}
