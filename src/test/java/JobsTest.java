/*
 * Each test starts the suite in the headless emulator through Handset, drives it with key presses
 * the way a player would, and checks the game's state by reading fields of the canvas,
 * LayerPuzzleCanvas and GameData through reflection. Every test stores its Handset in phone so the
 * @After method can destroy the MIDlet that is still running. Handset.start(false) wipes the
 * record store first, so each test begins from default scores and no saved game. Only the
 * save-and-restore test starts a second time with the store kept, so it can read what the first
 * run wrote. Because press waits for the game's event thread, an assertion right after a press
 * already sees that key's effect.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, through the MIDlet running in its host. */
public class JobsTest {
	/**
	 * Number-pad keys are sent to keyPressed as the character values of their labels, unlike the
	 * negative soft and arrow codes in Handset.
	 */
	private static final int KEY_3 = '3', KEY_7 = '7', KEY_5 = '5', KEY_STAR = '*';

	private Handset phone;

	/**
	 * Runs after every test, including a failed one; Handset.stop destroys the MIDlet only if the
	 * game is still the current MIDlet, so a test that has already exited is left alone.
	 */
	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	/**
	 * The clone is a snapshot, so a later comparison is not changed by the game writing into its
	 * live grid; the grid has 250 cells, five by five across ten layers.
	 */
	private boolean[] pit() {
		return ((boolean[]) phone.get("LayerPuzzleCanvas", "grid")).clone();
	}

	@Test
	public void startShowsTheSoundQuestionThenTheMenuWithoutContinue() {
		// A fresh store means no saved game, and the canvas then shows saveMenuItems; after a save
		// the test below finds mainMenuItems instead.
		phone = Handset.start(false);
		phone.answerSoundQuestion(Handset.LEFT_SOFT);
		assertFalse((Boolean) phone.get("GameData", "soundEnabled"));
		// The top entry of the first default score table is 200.
		assertEquals(200, ((int[][]) phone.get("GameData", "scores"))[0][0]);
		assertNotNull(phone.get("GameData", "numImage"));
		assertSame(phone.field("saveMenuItems"), phone.field("currentMenu"));
	}

	@Test
	public void menuCursorWrapsAndOpensTheItem() {
		phone = Handset.startAtMenu();
		phone.press(Handset.UP);
		// The cursor starts at 0, so UP wraps it to 4, the last of five items; DOWN twice then
		// gives 4 to 0 to 1.
		assertEquals((byte) 4, phone.field("menuCursor"));
		phone.press(Handset.DOWN, 2);
		assertEquals((byte) 1, phone.field("menuCursor"));
		// The right soft key opens the item under the cursor as SELECT does; item 1 shows string
		// 29, the same text that the help test reaches.
		phone.press(Handset.RIGHT_SOFT);
		assertTrue(phone.is("stateMessage"));
		assertEquals(phone.string(29), phone.field("message"));
	}

	@Test
	public void newGameChoosesAClampedLevelAndStartsAnEmptyPit() {
		phone = Handset.startAtMenu();
		phone.press(Handset.SELECT);
		assertSame(phone.field("levelMenuItems"), phone.field("currentMenu"));
		// Ten presses from level 1 stop at 9, ten presses down stop at 1, and two more UP presses
		// then give 3.
		phone.press(Handset.UP, 10);
		assertEquals((byte) 9, phone.get("LayerPuzzleCanvas", "level"));
		phone.press(Handset.DOWN, 10);
		assertEquals((byte) 1, phone.get("LayerPuzzleCanvas", "level"));
		phone.press(Handset.UP, 2);
		phone.press(Handset.SELECT);
		Handset.waitFor("the game", () -> phone.is("stateGame"));
		assertEquals((byte) 3, phone.get("LayerPuzzleCanvas", "level"));
		assertEquals(0, phone.getInt("LayerPuzzleCanvas", "score"));
		assertArrayEquals(new boolean[250], pit());
		// The new piece's first block starts in layer 0, the top of the pit.
		assertEquals(0, phone.pieceCells()[0][2]);
	}

