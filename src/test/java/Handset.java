import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the suite jar in MicroEmulator's headless host on the handset profile from stubs/,
 * presses the handset's keys and reads the running game's fields. The game's classes come
 * through the emulator's MIDlet class loader, so they are reached by name from it.
 */
final class Handset {
	/**
	 * Direction and soft-key codes are negative; digit and star keys are passed to press as their
	 * character values instead.
	 */
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Record stores persist here between starts, so deleting it is what makes a start fresh.
	 */
	private static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

	final MIDlet midlet;

	private Handset(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the suite as the host does; with a fresh record store unless keepStore. */
	static Handset start(boolean keepStore) {
		if (!keepStore) {
			delete(STORE);
		}
		// The file record store keeps saves under STORE, which lets start(true) see what an
		// earlier run saved.
		Headless.main(new String[] { "--device", "handset/device.xml", "--rms", "file", "target/layerpuzzle.jar" });
		// Polling is needed because the MIDlet only becomes current once the host has started it.
		waitFor("the game to start", () -> isGame(MIDletBridge.getCurrentMIDlet()));
		return new Handset(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the suite and answers the intro's sound question with the left soft key (sound off). */
	static Handset startAtMenu() {
		Handset phone = start(false);
		phone.answerSoundQuestion(LEFT_SOFT);
		return phone;
	}

	void answerSoundQuestion(int key) {
		// The question shows only once the intro has run all its steps, so the key is held back
		// until then.
		waitFor("the sound question", () -> is("stateIntro")
			&& ((Number) field("introStep")).intValue() == ((Number) get("LayerPuzzleCanvas", "introSteps")).intValue());
		press(key);
		waitFor("the main menu", () -> is("stateMenu"));
	}

	/** From the main menu: New game, the level raised to the given one, and Start. */
	void newGame(int level, int firstShape) {
		press(SELECT);
		// Level starts at 1 and each UP raises it by one, so level 1 needs no press.
		for (int i = 1; i < level; i++) {
			press(UP);
		}
		set("LayerPuzzleCanvas", "nextShape", firstShape);
		press(SELECT);
		waitFor("the game", () -> is("stateGame"));
	}

	Object piece() {
		return get("LayerPuzzleCanvas", "currentPiece");
	}

	/** Drops the falling piece with 5 and waits until the landing is done and the next piece has come. */
	void drop() {
		// A landing replaces the piece object, so comparing by identity tells when the next one
		// has come.
		Object before = piece();
		press('5');
		waitFor("the next piece", () -> piece() != before);
		settle();
	}

	/** The host destroys the MIDlet, as when the emulator closes it. */
	void stop() {
		// Skipped once the game has exited, so a test that already closed it is not destroyed
		// twice.
		if (isGame(MIDletBridge.getCurrentMIDlet())) {
			try {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	static boolean isGame(MIDlet m) {
		return m != null && m.getClass().getName().equals("Game");
	}

	/** Presses and releases a key, and waits until the game has handled it. */
	void press(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		settle();
	}

	/** Waits until the game's event thread has run all that was queued before this call. */
	void settle() {
		CountDownLatch done = new CountDownLatch(1);
		((Display) get("Game", "display")).callSerially(done::countDown);
		// Also gives up waiting when the game is no longer current, since the callback may then
		// never run.
		waitFor("the game's event thread", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
	}

	void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 20 s; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	Object board() {
		return get("Game", "board");
	}

	/** True when the canvas is in the state named by one of its state fields. */
	boolean is(String stateName) {
		// equals compares the boxed values, so any numeric state type works.
		return field("state").equals(field(stateName));
	}

	/** A field of the canvas (instance or static). */
	Object field(String name) {
		return read(board(), board().getClass(), name);
	}

	Object get(String className, String name) {
		// A null target means only static fields can be read this way.
		return read(null, type(className), name);
	}

	void set(String className, String name, Object value) {
		write(null, type(className), name, value);
	}

	int getInt(String className, String name) {
		return ((Number) get(className, name)).intValue();
	}

	String string(int index) {
		// Passed as a short because reflection will not narrow an Integer argument to a short
		// parameter.
		return (String) call("GameData", "getString", (short) index);
	}

	/** Calls a static method of a game class. */
	Object call(String className, String method, Object... args) {
		return invoke(null, type(className), method, args);
	}

	boolean cell(int x, int y, int z) {
		return (Boolean) call("LayerPuzzleCanvas", "getCell", x, y, z);
	}

	void fill(int x, int y, int z) {
		call("LayerPuzzleCanvas", "setCell", x, y, z, true);
	}

	/** The cells (x, y, z) that the falling piece covers, as Piece.erase stamps them. */
	int[][] pieceCells() {
		Object piece = piece();
		Object[] blocks = (Object[]) read(piece, piece.getClass(), "blocks");
		int[][] cells = new int[blocks.length][];
		for (int i = 0; i < blocks.length; i++) {
			cells[i] = new int[] {
				(Integer) read(blocks[i], blocks[i].getClass(), "xPos") + (Integer) read(piece, piece.getClass(), "offsetX"),
				(Integer) read(blocks[i], blocks[i].getClass(), "yPos") + (Integer) read(piece, piece.getClass(), "offsetY") - 1,
				(Integer) read(blocks[i], blocks[i].getClass(), "zPos") + (Integer) read(piece, piece.getClass(), "offsetZ") - 1 };
		}
		return cells;
	}

	Class<?> type(String name) {
		try {
			// Game classes exist only in the MIDlet's class loader; any other loader would not
			// find them.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Object read(Object target, Class<?> type, String name) {
		try {
			return field(type, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void write(Object target, Class<?> type, String name, Object value) {
		try {
			field(type, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	private static Object invoke(Object target, Class<?> type, String name, Object... args) {
		// Only the class's own methods are searched, by name and argument count; the first match
		// is called.
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					// An exception thrown by the game arrives wrapped and is rethrown as an
					// assertion failure.
					return m.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain or missing file, which ends the recursion; children go
		// first because a directory must be empty to delete.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
