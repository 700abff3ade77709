/*
 * These tests play the game's rules in the running MIDlet: wall kicks on rotation, collision with
 * filled cells, clearing several layers at once, the change of music with stack height, the
 * high-score table and the depth projection. They build each position directly by setting cells
 * and nextShape through reflection, drop a piece, and then check the grid, the score or another
 * field. Each test starts with a fresh record store except the score test, which starts a second
 * time with the store kept to check what was saved.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, played in the running MIDlet. */
public class RulesTest {
	private static final int KEY_3 = '3', KEY_STAR = '*';

	private Handset phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	/** Drops the piece; the one after it has the given shape. */
	private void dropAndTake(int nextShape) {
		// The piece that comes after this landing takes its shape from nextShape, so this value
		// must be set before the drop.
		phone.set("LayerPuzzleCanvas", "nextShape", nextShape);
		phone.drop();
	}

	/**
	 * Counts the filled cells in the live grid.
	 */
	private int filledCells() {
		int count = 0;
		for (boolean cell : (boolean[]) phone.get("LayerPuzzleCanvas", "grid")) {
			count += cell ? 1 : 0;
		}
		return count;
	}

	@Test
	public void rotationAtAWallIsKickedBackByItsOvershoot() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 3);
		// A three-block piece turned at its start fits inside the walls, so it is not moved.
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 0, 2, 0 }, { 1, 2, 0 }, { 2, 2, 0 } }, phone.pieceCells());
		dropAndTake(9);
		// Shape 9 is four blocks long; turned at the same place it would cross the wall, so it is
		// pushed back until it covers x = 0 to 3.
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 1, 2, 0 }, { 2, 2, 0 }, { 3, 2, 0 }, { 0, 2, 0 } }, phone.pieceCells());
		dropAndTake(3);
		// Four moves right put the piece against the right wall; turning it there keeps it inside,
		// covering x = 2 to 4.
		phone.press(Handset.RIGHT, 4);
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 2, 2, 0 }, { 3, 2, 0 }, { 4, 2, 0 } }, phone.pieceCells());
	}

	@Test
	public void filledCellsBlockRotationsMovesAndTheFall() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 3);
		int[][] start = phone.pieceCells();
		// Filling a cell the turned piece would cover, and then one the move right would cover,
		// must leave the piece where it was.
		phone.fill(2, 2, 0);
		phone.press(KEY_STAR);
		phone.fill(1, 3, 0);
		phone.press(Handset.RIGHT);
		assertArrayEquals(start, phone.pieceCells());
		// A filled cell at (0, 3, 5) stops the fall, so the piece rests in layer 4 on y = 2 to 4;
		// 6 is those 3 blocks plus the 3 filled cells.
		phone.fill(0, 3, 5);
		dropAndTake(1);
		assertTrue(phone.cell(0, 2, 4) && phone.cell(0, 3, 4) && phone.cell(0, 4, 4));
		assertEquals(6, filledCells());
	}

	@Test
	public void twoLayersFilledByOneLandingAreClearedAndTheLayersAboveMoveDown() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 3);
		// Key 3 stands the piece so that it fills the gap at (0, 2) in layers 7 and 8 and rests on
		// (0, 2, 9).
		phone.press(KEY_3);
		for (int z = 7; z <= 8; z++) {
			for (int x = 0; x < 5; x++) {
				for (int y = 0; y < 5; y++) {
					if (x != 0 || y != 2) {
						phone.fill(x, y, z);
					}
				}
			}
		}
		phone.fill(0, 2, 9);
		phone.fill(1, 1, 9);
		phone.fill(3, 3, 6);
		phone.fill(4, 4, 5);
		dropAndTake(1);
		// Layers 7 and 8 are cleared and all above move down two: (0, 2, 6) goes to layer 8, (3,
		// 3, 6) to 8 and (4, 4, 5) to 7, while layer 9 keeps its 2 cells, 5 in all.
		assertEquals(5, filledCells());
		assertTrue(phone.cell(0, 2, 9) && phone.cell(1, 1, 9) && phone.cell(0, 2, 8) && phone.cell(3, 3, 8)
			&& phone.cell(4, 4, 7));
		// piece 12 + level 1 + preview 1, layer 8 twice: 2 x 2 x 50, two layers: 4 + 1
		assertEquals(219, phone.getInt("LayerPuzzleCanvas", "score"));
	}

	@Test
	public void tensionSongPlaysWhileTheStackIsHighAndTheGameSongAfter() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 1);
		assertEquals(0, phone.getInt("GameData", "currentSong"));
		for (int z = 4; z <= 9; z++) {
			// Filling column (0, 4) from layer 4 to 9 makes the next piece land in layer 3, which
			// becomes the stack height.
			phone.fill(0, 4, z);
		}
		dropAndTake(1);
		assertEquals(3, phone.getInt("LayerPuzzleCanvas", "heightLevel"));
		assertEquals(1, phone.getInt("GameData", "currentSong"));
		for (int z = 3; z <= 9; z++) {
			// Clearing the column from layer 3 lets the next piece fall to layer 9, and the height
			// of 9 switches the music back to song 0.
			phone.call("LayerPuzzleCanvas", "setCell", 0, 4, z, false);
		}
		dropAndTake(1);
		assertEquals(9, phone.getInt("LayerPuzzleCanvas", "heightLevel"));
		assertEquals(0, phone.getInt("GameData", "currentSong"));
	}

	@Test
	public void scoreTableInsertsAndShiftsAndKeepsItAcrossARestart() {
		phone = Handset.startAtMenu();
		// 170 goes into table 1 between 200 and 160 and pushes 80 out; 79 is then below all four
		// entries and does not enter.
		phone.call("GameData", "addScore", 170, "TEST ", (byte) 1);
		phone.call("GameData", "addScore", 79, "LOW  ", (byte) 1);
		// The MIDlet is destroyed so that the next start, with the store kept, has to read the
		// table back.
		phone.stop();

		phone = Handset.start(true);
		phone.answerSoundQuestion(Handset.LEFT_SOFT);
		int[][] scores = (int[][]) phone.get("GameData", "scores");
		assertArrayEquals(new int[] { 200, 170, 160, 120 }, scores[1]);
		assertArrayEquals(new String[] { "NOVA", "TEST ", "BLAZE", "ORBIT" }, ((String[][]) phone.get("GameData", "names"))[1]);
		assertArrayEquals(new int[] { 200, 160, 120, 80 }, scores[0]);
		// 119 is below the lowest entry, 120, so it gets no place, while a score equal to 120 gets
		// the last index, 3.
		assertEquals(-1, phone.call("GameData", "findScoreIndex", 119, (byte) 1));
		assertEquals(3, phone.call("GameData", "findScoreIndex", 120, (byte) 1));
	}

	@Test
	public void projectionShrinksDeeperLayersTowardsTheCentreOfThePlayArea() {
		phone = Handset.startAtMenu();
		// The corners (0, 0) and (5, 5) of the top layer and of the floor at depth 10 give each
		// layer's on-screen rectangle.
		Object top0 = phone.call("LayerPuzzleCanvas", "toScreenRect", 0, 0, 0);
		Object top1 = phone.call("LayerPuzzleCanvas", "toScreenRect", 5, 5, 0);
		Object floor0 = phone.call("LayerPuzzleCanvas", "toScreenRect", 0, 0, 10);
		Object floor1 = phone.call("LayerPuzzleCanvas", "toScreenRect", 5, 5, 10);
		int[] top = { x(top0), y(top0), x(top1), y(top1) };
		int[] floor = { x(floor0), y(floor0), x(floor1), y(floor1) };
		int playWidth = phone.getInt("LayerPuzzleCanvas", "playWidth");
		int playHeight = phone.getInt("LayerPuzzleCanvas", "playHeight");
		int playTop = phone.getInt("LayerPuzzleCanvas", "playTop");
		// The top layer fills the play area to within a few pixels.
		assertTrue(top[0] >= 0 && top[2] <= playWidth + 1 && top[2] - top[0] >= playWidth - 5);
		assertTrue(top[1] >= playTop && top[3] <= playTop + playHeight + 1 && top[3] - top[1] >= playHeight - 5);
		// the floor is half as large (floorScale / topScale) and has the same centre
		assertEquals((top[2] - top[0]) / 2.0, floor[2] - floor[0], 1.5);
		assertEquals((top[3] - top[1]) / 2.0, floor[3] - floor[1], 1.5);
		// Equal sums of opposite edges mean the two rectangles share a centre.
		assertEquals(top[0] + top[2], floor[0] + floor[2], 2);
		assertEquals(top[1] + top[3], floor[1] + floor[3], 2);
		// a negative coordinate rounds away from zero, as a positive one does
		assertEquals(-2, phone.call("FixedMath", "fixedRound", -1600000L));
		assertEquals(2, phone.call("FixedMath", "fixedRound", 1600000L));
	}

	/**
	 * Reads the x coordinate of a point object returned by toScreenRect.
	 */
	private static int x(Object point) {
		return (Integer) Handset.read(point, point.getClass(), "xPos");
	}

	private static int y(Object point) {
		return (Integer) Handset.read(point, point.getClass(), "yPos");
	}
}
