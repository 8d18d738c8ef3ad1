import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: loads the game, runs its loop, takes keys and taps for the menu, draws the
 * level view and holds the settings and the level being played.
 */
public final class AppHost extends FullScreenCanvas implements Runnable, ContactOwner
{
	// The save record: ListMenu uses bytes 2 and 3 (score), 8 (levels opened) and 10 (stored level).
	static final int saveSize = 11;
	/**
	 * MenuTest opens this store by name and reads record 1 of it, to see that a reset reached
	 * storage and not only the buffer.
	 */
	static final String saveStoreName = "save";
	static boolean saveCreated;

	// Key codes of the host device.
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_FIRE = -5;
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;

	/**
	 * rgbBuffer and fillRect's clipping are sized by WIDTH and HEIGHT; Harness boots a 240x320
	 * screen to match.
	 */
	static final int WIDTH = 240;
	static final int HEIGHT = 320;
	// The background image holds this many frames side by side.
	static final int BACKGROUND_FRAMES = 4;
	// Projection of renderModel: eye distance and focal length.
	static final int DEPTH = 200;
	static final int FOCAL = 200;

	static boolean running;
	static int musicIndex;
	static boolean touchScreen;
	static boolean simpleGraphics;

	static ListMenu menu;
	static int menuState = 0;
	static boolean menuActive;
	static boolean menuShown;
	static int keyRepeatDelay;
	static int upArrowOffset;
	static int downArrowOffset;
	static boolean pointerPressed;
	static int pointerX;
	static int pointerY;

	static boolean soundOn;
	static boolean vibrationOn;
	static int speedSetting;
	static boolean invertControls;

	static boolean allLevelsUnlocked;
	static boolean bonusCheat;
	static boolean extraCheat;
	boolean cheatInputEnabled = true;
	String cheatInput;

	static byte currentLevel = 1;
	static int gameMode;
	static boolean gameInProgress;
	static boolean dataReset;
	int loadProgress;
	int levelScore;
	String savedGameName;
	boolean restartRequested;
	// Turned false by the yes of an exit question.
	boolean promptActive = true;
	boolean paused;

	/**
	 * Row-major, so pixel (px, py) is at py * WIDTH + px; 240 * 320 = 76800 ints.
	 */
	static int[] rgbBuffer = new int[WIDTH * HEIGHT];
	// 0 the menu's model, 1 the level's
	static Model[] models = new Model[2];
	static Image backgroundLayer;
	static int backgroundFrame;
	static Image foregroundLayer;

	BitmapFont font;
	String[] strings;
	private Graphics screen;
	private Thread loop;
	private int builtState = -1;
	// -1 while up is held, 1 while down is held
	private int heldScroll;

	AppHost() {
		touchScreen = hasPointerEvents();
		// Runs first, because ResourceLoader.buffer[10] is read below.
		ResourceLoader.restore();
		MusicPlayer.init(this);
		strings = ResourceLoader.instance.wrapTextDefault(ResourceLoader.instance.decodeString("strings"), null, 0, false);
		font = new BitmapFont();
		models[0] = loadModel("m0");
		// 0 means no stored level; level n takes its name from strings[29 + n], so level 1 uses
		// strings[30].
		if (ResourceLoader.buffer[10] > 0) {
			savedGameName = strings[29 + ResourceLoader.buffer[10]];
		}
		menu = new ListMenu(this);
		menuActive = menuShown = true;
	}

