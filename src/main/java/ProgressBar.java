/*
 * Draws a percentage bar: a white rectangle with a black fill one pixel inside it, whose width
 * follows value, and asks the game canvas to repaint on each change. All fields are static, so
 * every instance shares one bar, and setBounds also resets the value.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	private static int value;
	private static int left;
	private static int top;
	private static int width;
	private static int height;

	public ProgressBar(int x, int y, int w, int h)
	{
		this.setBounds(x, y, w, h);
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		left = x;
		top = y;
		width = w;
		height = h;
		value = 0;
	}

	public final void add(int amount)
	{
		this.setValue(value + amount);
	}

	// Clamps the value to 0..100 percent.
	public final void setValue(int newValue)
	{
		if (newValue < 0)
		{
			newValue = 0;
		}
		else if (newValue > 100)
		{
			newValue = 100;
		}

		value = newValue;
		Game.board.repaint();
	}

	public final synchronized void paint(Graphics graphics)
	{
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(left, top, width, height);
		graphics.setColor(0);
		// For example, width 52 at 50 percent fills 25 pixels; integer division rounds down.
		int fillWidth = (width - 2) * value / 100;
		graphics.fillRect(left + 1, top + 1, fillWidth, height - 2);
	}
}
