/*
 * MIDlet entry point: the constructor sets up the shared ResourceLoader before creating AppHost,
 * startApp sets AppHost.running and starts it, and shutdown clears the loader and destroys the
 * app.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
	static NET_Lizard app;
	static AppHost game;

	public NET_Lizard() {
		app = this;
		ResourceLoader.createInstance();
		game = new AppHost();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public static void shutdown() {
		ResourceLoader.clearInstance();
		app.destroyApp(true);
		app.notifyDestroyed();
		app = null;
	}

	public final void startApp() {
		AppHost.running = true;
		game.start();
	}
}