	@Test
	public void keysMoveThePieceInsideTheWallsAndTurnIt() {
		phone = Handset.startAtMenu();
		// Shape 3 is chosen through nextShape before Start, so the piece's cells are known in
		// advance.
		phone.newGame(1, 3);
		// Six presses push the piece against the wall, where its first block stops at x = 4.
		phone.press(Handset.RIGHT, 6);
		assertArrayEquals(new int[] { 4, 2, 0 }, phone.pieceCells()[0]);
		phone.press(Handset.LEFT, 6);
		phone.press(Handset.UP, 6);
		assertArrayEquals(new int[] { 0, 0, 0 }, phone.pieceCells()[0]);
		// After UP has moved it to y = 0, the '8' key moves it back toward larger y until the
		// first block stops at y = 2.
		phone.press('8', 6);
		assertArrayEquals(new int[] { 0, 2, 0 }, phone.pieceCells()[0]);
		phone.press(Handset.RIGHT);
		// Star lays the piece along x on row y = 2, 7 then stands it along z in column (0, 2), and
		// 3 turns it along y at depth z = 2.
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 0, 2, 0 }, { 1, 2, 0 }, { 2, 2, 0 } }, phone.pieceCells());
		phone.press(KEY_7);
		assertArrayEquals(new int[][] { { 0, 2, 2 }, { 0, 2, 1 }, { 0, 2, 0 } }, phone.pieceCells());
		phone.press(KEY_3);
		assertArrayEquals(new int[][] { { 0, 3, 2 }, { 0, 2, 2 }, { 0, 1, 2 } }, phone.pieceCells());
	}

	@Test
	public void pieceFallsByItselfAndDropsToTheFloorThenThePreviewedPieceComes() {
		phone = Handset.startAtMenu();
		phone.newGame(9, 1);
		long start = System.currentTimeMillis();
		// At level 9 gravity must move the piece down by one layer within two seconds, with no key
		// pressed.
		Handset.waitFor("gravity", () -> phone.pieceCells()[0][2] > 0);
		assertTrue(System.currentTimeMillis() - start < 2000);
		// The preview is read before the drop, because the piece that comes next takes its shape
		// from nextShape.
		int preview = phone.getInt("LayerPuzzleCanvas", "nextShape");
		Object first = phone.piece();
		phone.press(KEY_5);
		// Right after 5 the piece may already have landed, filling (0, 4, 9), or may still sit at
		// the floor layer waiting for its landing step; either case passes.
		assertTrue("at the floor at once", phone.cell(0, 4, 9) || phone.pieceCells()[0][2] == 9);
		Handset.waitFor("the next piece", () -> phone.piece() != first);
		phone.settle();
		assertTrue(phone.cell(0, 4, 9));
		byte[] shapes = (byte[]) phone.get("Piece", "shapeData");
		short[] starts = (short[]) phone.get("Piece", "shapeStarts");
		// shapeData holds each shape's block count two bytes after its start; shapes are numbered
		// from 1, so the start is shapeStarts[preview - 1].
		assertEquals(shapes[starts[preview - 1] + 2], phone.pieceCells().length);
	}

	@Test
	public void fullLayerIsClearedAndScoredAndTheLevelRises() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 1);
		// Fills all of layer 9 except (0, 4), the one cell the shape-1 piece lands in, so this
		// drop completes the layer.
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				if (x != 0 || y != 4) {
					phone.fill(x, y, 9);
				}
			}
		}
		// The landed-block count is preset so that this landing raises the level from 1 to 2.
		phone.set("LayerPuzzleCanvas", "blocksLanded", 122);
		phone.drop();
		// piece 10 + level 1 + preview 1, layer 9: 50, one layer: 1 + 1, empty pit: 1 + 100
		assertEquals(165, phone.getInt("LayerPuzzleCanvas", "score"));
		assertArrayEquals(new boolean[250], pit());
		// With the pit empty again the stack height is 10, one past the last layer.
		assertEquals(10, phone.getInt("LayerPuzzleCanvas", "heightLevel"));
		assertEquals((byte) 2, phone.get("LayerPuzzleCanvas", "level"));
	}

	@Test
	public void softKeyOpensTheInGameMenuAndContinueResumes() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 1);
		Object piece = phone.piece();
		phone.press(Handset.LEFT_SOFT);
		assertTrue(phone.is("stateMenu"));
		// The in-game menu opens with item 2 first, the entry that SELECT then runs to resume.
		assertEquals((byte) 2, ((byte[]) phone.field("currentMenu"))[0]);
		phone.press(Handset.SELECT);
		assertTrue(phone.is("stateGame"));
		// The same piece object, not a new one, so the game went on where it stopped.
		assertSame(piece, phone.piece());
	}

	@Test
	public void fullPitEndsTheGameAndTheNameGoesIntoTheTable() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 1);
		boolean[] sawGameOver = { false };
		// Drops pieces one after another until the pit fills; the short sleep gives the game time
		// to spawn each next piece.
		Handset.waitFor("GAME OVER", () -> {
			phone.press(KEY_5);
			Handset.sleep(50);
			return sawGameOver[0] = phone.is("stateGameOver");
		});
		Handset.waitFor("name entry", () -> phone.is("stateNameEntry"));
		// Two UPs, a move right and a DOWN enter the name "C9   ", padded to five characters,
		// which the right soft key then confirms.
		phone.press(Handset.UP, 2);
		phone.press(Handset.RIGHT);
		phone.press(Handset.DOWN);
		phone.press(Handset.RIGHT_SOFT);
		assertTrue(phone.is("stateScores"));
		int score = phone.getInt("LayerPuzzleCanvas", "score");
		String[] names = ((String[][]) phone.get("GameData", "names"))[0];
		// The name's row is looked up, because its place depends on the score the game reached.
		int row = Arrays.asList(names).indexOf("C9   ");
		assertEquals(score, ((int[][]) phone.get("GameData", "scores"))[0][row]);
	}

	@Test
	public void highScoreTablesSwitchAndGoBack() {
		phone = Handset.startAtMenu();
		// DOWN three times puts the cursor on item 3, the high-score tables.
		phone.press(Handset.DOWN, 3);
		phone.press(Handset.SELECT);
		assertTrue(phone.is("stateScores"));
		for (int table = 0; table < 3; table++) {
			assertArrayEquals(new int[] { 200, 160, 120, 80 }, ((int[][]) phone.get("GameData", "scores"))[table]);
			assertArrayEquals(new String[] { "NOVA", "BLAZE", "ORBIT", "COMET" },
				((String[][]) phone.get("GameData", "names"))[table]);
		}
		// Right and the right soft key step from table 0 to 1 to 2, 5 wraps back to 0, and Left
		// wraps from 0 to 2.
		int[] keys = { Handset.RIGHT, Handset.RIGHT_SOFT, KEY_5, Handset.LEFT };
		byte[] tables = { 1, 2, 0, 2 };
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
			assertEquals(tables[i], phone.get("LayerPuzzleCanvas", "selectedOption"));
		}
		phone.press(Handset.LEFT_SOFT);
		assertTrue(phone.is("stateMenu"));
	}

	@Test
	public void helpPagesThroughItsTextAndGoesBack() {
		phone = Handset.startAtMenu();
		phone.press(Handset.DOWN);
		phone.press(Handset.SELECT);
		assertEquals(phone.string(29), phone.field("message"));
		// The pauses between presses are kept on this screen; without them the paging key may not
		// move the text.
		Handset.sleep(200);
		phone.press(Handset.RIGHT_SOFT);
		assertTrue((Integer) phone.field("textPos") > 0);
		// Pages with DOWN until textPos is 0 again; if it never wraps back, waitFor fails after
		// its time limit.
		Handset.waitFor("the first page again", () -> {
			Handset.sleep(200);
			phone.press(Handset.DOWN);
			return (Integer) phone.field("textPos") == 0;
		});
		phone.press(Handset.LEFT_SOFT);
		assertTrue(phone.is("stateMenu"));
	}

	@Test
	public void aboutShowsTheNameTheSuiteVersionAndTheCredits() {
		phone = Handset.startAtMenu();
		phone.press(Handset.DOWN, 2);
		phone.press(Handset.SELECT);
		// The About text joins string 0, the suite version line and strings 26, 28 and 27 with
		// line breaks, in that order.
		assertEquals(phone.string(0) + "\nVersion 1.0.7\n" + phone.string(26) + "\n" + phone.string(28) + "\n"
			+ phone.string(27), phone.field("message"));
	}

	@Test
	public void optionsChangeEachSettingAndNoteAPieceSetChangedInAGame() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 1);
		phone.press(Handset.LEFT_SOFT);
		// In the in-game menu UP wraps to the last item, which opens the options.
		phone.press(Handset.UP);
		phone.press(Handset.SELECT);
		assertSame(phone.field("optionsMenuItems"), phone.field("currentMenu"));
		Object digits = phone.get("GameData", "numImage");
		// SELECT changes the item under the cursor and DOWN moves to the next, so each of the five
		// settings is changed once.
		for (int item = 0; item < 5; item++) {
			phone.press(Handset.SELECT);
			phone.press(Handset.DOWN);
		}
		assertEquals((byte) 1, phone.get("LayerPuzzleCanvas", "sizeIndex"));
		assertFalse((Boolean) phone.get("LayerPuzzleCanvas", "showPreview"));
		assertTrue((Boolean) phone.get("GameData", "soundEnabled"));
		assertFalse((Boolean) phone.get("LayerPuzzleCanvas", "solidMode"));
		assertEquals((byte) 1, phone.get("LayerPuzzleCanvas", "themeIndex"));
		// The theme change loads a new digits image.
		assertNotSame(digits, phone.get("GameData", "numImage"));
		phone.press(Handset.LEFT_SOFT);
		assertTrue(phone.is("stateMessage"));
		// A piece set changed during a game shows string 44, and the game returns to the main menu
		// rather than the in-game menu.
		assertEquals(phone.string(44), phone.field("message"));
		assertSame(phone.field("mainMenuItems"), phone.field("currentMenu"));
	}

	@Test
	public void leavingSavesTheGameAndContinueRestoresItAtTheNextStart() {
		phone = Handset.startAtMenu();
		// UP wraps to the options item, where one SELECT changes the first setting so that the
		// game below runs with selectedSize 1.
		phone.press(Handset.UP);
		phone.press(Handset.SELECT);
		phone.press(Handset.SELECT);
		phone.press(Handset.LEFT_SOFT);
		phone.newGame(2, 1);
		phone.fill(1, 2, 9);
		phone.fill(4, 0, 5);
		phone.drop();
		boolean[] pit = pit();
		int score = phone.getInt("LayerPuzzleCanvas", "score");
		// The first left soft key opens the in-game menu, and the second leaves it; leaving saves
		// the game and closes the MIDlet.
		phone.press(Handset.LEFT_SOFT);
		phone.press(Handset.LEFT_SOFT);
		Handset.waitFor("the exit", () -> !Handset.isGame(MIDletBridge.getCurrentMIDlet()));

		// Starting with the store kept lets the second run read the game that the first run saved.
		phone = Handset.start(true);
		phone.answerSoundQuestion(Handset.RIGHT_SOFT);
		assertSame(phone.field("mainMenuItems"), phone.field("currentMenu"));
		phone.press(Handset.SELECT);
		Handset.waitFor("the restored game", () -> phone.is("stateGame"));
		assertArrayEquals(pit, pit());
		assertEquals(score, phone.getInt("LayerPuzzleCanvas", "score"));
		assertEquals((byte) 2, phone.get("LayerPuzzleCanvas", "level"));
		assertEquals((byte) 1, phone.get("LayerPuzzleCanvas", "selectedSize"));
	}

	@Test
	public void leftSoftKeyInTheMainMenuSavesAndCloses() {
		phone = Handset.startAtMenu();
		phone.press(Handset.LEFT_SOFT);
		Handset.waitFor("the exit", () -> !Handset.isGame(MIDletBridge.getCurrentMIDlet()));
		// The game loop's running flag is read after exit through the MIDlet's class loader, which
		// still holds the game's classes.
		assertFalse((Boolean) phone.get("LayerPuzzleCanvas", "running"));
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		// The record store is written to a per-suite folder under the emulator's home directory,
		// so any suite folder that holds the settings file passes.
		assertTrue(Arrays.stream(suites).anyMatch(suite -> new File(suite, "gamesettings.rs").exists()));
	}

	@Test
	public void pauseStopsTheGameAtTheMenuAndContinueResumesIt() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 1);
		Object piece = phone.piece();
		// Pauses the MIDlet as the host does, for example on an incoming call; the game must then
		// wait in its menu.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertTrue(phone.is("stateMenu"));
		assertEquals((byte) 2, ((byte[]) phone.field("currentMenu"))[0]);
		phone.press(Handset.SELECT);
		assertTrue(phone.is("stateGame"));
		assertSame(piece, phone.piece());
	}
}