	/**
	 * Shows the canvas and starts the loop; on a resume of the MIDlet the loop already runs.
	 */
	final void start() {
		Display.getDisplay(NET_Lizard.app).setCurrent(this);
		// start runs again on each resume, and a second thread would run a second loop; MenuTest
		// counts the loops and expects one.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public final void run() {
		while (running) {
			// Exit is done here on the loop thread, which then ends.
			if (!promptActive) {
				exit();
				return;
			}
			// builtState starts at -1, so the first pass always builds the menu.
			if (menuState != builtState) {
				if (menuState == 10 && builtState != 9) {
					// state 9 was passed within one paint: it is built first
					ListMenu.buildMenu((byte) 9);
				}
				builtState = menuState;
				ListMenu.buildMenu((byte) menuState);
			}
			// heldScroll is set by keyPressed and cleared by keyReleased, so a held key scrolls
			// again on every pass.
			if (menuActive) {
				if (heldScroll < 0) {
					ListMenu.scrollUp();
				} else if (heldScroll > 0) {
					ListMenu.scrollDown();
				}
			} else if (paused) {
				// the menu has closed over a paused level
				setPaused(false);
			} else if (gameInProgress) {
				// Grows each pass; drawBackground takes it modulo BACKGROUND_FRAMES.
				backgroundFrame++;
			}
			// serviceRepaints makes the paint finish before the sleep, so each pass draws once,
			// about 25 times a second at most.
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	private void exit() {
		running = false;
		// Forces the save even if nothing was marked changed; it is done before the players and
		// the MIDlet shut down.
		ResourceLoader.needsSave = true;
		ResourceLoader.save();
		MusicPlayer.shutdown();
		NET_Lizard.shutdown();
	}

	public final void paint(Graphics g) {
		screen = g;
		if (menuShown) {
			menu.render(g);
			// one tap acts once
			pointerPressed = false;
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		clearBuffer(0);
		if (models[1] != null) {
			renderModel(models[1]);
		}
		// Only the first 298 rows of the buffer reach the screen, placed from y 10, so buffer row
		// r shows at screen y r + 10.
		g.drawRGB(rgbBuffer, 0, WIDTH, 0, 10, WIDTH, 298, false);
		// The layers are drawn after the buffer, so they cover it.
		drawBackground(backgroundLayer, backgroundFrame);
		drawForeground(foregroundLayer);
	}

	/**
	 * What keys and taps do in the menu. On the about screen each key's character is added to
	 * cheatInput first.
	 */
	static void handleKey(int key) {
		AppHost game = NET_Lizard.game;
		// Only the about screen (state 5) collects; the arrow and soft keys have negative codes
		// and never add a character.
		if (menuState == 5 && game.cheatInputEnabled && key > 0) {
			game.cheatInput += (char) key;
		}
		switch (key) {
			case KEY_UP:
			// Canvas.KEY_NUM2 is the character '2', so keypad digits both move and go into
			// cheatInput.
			case KEY_NUM2:
				ListMenu.scrollUp();
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				ListMenu.scrollDown();
				break;
			case KEY_FIRE:
			case KEY_NUM5:
			case KEY_SOFT_LEFT:
				menu.handleSelect();
				break;
			case KEY_LEFT:
			case KEY_NUM4:
				ListMenu.lowerVolume();
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				ListMenu.raiseVolume();
				break;
			case KEY_SOFT_RIGHT:
				ListMenu.goBack();
				break;
			default:
				break;
		}
	}

	protected final void keyPressed(int key) {
		// Over the level any key only opens the game menu; the key itself is not handled.
		if (!menuActive) {
			openMenu(2);
			return;
		}
		if (key == KEY_UP || key == KEY_NUM2) {
			heldScroll = -1;
		} else if (key == KEY_DOWN || key == KEY_NUM8) {
			heldScroll = 1;
		}
		handleKey(key);
	}

	protected final void keyReleased(int key) {
		// Cleared for whichever key is released.
		heldScroll = 0;
		keyRepeatDelay = 0;
	}

	protected final void pointerPressed(int x, int y) {
		if (!menuActive) {
			openMenu(2);
			return;
		}
		pointerX = x;
		pointerY = y;
		// Only recorded here; the menu acts on it while painting, and paint clears it after.
		pointerPressed = true;
	}

	protected final void pointerReleased(int x, int y) {
		keyRepeatDelay = 0;
	}

	protected final void hideNotify() {
		// Hiding the canvas over a running level opens the main menu paused over it.
		if (!menuActive && gameInProgress) {
			openMenu(1);
		}
	}

	static boolean pointerIn(int x, int y, int w, int h) {
		// Half-open: x to x + w - 1 and y to y + h - 1 count as inside.
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	/**
	 * Pauses the level and opens a menu over it.
	 */
	private void openMenu(int state) {
		setPaused(true);
		// The level view (state 11) is the screen the transition animates from.
		ListMenu.prevScreen = 11;
		ListMenu.transition = ListMenu.TRANS_DURATION;
		menuState = state;
		menuActive = menuShown = true;
	}

	final void setPaused(boolean pause) {
		paused = pause;
		if (pause) {
			stopMusic();
		} else {
			startMusic();
		}
	}

	static void startMusic() {
		if (soundOn) {
			MusicPlayer.playMidiTrack(0);
		}
	}

	static void stopMusic() {
		MusicPlayer.stopAll();
	}

	static void vibrate() {
		if (vibrationOn) {
			MusicPlayer.vibrateShort();
		}
	}

	/**
	 * Loads the current level, repainting the loading screen between the steps, then closes the
	 * menu over it.
	 */
	final void startGame(boolean withModel) {
		// Each showProgress repaints at once, so the loading screen shows 0, 30, 60 and 100 as the
		// steps end.
		showProgress(0);
		backgroundLayer = ResourceLoader.loadImage("bg.png");
		showProgress(30);
		foregroundLayer = ResourceLoader.loadImage("fg.png");
		showProgress(60);
		// Without a model, paint skips the model and draws only the layers.
		models[1] = withModel ? loadModel("m" + currentLevel) : null;
		showProgress(100);
		backgroundFrame = 0;
		gameInProgress = true;
		// The menu the level was started from is the screen the transition leaves.
		ListMenu.prevScreen = menuState;
		ListMenu.transition = ListMenu.TRANS_DURATION;
		menuState = 11;
	}

	private void showProgress(int percent) {
		loadProgress = percent;
		repaint();
		serviceRepaints();
	}

	final void restartLevel() {
		restartRequested = false;
		levelScore = 0;
	}

	final void resumeGame() {
		menuState = 11;
	}

	final void loadSavedGame() {
		currentLevel = ResourceLoader.buffer[10];
		menuState = 9;
	}

	/**
	 * Forgets the progress after the save was cleared.
	 */
	final void reset(boolean full) {
		gameInProgress = false;
		savedGameName = null;
		currentLevel = 1;
		levelScore = 0;
	}

	final void drawBackground(Image layer, int frame) {
		if (layer != null) {
			// Frames are equal slices: a 960-wide image gives 240-wide frames, and frame 5 reads
			// from x 240.
			int w = layer.getWidth() / BACKGROUND_FRAMES;
			// transform 0: the frame as it stands
			screen.drawRegion(layer, w * (frame % BACKGROUND_FRAMES), 0, w, layer.getHeight(), 0, 0, 10,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	final void drawForeground(Image layer) {
		if (layer != null) {
			screen.drawImage(layer, 0, 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Reads a model from its data resource, a point a line as x=y=z.
	 */
	static Model loadModel(String name) {
		// A row needs three integer fields; a field that is not an integer throws
		// NumberFormatException. The angle starts at 0.
		String[][] rows = ResourceLoader.instance.splitFieldsDefault(name);
		Model model = new Model();
		model.points = new Point[rows.length];
		for (int i = 0; i < rows.length; i++) {
			Point p = model.points[i] = new Point();
			p.x = Integer.parseInt(rows[i][0].trim());
			p.y = Integer.parseInt(rows[i][1].trim());
			p.z = Integer.parseInt(rows[i][2].trim());
		}
		return model;
	}

	static void clearBuffer(int color) {
		for (int i = 0; i < rgbBuffer.length; i++) {
			rgbBuffer[i] = color;
		}
	}

	/**
	 * Draws the model's points turned about the vertical axis by its angle and projected, each
	 * as a 3x3 dot.
	 */
	static void renderModel(Model model) {
		// Fixed point: cos and sin are scaled by 256 and products shifted back by 8. At 90 degrees
		// cos is 0 and sin 256, so point (10, y, 0) turns to x 0, z 10 + 200 = 210.
		double a = Math.toRadians(model.angle);
		int cos = (int) (Math.cos(a) * 256);
		int sin = (int) (Math.sin(a) * 256);
		for (int i = 0; i < model.points.length; i++) {
			Point p = model.points[i];
			int x = p.x * cos - p.z * sin >> 8;
			int z = (p.x * sin + p.z * cos >> 8) + DEPTH;
			// Points at or behind the eye are skipped; this also keeps z from being 0 in the
			// division.
			if (z > 0) {
				// At z 200 one unit is one pixel: point (10, 20, 0) at angle 0 puts its 3x3 dot at
				// (129, 139). y is subtracted because screen y grows downward.
				fillRect((WIDTH >> 1) + x * FOCAL / z - 1, (HEIGHT >> 1) - p.y * FOCAL / z - 1, 3, 3, 0xffffff);
			}
		}
	}

	/**
	 * Fills a panel whose corners are cut by the given sizes (0 for a square corner).
	 */
	static void drawPanel(int x, int y, int w, int h, int color, int cutBottomRight, int cutTopRight,
			int cutTopLeft, int cutBottomLeft) {
		// Rows 0 to h inclusive, so the panel is h + 1 rows and w + 1 columns. A cut of 3 on the
		// top left gives insets 3, 2, 1, 0 on the first rows, a 45-degree corner.
		for (int row = 0; row <= h; row++) {
			int left = Math.max(Math.max(cutTopLeft - row, cutBottomLeft - (h - row)), 0);
			int right = Math.max(Math.max(cutTopRight - row, cutBottomRight - (h - row)), 0);
			fillRect(x + left, y + row, w - left - right + 1, 1, color);
		}
	}

	private static void fillRect(int x, int y, int w, int h, int color) {
		// Clipped to the buffer; a width or height of 0 or less draws nothing.
		int x1 = Math.min(x + w, WIDTH);
		int y1 = Math.min(y + h, HEIGHT);
		for (int py = Math.max(y, 0); py < y1; py++) {
			for (int px = Math.max(x, 0); px < x1; px++) {
				rgbBuffer[py * WIDTH + px] = color;
			}
		}
	}
}
