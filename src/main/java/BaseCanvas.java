/*
 * Runs the game on its own thread: every PERIOD ms one frame draws into the off-screen
 * screenImage, and paint copies that image to the display. A state asked for by setState takes
 * effect at the start of the next frame. The old state is torn down first, then the new state is
 * set up, then the current state draws. Key presses go by state: the splash goes to the menu, the
 * menu moves its cursor, and play and the higher states go to the subclass hooks. frame and
 * keyPressed are synchronized, so a key never lands halfway through a frame.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs the game loop: one frame every PERIOD ms on the back buffer, and the states the game moves
 * through (0 splash, 1 main menu, 2 play, others the game's own).
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
	public static final int PERIOD = 40;
	public Midlet midlet;
	public Image screenImage;
	public Graphics gfx;
	public Image buffer;
	public String bgImageFile;
	public Font font;
	public Strings strings;
	public int scroll = 0;
	/**
	 * With gameState -1 and nextState 0, the first frame tears nothing down (-1 matches no branch)
	 * and enters the splash through buildSplash.
	 */
	public byte gameState = -1;
	public byte nextState = 0;
	public int menuItem = 0;
	public int textBase;
	public int bgColor;
	public int highlightColor;
	public int textColor;
	public int featureLevel;
	public int slotCount;
	public volatile boolean running = false;
	public Random random = new Random();

	public BaseCanvas(Midlet midlet, int type)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		screenImage = Image.createImage(getWidth(), getHeight());
		gfx = screenImage.getGraphics();
		font = gfx.getFont();
		try
		{
			// A missing or unreadable string table ends construction with an unchecked exception.
			strings = new Strings("/strings.txt");
		}
		catch(IOException exception)
		{
			throw new RuntimeException(exception.toString());
		}
	}

	public abstract void buildSplash();

	public abstract void openMenu();

	public abstract void initGame();

	public abstract void updateGame();

	public abstract void paintGame();

	public abstract void handleGameKey(int keyCode);

	public abstract void releaseGameAssets();

	public abstract void loadStateAssets(int stateId);

	public abstract void paintState(int stateId);

	public abstract void unloadState(int stateId);

	public abstract void handleStateKey(int stateId, int keyCode);

	public void start()
	{
		running = true;
		new Thread(this).start();
	}

	public void run()
	{
		while(running)
		{
			long started = System.currentTimeMillis();
			frame();
			repaint();
			serviceRepaints();
			// Only the rest of the period is slept. For example, a 55 ms frame gives 40 - 55 =
			// -15, so the loop sleeps 1 ms and does not run flat out.
			long left = PERIOD - (System.currentTimeMillis() - started);
			try
			{
				Thread.sleep(left > 0 ? left : 1);
			}
			catch(InterruptedException exception) { }
		}
	}

	/**
	 * One frame: a state asked for with setState takes effect first, then the state draws.
	 */
	public synchronized void frame()
	{
		// -1 means nothing is pending. It is reset before the hooks run, so a setState made inside
		// a hook is kept for the next frame.
		if(nextState >= 0)
		{
			byte state = nextState;
			nextState = -1;
			// Teardown must use the old gameState, so it comes before the assignment below.
			if(gameState == 0)
				buffer = null;
			else
			if(gameState == 2)
				releaseGameAssets();
			else
			if(gameState > 2)
				unloadState(gameState);
			gameState = state;
			if(state == 0)
				buildSplash();
			else
			if(state == 2)
				initGame();
			else
			if(state > 2)
				loadStateAssets(state);
		}
		switch(gameState)
		{
		case 0:
			gfx.drawImage(buffer, 0, 0, 0);
			break;

		case 1:
			clearBuffer();
			// Only the two entries strings.table[0] and [1] are drawn, centred one font height
			// apart: entry 0 one line above the middle, entry 1 on it.
			for(int i = 0; i < 2; i++)
			{
				gfx.setColor(i == menuItem ? highlightColor : textColor);
				gfx.drawString(strings.table[i], getWidth() / 2, getHeight() / 2 + (i - 1) * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			break;

		case 2:
			updateGame();
			paintGame();
			break;

		default:
			paintState(gameState);
			break;
		}
	}

	protected synchronized void keyPressed(int keyCode)
	{
		switch(gameState)
		{
		case 0:
			setState((byte)1);
			break;

		case 1:
			// The cursor wraps over two entries: UP from 0 gives 1, and DOWN from 1 gives 0.
			if(keyCode == KEY_NUM2 || keyName(keyCode).equals("UP"))
				menuItem = menuItem <= 0 ? 1 : menuItem - 1;
			if(keyCode == KEY_NUM8 || keyName(keyCode).equals("DOWN"))
				menuItem = menuItem >= 1 ? 0 : menuItem + 1;
			if(keyCode == KEY_NUM5 || keyName(keyCode).equals("FIRE"))
				if(menuItem == 0)
				{
					openMenu();
				} else
				{
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
				}
			break;

		case 2:
			handleGameKey(keyCode);
			break;

		default:
			handleStateKey(gameState, keyCode);
			break;
		}
	}

	public void paint(Graphics g)
	{
		g.drawImage(screenImage, 0, 0, 0);
	}

	/**
	 * Asks for a state change, which takes effect before the next frame.
	 */
	public void setState(byte state)
	{
		nextState = state;
	}

	public void reloadBackground()
	{
		buffer = loadImage(bgImageFile);
	}

	public void clearBuffer()
	{
		// The clip is reset because drawNumber leaves it narrowed to a single digit cell.
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.setColor(bgColor);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		if(buffer != null)
			gfx.drawImage(buffer, 0, 0, 0);
	}

	public Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch(IOException exception)
		{
			// A missing resource becomes an unchecked exception carrying the resource name.
			throw new RuntimeException(name);
		}
	}

	/**
	 * Draws the w x h part of src from (srcX, srcY) at (x, y), mirrored left to right.
	 */
	public void copyRegion(Image src, int x, int y, int w, int h, int srcX, int srcY, Graphics g)
	{
		g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, 0);
	}

	/**
	 * As copyRegion, mirrored top to bottom.
	 */
	public void copyRegionPart(Image src, int x, int y, int w, int h, int srcX, int srcY, Graphics g)
	{
		g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
	}

	public String keyName(int keyCode)
	{
		switch(getGameAction(keyCode))
		{
		case UP:
			return "UP";

		case DOWN:
			return "DOWN";

		case LEFT:
			return "LEFT";

		case RIGHT:
			return "RIGHT";

		case FIRE:
			return "FIRE";

		default:
			return "";
		}
	}

	/**
	 * Draws value from the place column (10000, 1000, ... 1) down to the units, left to right;
	 * digits is a strip of ten equal cells 0 to 9.
	 */
	public void drawNumber(int value, int x, int y, int place, Image digits)
	{
		int width = digits.getWidth() / 10;
		// For example, value 345 with place 1000 draws 0, 3, 4, 5. The clip shows one cell, and
		// the strip is shifted left by digit × width so that the digit's cell sits under it. A
		// value above the top place loses its higher digits.
		for(; place > 0; place /= 10)
		{
			gfx.setClip(x, y, width, digits.getHeight());
			gfx.drawImage(digits, x - (value / place % 10) * width, y, 0);
			x += width;
		}
	}

	/**
	 * Draws text in word-wrapped lines from (x, y), inside the screen width less x on each side.
	 */
	public void drawText(String text, int color, int x, int y, Font font)
	{
		gfx.setColor(color);
		gfx.setFont(font);
		String line = "";
		// Using <= lets the final word, which ends at text.length(), be taken. start then becomes
		// length + 1 and the loop stops. Empty text still draws one empty line.
		for(int start = 0; start <= text.length();)
		{
			int end = text.indexOf(' ', start);
			if(end < 0)
				end = text.length();
			String word = text.substring(start, end);
			// The length check keeps a single word wider than the screen on a line of its own
			// instead of leaving an empty line before it.
			if(line.length() > 0 && font.stringWidth(line + " " + word) > getWidth() - 2 * x)
			{
				gfx.drawString(line, x, y, 0);
				y += font.getHeight();
				line = word;
			} else
			{
				line = line.length() > 0 ? line + " " + word : word;
			}
			start = end + 1;
		}
		gfx.drawString(line, x, y, 0);
	}

	public int randomInt(int min, int max)
	{
		// Both bounds are inclusive: randomInt(1, 3) adds nextInt(3), which is 0 to 2, giving 1 to
		// 3.
		return min + random.nextInt(max - min + 1);
	}
}
