/*
 * The emulator's own loop is stopped so that it cannot race the tests. Each test then builds a
 * fresh GameScreen with a seeded Random and steps it by calling keyPressed and frame directly, so
 * runs are repeatable. Tests run in name order, so j01 sees the emulator's screen while it is
 * still on the splash. The helpers walk from the splash through the menu and plane choice to the
 * pilot screen and into play.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Starts the suite's MIDlet in MicroEmulator, headless, then drives fresh game screens through the
 * frame and key methods that the loop uses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	static Midlet midlet;
	GameScreen screen;
	int up;
	int down;
	int left;
	int right;
	int fire;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
		midlet = (Midlet)MIDletBridge.getCurrentMIDlet();
		// Waits up to 200 × 20 ms = 4 s for the emulator's screen to reach the splash.
		for(int i = 0; i < 200 && (midlet.screen == null || midlet.screen.gameState != 0); i++)
			Thread.sleep(20);
		midlet.screen.running = false;
		// Four periods give the loop thread time to finish the frame it is in and exit.
		Thread.sleep(4 * BaseCanvas.PERIOD);
	}

	@Before
	public void newScreen()
	{
		screen = new GameScreen(midlet, 0);
		screen.random = new Random(1);
		// Key codes are taken from game actions so that keyName maps them back to UP, DOWN and the
		// rest.
		up = screen.getKeyCode(Canvas.UP);
		down = screen.getKeyCode(Canvas.DOWN);
		left = screen.getKeyCode(Canvas.LEFT);
		right = screen.getKeyCode(Canvas.RIGHT);
		fire = screen.getKeyCode(Canvas.FIRE);
	}

	void press(int keyCode)
	{
		screen.keyPressed(keyCode);
		// A key that calls setState changes nothing until the next frame, so each press is
		// followed by one frame.
		frames(1);
	}

	void frames(int count)
	{
		for(int i = 0; i < count; i++)
			screen.frame();
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	int pixel(int x, int y)
	{
		return pixel(screen.screenImage, x, y);
	}

	void toPilotScreen(int plane)
	{
		// The first frame enters the splash. Fire goes to the menu, and fire on item 0 goes to
		// state 8, where right presses choose the plane. The last fire reaches state 9.
		frames(1);
		press(fire);
		press(fire);
		for(int i = 0; i < plane; i++)
			press(right);
		press(fire);
	}

	void play(int plane)
	{
		toPilotScreen(plane);
		press(fire);
		// 150 frames let play settle into screen.state 1 before a test acts.
		frames(150);
		assertEquals(1, screen.state);
	}

	@Test
	public void j01StartShowsTheSplash()
	{
		GameScreen shown = midlet.screen;
		assertSame(shown, Display.getDisplay(midlet).getCurrent());
		assertEquals(0, shown.gameState);
		int background = pixel(shown.loadImage("/spl_bg.png"), 0, 0);
		int w = shown.getWidth();
		int h = shown.getHeight();
		// The quarter picture and its three mirror images fill the four quarters.
		assertEquals(background, pixel(shown.screenImage, 10, 60));
		assertEquals(background, pixel(shown.screenImage, w - 6, 60));
		assertEquals(background, pixel(shown.screenImage, 10, h - 70));
		assertEquals(background, pixel(shown.screenImage, w - 6, h - 70));
	}

	@Test
	public void j02MainMenu()
	{
		frames(1);
		press(fire);
		assertEquals(1, screen.gameState);
		assertEquals(screen.bgColor, pixel(1, 1));
		press(down);
		assertEquals(1, screen.menuItem);
		// DOWN from item 1 wraps to 0, and UP then wraps back to 1.
		press(down);
		press(up);
		assertEquals(1, screen.menuItem);
		press(up);
		press(fire);
		assertEquals(8, screen.gameState);
		screen.setState((byte)1);
		frames(1);
		press(down);
		screen.keyPressed(fire);
		// Fire on item 1 destroys the MIDlet, so the emulator no longer holds a context for it.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void j03PlaneMenu()
	{
		toPilotScreen(0);
		screen.setState((byte)8);
		frames(1);
		assertEquals(0, screen.planeIndex);
		// In the plane menu, LEFT from plane 0 wraps to 2 and RIGHT wraps back. UP and DOWN step
		// by one.
		press(left);
		assertEquals(2, screen.planeIndex);
		press(right);
		assertEquals(0, screen.planeIndex);
		press(up);
		press(down);
		press(down);
		assertEquals(1, screen.planeIndex);
		press(fire);
		assertEquals(9, screen.gameState);
	}

	@Test
	public void j04PilotScreen()
	{
		toPilotScreen(1);
		assertEquals(9, screen.gameState);
		int shown = screen.textLength;
		frames(1);
		// The pilot text is revealed one character per frame.
		assertEquals(shown + 1, screen.textLength);
		press(down);
		assertEquals(5 - screen.fontHeight, screen.textY);
		press(up);
		assertEquals(5, screen.textY);
		screen.lives = 0;
		press(fire);
		assertEquals(2, screen.gameState);
		assertEquals(3, screen.lives);
	}

	@Test
	public void j05Flying()
	{
		play(0);
		assertEquals(screen.getWidth(), screen.buffer.getWidth());
		int x = screen.playerX;
		press(left);
		assertEquals(x - 5, screen.playerX);
		assertEquals(1, screen.frameIndex);
		frames(20);
		assertTrue(screen.playerX > 5 && screen.playerX <= 10);
		screen.keyReleased(left);
		assertEquals(0, screen.frameIndex);
		x = screen.playerX;
		frames(1);
		assertEquals(x, screen.playerX);
		press(up);
		press(up);
		press(up);
		assertEquals(2, screen.lane);
		assertEquals(x + 10, screen.playerX);
		press(down);
		assertEquals(1, screen.lane);
		int scroll = screen.scroll;
		frames(1);
		assertEquals(scroll + 1, screen.scroll);
	}

	@Test
	public void j06Shooting()
	{
		play(0);
		// Each fire here adds two bullets and takes 3 ammo. A second fire one frame later adds
		// nothing, but eleven frames on it fires again.
		screen.keyPressed(fire);
		assertEquals(2, screen.bullets[0].size());
		assertEquals(97, screen.ammo);
		frames(1);
		screen.keyPressed(fire);
		assertEquals(2, screen.bullets[0].size());
		frames(10);
		screen.weapon = 3;
		screen.keyPressed(fire);
		assertEquals(5, screen.bullets[0].size());
		assertEquals(94, screen.ammo);
		frames(11);
		screen.weapon = 0;
		screen.keyPressed(fire);
		assertEquals(93, screen.ammo);
		screen.ammo = 0;
		// Firing with no ammo costs a life and records endReason 2.
		screen.keyPressed(fire);
		assertEquals(2, screen.lives);
		assertEquals(2, screen.endReason);
	}

	@Test
	public void j07Targets()
	{
		play(0);
		screen.balloons.addElement(new int[] {50, 50, 0, 0});
		screen.bullets[0].addElement(new Bullet(screen, 55, 67, 0, -7, 0, 1));
		screen.enemyX = 100;
		screen.enemyY = 50;
		screen.bullets[0].addElement(new Bullet(screen, 110, 67, 0, -7, 0, 1));
		screen.bridgeY = 50;
		screen.bullets[1].addElement(new Bullet(screen, 80, 67, 0, -7, 0, 1));
		frames(1);
		assertEquals(60, screen.score);
		assertTrue(screen.enemyY <= -2000);
		assertTrue(screen.bridgeY < 0);
		// A balloon and the enemy plane just right of the plane's frame neither hit it nor fire.
		int clear = screen.playerX + screen.planeImage.getWidth() / 3 + 2;
		screen.balloons.addElement(new int[] {clear, screen.playerY + 5, 0, 0});
		screen.enemyX = clear;
		screen.enemyY = screen.playerY + 2;
		frames(1);
		assertEquals(3, screen.lives);
		assertFalse(screen.enemyFired);
		press(up);
		press(up);
		screen.shackX = screen.playerX - 5;
		screen.shackY = 10;
		frames(1);
		assertTrue(screen.shackBombDropped);
		assertEquals(1, screen.bullets[2].size());
		press(down);
		screen.bridgeY = screen.playerY - 10;
		int shackX = screen.shackX;
		frames(1);
		assertEquals(2, screen.lives);
		// The shack goes back above the screen where it was, not off its left edge.
		assertEquals(shackX, screen.shackX);
		assertTrue(screen.shackY < 0);
	}

	@Test
	public void j08Drops()
	{
		play(0);
		int[] crate = new int[] {50, 50, 0, 1, 0, 0};
		screen.drops[0].addElement(crate);
		screen.bullets[0].addElement(new Bullet(screen, 55, 67, 0, -7, 0, 1));
		frames(1);
		// The first hit only marks the crate (index 5 becomes 1); a second hit removes it.
		assertEquals(1, crate[5]);
		screen.bullets[0].addElement(new Bullet(screen, 55, 70, 0, -7, 0, 1));
		frames(1);
		assertTrue(screen.drops[0].isEmpty());
		screen.ammo = 90;
		screen.drops[0].addElement(new int[] {screen.playerX, screen.playerY, 0, 1, 0, 1});
		screen.tick = 0;
		screen.fuel = 70;
		screen.drops[0].addElement(new int[] {screen.playerX, screen.playerY, 0, 0, 0, 1});
		frames(1);
		assertEquals(99, screen.ammo);
		assertEquals(90, screen.fuel);
		assertEquals(2, screen.weapon);
		assertTrue(screen.drops[0].isEmpty());
		// A crate that climbs a lane is done with for the pass, even when it is off the screen.
		int[] climbing = new int[] {50, screen.getHeight(), 0, 0, 35, 0};
		screen.drops[0].addElement(climbing);
		frames(1);
		assertSame(climbing, screen.drops[1].elementAt(0));
		assertEquals(1, climbing[2]);
		screen.drops[0].addElement(new int[] {screen.playerX, screen.playerY, 0, 0, 0, 0});
		frames(1);
		assertEquals(2, screen.lives);
	}

	@Test
	public void j09Fuel()
	{
		play(0);
		screen.tick = 0;
		screen.fuel = 10;
		// With tick reset, fuel holds for 24 frames and drops by one on the 25th.
		frames(24);
		assertEquals(10, screen.fuel);
		frames(1);
		assertEquals(9, screen.fuel);
		screen.fuel = 1;
		screen.tick = 24;
		screen.endReason = 2;
		frames(1);
		assertEquals(2, screen.lives);
		assertEquals(0, screen.endReason);
		assertEquals(99, screen.fuel);
	}

	@Test
	public void j10LivesAndGameOver()
	{
		toPilotScreen(0);
		press(down);
		// Waits exactly as many frames as the text has characters, so the whole text is shown
		// before fire.
		frames(screen.strings.table[screen.textBase + 3].length());
		press(fire);
		frames(150);
		screen.fuel = 1;
		screen.tick = 24;
		frames(1);
		assertEquals(2, screen.lives);
		frames(1);
		assertEquals(2, screen.gameState);
		assertEquals(0, screen.state);
		frames(150);
		// The last life ends by the shack's bomb, a shot.
		screen.lives = 0;
		press(up);
		press(up);
		screen.shackX = screen.playerX - 5;
		screen.shackY = 10;
		for(int i = 0; i < 40 && !screen.gameOver; i++)
			frames(1);
		assertEquals(4, screen.planeIndex);
		frames(1);
		assertEquals(9, screen.gameState);
		assertEquals(2, screen.textLength);
		assertEquals(5, screen.textY);
		press(fire);
		assertEquals(1, screen.gameState);
	}

	void hitBomberEleventhTime()
	{
		screen.state = 2;
		screen.bomberY = 0;
		screen.nextBomberY = 0;
		// With kills at 10, the bullet placed on the bomber makes the eleventh hit, which ends the
		// level.
		screen.kills = 10;
		screen.bullets[0].addElement(new Bullet(screen, screen.bomberX + 40, 27, 0, -7, 0, 1));
		frames(1);
	}

	@Test
	public void j11BomberAndLevels()
	{
		play(2);
		screen.bomberY = -5999;
		frames(1);
		assertEquals(2, screen.level);
		frames(1);
		screen.bomberY = 0;
		screen.nextBomberY = 0;
		frames(1);
		assertEquals(2, screen.state);
		screen.bullets[1].addElement(new Bullet(screen, 80, 100, 0, -7, 0, 1));
		hitBomberEleventhTime();
		// The bullet in bullets[1] does not move during the level change.
		assertEquals(100, ((Bullet)screen.bullets[1].elementAt(0)).y);
		assertEquals(2, screen.speed);
		assertEquals(3, screen.level);
		frames(1);
		assertEquals(pixel(screen.loadImage("/b2.png"), 0, 0), pixel(screen.buffer, 0, 0));
		screen.speed = 3;
		hitBomberEleventhTime();
		frames(1);
		assertEquals(9, screen.gameState);
		assertEquals(14, screen.planeIndex);
		press(fire);
		assertEquals(1, screen.gameState);
	}

	@Test
	public void j12Hud()
	{
		play(0);
		Image digits = Image.createImage(100, 10);
		Graphics g = digits.getGraphics();
		for(int i = 0; i < 10; i++)
		{
			// Each cell gets a different colour, so a screen pixel shows which digit was drawn
			// there.
			g.setColor(i * 0x180c00 + 0x20);
			g.fillRect(i * 10, 0, 10, 10);
		}
		screen.digitsImage = digits;
		screen.score = 12345;
		screen.tick = 0;
		screen.fuel = 7;
		frames(1);
		for(int i = 0; i < 5; i++)
			assertEquals(pixel(digits, (i + 1) * 10 + 5, 5), pixel(2 + i * 10 + 5, 18));
		// Fuel 7 is drawn as two digits: cell 0 (centre x = 5) at x 13, and cell 7 (centre x = 75)
		// at x 23.
		assertEquals(pixel(digits, 5, 5), pixel(13, screen.getHeight() - 40));
		assertEquals(pixel(digits, 75, 5), pixel(23, screen.getHeight() - 40));
	}
}
