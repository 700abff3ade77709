/*
 * MIDlet entry point that loads strings and settings, builds the one LayerPuzzleCanvas and exposes
 * it, the display and itself through static fields. If showing the canvas throws, startApp reloads
 * strings and retries from the intro. destroyApp stops play, calls GameData.stopAll and saves
 * settings and the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
	public static Display display;
	public static Game instance;
	public static LayerPuzzleCanvas board;

	public Game()
	{
		instance = this;
		display = Display.getDisplay(this);

		try
		{
			GameData.loadStrings();
			GameData.loadSettings();
			board = new LayerPuzzleCanvas();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public final void startApp()
	{
		try
		{
			display.setCurrent(board);
		}
		catch (Exception firstError)
		{
			try
			{
				GameData.loadStrings();
				board.state = board.stateIntro;
				board.introStep = 0;
				display.setCurrent(board);
			}
			catch (Exception secondError)
			{
			}
		}

	}

	public final void pauseApp()
	{
		board.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		LayerPuzzleCanvas.running = false;
		GameData.stopAll();

		try
		{
			GameData.saveSettings();
			// A finished game is saved with level -1 instead of its last level.
			if (LayerPuzzleCanvas.gameOver)
			{
				LayerPuzzleCanvas.level = -1;
			}

			GameData.saveGame();
			Thread.sleep(200L);
		}
		catch (Exception ignored)
		{
		}

		System.gc();
	}

	public final void quit()
	{
		try
		{
			this.destroyApp(false);
			this.notifyDestroyed();
		}
		catch (Exception ignored)
		{
		}

	}
}
