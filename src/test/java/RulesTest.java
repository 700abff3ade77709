import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, played in the running MIDlet. */
public class RulesTest {
	private static final int KEY_STAR = '*';

	private Handset phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	/** Drops the piece; the one after it has the given shape. */
	private void dropAndTake(int nextShape) {
		phone.set("LayerPuzzleCanvas", "nextShape", nextShape);
		phone.drop();
	}

	@Test
	public void rotationAtAWallIsKickedBackByItsOvershoot() {
		phone = Handset.startAtMenu();
		phone.newGame(1, 3);
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 0, 2, 0 }, { 1, 2, 0 }, { 2, 2, 0 } }, phone.pieceCells());
		dropAndTake(9);
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 1, 2, 0 }, { 2, 2, 0 }, { 3, 2, 0 }, { 0, 2, 0 } }, phone.pieceCells());
		dropAndTake(3);
		phone.press(Handset.RIGHT, 4);
		phone.press(KEY_STAR);
		assertArrayEquals(new int[][] { { 2, 2, 0 }, { 3, 2, 0 }, { 4, 2, 0 } }, phone.pieceCells());
	}
}
