/*
 * Runs a three-lane vertical scrolling shooter on one canvas: the plane sits in lane 0, 1 or 2,
 * and each lane has its own bullet and drop lists and its own hazard (balloons and an enemy plane
 * in lane 0, a bridge in lane 1, a shack in lane 2), while a late-arriving bomber fires into lane
 * 0. paintGame does most of the game logic as well as drawing: it scrolls the background, then, by
 * `state`, shows the level countdown, updates all three lanes, or runs the bomber phase, before
 * drawing explosions, the flash and the HUD. updateGame handles fuel, balloon spawning and
 * movement, and key handlers set lane, movement flags and shots. Screens 8 (plane select) and 9
 * (pilot text) go through the four state dispatch methods. Loops share the scratch fields entry
 * and bullet, and every loss of a life goes through onPlayerHit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
{
	public int score = 0;
	public int hiScore = 54395;
	/**
	 * Each fire press costs one to three units by weapon; pressing fire at zero or below costs a
	 * life instead.
	 */
	public int ammo = 99;
	/**
	 * Set just before onPlayerHit: 0 fuel ran out, 1 hit by an enemy or shack bullet, 2 fired with
	 * no ammo; loseGame folds it into planeIndex.
	 */
	public int endReason = 0;
	/**
	 * Falls by one every 25 ticks of play; resetLevel refills it to 99, so only the first life
	 * starts at 50.
	 */
	public int fuel = 50;
	/**
	 * Shared counter: fuel timer in state 1, countdown in state 0 and pilot-face timer on screen
	 * 9, so each use restarts from whatever the last one left.
	 */
	public int tick = 0;
	/**
	 * Bomber hits since the last level change; the 11th hit advances the level or wins.
	 */
	public int kills = 0;
	/**
	 * Set by a bomber hit and cleared after one full-screen white frame.
	 */
	public boolean flash = false;
	public int lives = 3;
	/**
	 * Shot pattern 0 to 3; each ammo pickup steps it 1, 2, 3, 0, 1.
	 */
	public int weapon = 1;
	public Image planeImage;
	public Image bulletImage;
	public Image bridgeImage;
	public Image explosionImage;
	public Image enemyPlaneImage;
	public Image balloonImage;
	public Image digitsImage;
	public Image scoreText;
	public Image hiText;
	public Image ammoText;
	public Image fuelText;
	public Image altText;
	public Image shackImage;
	public Image bomberImage;
	public Image levelText;
	public Image pilotImage;
	public Image arrowLeftImage;
	public Image arrowRightImage;
	public Image selPlaneImage;
	public Image bonusImage;
	public Image ammoImage;
	public Image objImage1;
	public Image objImage2;
	/**
	 * Scroll multiplier, from 1 to 3, and the number in the level image names, such as /b2.png.
	 */
	public int speed = 1;
	public int level = 1;
	/**
	 * In the menu it picks plane 0 to 2; when a game ends it becomes an index for the ending text,
	 * 3 to 11 on a loss and 12 to 14 on a win.
	 */
	public int planeIndex = 0;
	/**
	 * Bit 2 moves left and bit 4 right; a press assigns the value, so the latest direction wins.
	 */
	public int moveFlags = 0;
	/**
	 * Which third of the three-frame planeImage strip is drawn: 0 level, 1 left, 2 right.
	 */
	public int frameIndex = 0;
	public int playerX;
	public int playerY;
	public int pilotFrame = 0;
	/**
	 * Pixels moved per tick while a direction is held.
	 */
	public int moveStep = 5;
	public int menuIndex = 0;
	/**
	 * Chooses the list the player's shots go into and the hazards that can hit the plane.
	 */
	public int lane = 0; //0,1,2
	/**
	 * Scratch reference reused by every loop over balloons, drops and explosions; it holds the
	 * last element touched.
	 */
	public int entry[];
	/**
	 * Scratch reference for the bullet currently handled in updateBullets.
	 */
	public Bullet bullet;
	public boolean enemyFired = false;
	public boolean blink = false;
	/**
	 * Vertical positions of the two objImage overlays drawn over the background.
	 */
	public int cloudY = -100;
	public int cloud2Y = -500;
	/**
	 * Raised once per movePlayer; a volley needs it above 10, so at most one volley every 11
	 * ticks.
	 */
	public int fireCooldown = 0;
	/**
	 * drawExplosions advances every explosion one frame when this passes 3, which after the first
	 * pass happens every fourth call.
	 */
	public int explosionTick = 0;
	public int enemyX = 50;
	public int enemyY = -100;
	public int bomberX = 5;
	public int bomberY = -9000;
	/**
	 * 0 level countdown, 1 normal play, 2 bomber phase; updateBomber forces 2 once the bomber
	 * comes into view.
	 */
	public int state = 0;
	public int shackX = 75;
	public int shackY = -500;
	/**
	 * Characters of the pilot text shown so far; it grows by one per paint.
	 */
	public int textLength = 1;
	/**
	 * Vertical offset of the pilot text, moved one font line per UP or DOWN press.
	 */
	public int textY = 5;
	/**
	 * Limits the shack to one bomb in flight; cleared when the bomb hits the player or the shack
	 * is shot.
	 */
	public boolean shackBombDropped = false;
	public int bridgeY = -100;
	/**
	 * 0 moves the bomber right, 1 left; it flips at 5-pixel margins.
	 */
	public int bomberDir = 0;
	// bullets per lane
	public Vector bullets[];
	// drops per lane, each {x, y, lane, kind (0 fuel, else ammo), age, opened}
	public Vector drops[];
	// each explosion {x, y, frame}
	public Vector explosions;
	// each balloon {x, y, direction, unused}
	public Vector balloons;
	/**
	 * Counts paints between bomber volleys: it fires when the counter was 26, so once every 27
	 * paints.
	 */
	public int bomberTimer = 0;
	/**
	 * Volley counter: post-increment checks of 0 and 1 give paired shots, 2 gives one centre shot
	 * and resets, so every third volley is single.
	 */
	public int bomberShots = 0;
	/**
	 * When bomberY passes this, the level rises and the mark moves down 3000; from -9000 and
	 * -6000, at one step per paint, that happens after 3000 and 6000 paints, after which the mark
	 * is 0, which bomberY never passes.
	 */
	public int nextBomberY = -6000;
	public int fontHeight;
	/**
	 * Tells the pilot screen whether FIRE returns to state 1 (game ended) or starts play in state
	 * 2.
	 */
	public boolean gameOver = false;
	
	public GameScreen(Midlet midlet, int type)
	{
		super(midlet, type);
		
		explosions = new Vector();
		balloons = new Vector();
		bullets = (new Vector[] {
			new Vector(), new Vector(), new Vector()
		});
		drops = (new Vector[] {
			new Vector(), new Vector(), new Vector()
		});
		// Class.forName throws when the messaging API is absent, leaving 4; when it exists the
		// level becomes 5.
		super.featureLevel = 4;
		try
		{
			Class.forName("javax.wireless.messaging.MessageConnection");
			super.featureLevel++;
		}
		catch(Exception exception) { }
		super.slotCount = 5;
		// Offset into strings.table: drawMenu reads textBase + 2 and the pilot screen reads
		// textBase + 3 + planeIndex.
		super.textBase = 18;
		fontHeight = super.gfx.getFont().getHeight();
		super.bgColor = 0x19222d;
		super.highlightColor = 0xe7b53f;
		super.textColor = 0xb48923;
	}

	public final void buildSplash()
	{
		// Composes the splash once into super.buffer; drawing it is left to code outside this
		// class.
		super.buffer = Image.createImage(getWidth(), getHeight());
		Graphics g1 = super.buffer.getGraphics();
		g1.setColor(0x222d3a);
		g1.fillRect(0, 0, getWidth(), getHeight());
		Image tile = loadImage("/spl_bg_col.png");
		Image upperHalf = Image.createImage(getWidth(), getHeight() / 2);
		upperHalf.getGraphics().setColor(0x222d3a);
		upperHalf.getGraphics().fillRect(0, 0, getWidth(), getHeight());
		// Tiles the pattern in a grid from 0,0 stepped by its own size; tiles past the image edge
		// are cut off.
		for(int y = 0; y < getHeight(); y += tile.getHeight())
		{
			for(int x = 0; x < getWidth(); x += tile.getWidth())
				upperHalf.getGraphics().drawImage(tile, x, y, 0);

		}

		Image picture = loadImage("/spl_bg.png");
		upperHalf.getGraphics().drawImage(picture, getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);
		copyRegion(picture, getWidth() / 2, getHeight() / 2 - picture.getHeight(), picture.getWidth(), picture.getHeight(), 0, 0, upperHalf.getGraphics());
		g1.drawImage(upperHalf, 0, 0, 0);
		copyRegionPart(upperHalf, 0, getHeight() / 2, upperHalf.getWidth(), upperHalf.getHeight(), 0, 0, g1);
		g1.setClip(0, 0, getWidth(), getHeight());
		g1.drawImage(loadImage("/spl_cloud.png"), 0, 0, 0);
		g1.drawImage(loadImage("/spl_cloud2.png"), getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		Image shot = loadImage("/spl_shot.png");
		g1.drawImage(shot, getWidth() / 4, (getHeight() / 4) * 2, 0);
		g1.drawImage(shot, (getWidth() / 4) * 2, getHeight() / 4, 0);
		g1.drawImage(loadImage("/spl_bullet.png"), 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g1.drawImage(loadImage("/spl_pl.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		g1.drawImage(loadImage("/spl_lg.png"), getWidth() / 2, getHeight() / 4, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Needs planeIndex and speed set first, because the plane and level images are chosen by them.
	 */
	public final void initGame()
	{
		state = 0;
		loadPlaneImage();
		loadLevelImages();
		gameOver = false;
		bridgeImage = loadImage("/bridge.png");
		explosionImage = loadImage("/explosion.png");
		enemyPlaneImage = loadImage("/eplane.png");
		balloonImage = loadImage("/balloon.png");
		digitsImage = loadImage("/gold_num.png");
		scoreText = loadImage("/txt_score.png");
		hiText = loadImage("/txt_hi.png");
		ammoText = loadImage("/txt_ammo.png");
		fuelText = loadImage("/txt_fuel.png");
		altText = loadImage("/txt_alt.png");
		shackImage = loadImage("/shack.png");
		bomberImage = loadImage("/bomber1.png");
		levelText = loadImage("/txt_level.png");
		bonusImage = loadImage("/bonus.png");
		ammoImage = loadImage("/ammo.png");
		// The plane image holds three frames side by side, so one frame is a third of its width; a
		// 90-pixel strip on a 176-pixel screen gives playerX = 88 - 15 = 73.
		playerX = getWidth() / 2 - planeImage.getWidth() / 3 / 2;
		playerY = getHeight() - planeImage.getHeight() - 5;
		// Must follow the balloonImage load above, since the spawn may read its size.
		spawnBalloons();
		// New lists drop bullets and drops left from an earlier game.
		bullets = (new Vector[] {
			new Vector(), new Vector(), new Vector()
		});
		drops = (new Vector[] {
			new Vector(), new Vector(), new Vector()
		});
	}

	/**
	 * Runs outside painting; fuel only burns in state 1, but balloons can spawn in any state.
	 */
	public final void updateGame()
	{
		burnFuel();
		spawnBalloons();
		movePlayer();
	}

	public final void handleGameKey(int keyCode)
	{
		// UP and DOWN change lane rather than moving the plane vertically.
		if((keyCode == KEY_NUM2 || keyName(keyCode).equals("UP")) && lane < 2)
		{
			lane++;
			// Each lane has its own sprite, /plane{planeIndex}_{lane}.png, so it is reloaded on
			// every lane change.
			playerX += 5;
			loadPlaneImage();
		}
		if((keyCode == KEY_NUM8 || keyName(keyCode).equals("DOWN")) && lane > 0)
		{
			lane--;
			playerX -= 5;
			loadPlaneImage();
		}
		if(keyCode == KEY_NUM4 || keyName(keyCode).equals("LEFT"))
		{
			// Plane 1 cycles its own frames in movePlayer, so a press leaves its frame alone.
			if(planeIndex != 1)
				frameIndex = 1;
			moveFlags = 2;
		}
		if(keyCode == KEY_NUM6 || keyName(keyCode).equals("RIGHT"))
		{
			if(planeIndex != 1)
				frameIndex = 2;
			moveFlags = 4;
		}
		if(keyCode == KEY_NUM5 || keyName(keyCode).equals("FIRE"))
		{
			if(ammo <= 0)
			{
				endReason = 2;
				onPlayerHit();
				return;
			}
			if(fireCooldown > 10 && ammo > 0)
			{
				switch(weapon)
				{
				case 1:
					bullets[lane].addElement(new Bullet(this, playerX + 5, playerY, 0, -7, 0, 1));
					bullets[lane].addElement(new Bullet(this, (playerX + planeImage.getWidth() / 3) - 10, playerY, 0, -7, 0, 1));
					ammo--;
					break;

				// Same guns with dx of -2 and +2 so the shots spread; costs 2.
				case 2:
					bullets[lane].addElement(new Bullet(this, playerX + 5, playerY, -2, -7, 2, 1));
					bullets[lane].addElement(new Bullet(this, (playerX + planeImage.getWidth() / 3) - 10, playerY, 2, -7, 2, 1));
					ammo--;
					break;

				// Three shots, left, centre and right, costing 3 in total.
				case 3:
					bullets[lane].addElement(new Bullet(this, playerX + 5, playerY, -2, -7, 3, 1));
					bullets[lane].addElement(new Bullet(this, playerX + planeImage.getWidth() / 3 / 2, playerY, 0, -7, 3, 1));
					bullets[lane].addElement(new Bullet(this, (playerX + planeImage.getWidth() / 3) - 10, playerY, 2, -7, 3, 1));
					ammo--;
					ammo--;
					break;

				// One centre shot costing only the shared decrement below.
				case 0:
					bullets[lane].addElement(new Bullet(this, playerX + planeImage.getWidth() / 3 / 2, playerY, 0, -7, 0, 1));
					break;
				}
				ammo--;
				fireCooldown = 0;
			}
		}
	}

	/**
	 * Only screens 8 (plane select) and 9 (pilot text) have their own handling; this method and
	 * the three dispatchers after it ignore other ids.
	 */
	public final void loadStateAssets(int stateId)
	{
		switch(stateId)
		{
		case 8:
			loadMenuAssets();
			return;

		case 9:
			loadPilotAssets();
			return;

		default:
			return;
		}
	}

	public final void paintState(int stateId)
	{
		switch(stateId)
		{
		case 8:
			drawMenu();
			return;

		case 9:
			drawPilotScreen();
			return;

		default:
			return;
		}
	}

	public final void unloadState(int stateId)
	{
		switch(stateId)
		{
		case 8:
			unloadMenuAssets();
			return;

		case 9:
			unloadPilotAssets();
			return;

		default:
			return;
		}
	}

	public final void handleStateKey(int stateId, int keyCode)
	{
		switch(stateId)
		{
		case 8:
			handleMenuKey(keyCode);
			return;

		case 9:
			handlePilotKey(keyCode);
			return;

		default:
			return;
		}
	}

	/**
	 * Releasing either direction clears both flags, so releasing left while right is still held
	 * stops the plane.
	 */
	public final void keyReleased(int keyCode)
	{
		if(keyCode == KEY_NUM4 || keyName(keyCode).equals("LEFT"))
		{
			frameIndex = 0;
			moveFlags = 0;
		}
		if(keyCode == KEY_NUM6 || keyName(keyCode).equals("RIGHT"))
		{
			frameIndex = 0;
			moveFlags = 0;
		}
	}

	/**
	 * With 25 ticks per unit, the opening 50 fuel lasts 1250 ticks of play.
	 */
	private void burnFuel()
	{
		if(state != 1)
			return;
		tick++;
		if(tick >= 25)
		{
			fuel--;
			tick = 0;
			if(fuel <= 0)
			{
				endReason = 0;
				onPlayerHit();
			}
		}
	}

	private void handleMenuKey(int keyCode)
	{
		if(keyCode == KEY_NUM2 || keyName(keyCode).equals("UP"))
		{
			// UP and LEFT step back with a wrap from 0 to 2; DOWN and RIGHT step forward with a
			// wrap from 2 to 0.
			planeIndex = planeIndex <= 0 ? 2 : planeIndex - 1;
			loadSelectPlane(planeIndex);
		}
		if(keyCode == KEY_NUM8 || keyName(keyCode).equals("DOWN"))
		{
			planeIndex = planeIndex >= 2 ? 0 : planeIndex + 1;
			loadSelectPlane(planeIndex);
		}
		if(keyCode == KEY_NUM4 || keyName(keyCode).equals("LEFT"))
		{
			planeIndex = planeIndex <= 0 ? 2 : planeIndex - 1;
			loadSelectPlane(planeIndex);
		}
		if(keyCode == KEY_NUM6 || keyName(keyCode).equals("RIGHT"))
		{
			planeIndex = planeIndex >= 2 ? 0 : planeIndex + 1;
			loadSelectPlane(planeIndex);
		}
		if(keyCode == KEY_NUM5 || keyName(keyCode).equals("FIRE"))
			setState((byte)9);
		// Redraws after every key, since the preview image may have changed.
		drawMenu();
	}

	/**
	 * Does nothing unless the base gameState is 2, so hits outside play are ignored.
	 */
	private void onPlayerHit()
	{
		if(super.gameState == 2)
			if(--lives < 0)
			{
				loseGame();
				setState((byte)9);
				gameOver = true;
			} else
			{
				resetLevel();
				setState((byte)2);
			}
	}

	/**
	 * DOWN lowers textY so the text scrolls up, and UP does the reverse.
	 */
	private void handlePilotKey(int keyCode)
	{
		if(keyCode == KEY_NUM8 || keyName(keyCode).equals("DOWN"))
			textY -= fontHeight;
		if(keyCode == KEY_NUM2 || keyName(keyCode).equals("UP"))
			textY += fontHeight;
		if(keyCode == KEY_NUM5 || keyName(keyCode).equals("FIRE"))
			if(gameOver)
			{
				gameOver = false;
				setState((byte)1);
			} else
			{
				// A new game starts with 3 lives; speed and level were reset by loseGame or
				// openMenu.
				lives = 3;
				setState((byte)2);
			}
	}

	private void movePlayer()
	{
		// Plane 1 animates itself by stepping 0, 1, 2, 0 every tick.
		if(planeIndex == 1)
			frameIndex = frameIndex >= 2 ? 0 : frameIndex + 1;
		fireCooldown++;
		// A step that would cross the 5-pixel margin is refused, so the plane can stop up to
		// moveStep - 1 pixels short of it.
		if((moveFlags & 2) == 2 && playerX - moveStep > 5)
			playerX -= moveStep;
		if((moveFlags & 4) == 4 && playerX + moveStep + planeImage.getWidth() / 3 < getWidth() - 5)
			playerX += moveStep;
	}

	private void spawnBalloons()
	{
		// Spawns only when the previous wave is gone.
		if(balloons.isEmpty() && randomInt(0, 50) == 10)
		{
			// Ten balloons 25 pixels apart, each one image height higher than the last, so they
			// enter one after another; where x would pass the right margin it is counted back from
			// the right edge.
			for(int i = 0; i < 10; i++)
				if(i * 25 < getWidth() - balloonImage.getWidth() - 5)
					balloons.addElement(new int[] {
						i * 25, -300 - i * balloonImage.getHeight(), 0, 0
					});
				else
					balloons.addElement(new int[] {
						(getWidth() - i * 25) - balloonImage.getWidth() - 5, -300 - i * balloonImage.getHeight(), 0, 0
					});

		}
	}

	private void loadMenuAssets()
	{
		super.bgImageFile = "/bg.png";
		// Sets the background file before the reload so the menu uses /bg.png.
		reloadBackground();
		// Menu selection always starts at plane 0, matching /selplane0.png below.
		planeIndex = 0;
		selPlaneImage = loadImage("/selplane0.png");
		arrowLeftImage = loadImage("/arrow_left.png");
		arrowRightImage = loadImage("/arrow_right.png");
	}

	private void unloadMenuAssets()
	{
		// Dropping the references before System.gc lets the menu images be collected.
		selPlaneImage = null;
		arrowLeftImage = null;
		arrowRightImage = null;
		System.gc();
	}

	private void loadPilotAssets()
	{
		speed = 1;
		textLength = 1;
		textY = 5;
		pilotImage = loadImage("/pilot.png");
	}

	private void unloadPilotAssets()
	{
		pilotImage = null;
		System.gc();
	}

	private void drawTopHud()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(scoreText, 2, 2, 0);
		// A second score label is drawn right-aligned, with the hi label 46 pixels to its left.
		gfx.drawImage(scoreText, getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
		gfx.drawImage(hiText, (getWidth() - 2) - 46, 2, Graphics.TOP | Graphics.RIGHT);
		drawNumber(score, 2, 13, 10000, digitsImage);
		drawNumber(hiScore, (getWidth() - 2) - 50, 13, 10000, digitsImage);
	}

	private void drawBottomHud()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.setColor(0);
		// Black panel behind the three bottom readouts: ammo, fuel and the current lane.
		gfx.fillRect(0, getHeight() - 70, 28, 56);
		gfx.drawImage(ammoText, 0, getHeight() - 69, 0);
		drawNumber(ammo, 8, getHeight() - 63, 10, digitsImage);
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(fuelText, 5, getHeight() - 51, 0);
		drawNumber(fuel, 8, getHeight() - 45, 10, digitsImage);
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(altText, 11, getHeight() - 33, 0);
		drawNumber(lane, 8, getHeight() - 27, 10, digitsImage);
	}

	private void loadPlaneImage()
	{
		// Releases the old sprite before loading so both are not held at once.
		planeImage = null;
		System.gc();
		planeImage = loadImage("/plane" + planeIndex + "_" + lane + ".png");
	}

	/**
	 * The shack falls 3 pixels per paint whatever the speed and comes back 100 to 200 pixels above
	 * the top.
	 */
	private void updateShack()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(shackImage, shackX, shackY, 0);
		shackY += 3;
		if(shackY > getHeight())
			shackY = -randomInt(100, 200);
		// Drops a bomb when the plane, in lane 2, lies entirely within the shack's width.
		if(lane == 2 && shackY > 0 && shackX < playerX && shackX + shackImage.getWidth() > playerX + planeImage.getWidth() / 3 && !shackBombDropped)
		{
			bullets[2].addElement(new Bullet(this, shackX + shackImage.getWidth() / 2, shackY + shackImage.getHeight(), 0, 7, 1, 0));
			shackBombDropped = true;
		}
		// The plane touches the shack only if its whole box lies inside the shack's box.
		if(lane == 2 && shackY < playerY && shackY + shackImage.getHeight() > playerY + planeImage.getHeight() && shackX < playerX && shackX + shackImage.getWidth() > playerX + planeImage.getWidth() / 3)
		{
			explosions.addElement(new int[] {
				playerX, playerY, 0
			});
			setState((byte)2);
		}
	}

	public final void releaseGameAssets()
	{
		planeImage = null;
		super.buffer = null;
		bridgeImage = null;
		explosionImage = null;
		enemyPlaneImage = null;
		balloonImage = null;
		System.gc();
	}

	/**
	 * Puts each hazard back above the screen at a random height, refills ammo and fuel to 99,
	 * returns to lane 0 and restarts the countdown.
	 */
	private void resetLevel()
	{
		balloons.removeAllElements();
		explosions.removeAllElements();
		bullets[0].removeAllElements();
		bullets[1].removeAllElements();
		bullets[2].removeAllElements();
		drops[0].removeAllElements();
		drops[1].removeAllElements();
		drops[2].removeAllElements();
		bridgeY = -randomInt(200, 300);
		enemyY = -randomInt(1000, 2000);
		shackY = -randomInt(400, 500);
		tick = 0;
		ammo = 99;
		fuel = 99;
		lane = 0;
		shackBombDropped = false;
		enemyFired = false;
		// Reloaded before the player position is computed because lane changed to 0.
		loadPlaneImage();
		playerX = getWidth() / 2 - planeImage.getWidth() / 3 / 2;
		playerY = getHeight() - planeImage.getHeight() - 5;
		state = 0;
	}

	private void updateBomber()
	{
		// While far above the screen the bomber only counts up, one pixel per paint, as a timer;
		// from -9000 that takes about 9000 paints.
		if(bomberY < -bomberImage.getHeight())
		{
			bomberY++;
			return;
		}
		if(bomberY < 0)
			bomberY++;
		// Forcing state 2 every paint stops the three lanes updating while the bomber is on
		// screen.
		state = 2;
		if(bomberDir == 0)
		{
			bomberX++;
			if(bomberX > getWidth() - 5 - bomberImage.getWidth())
				bomberDir = 1;
		} else
		{
			bomberX--;
			if(bomberX < 5)
				bomberDir = 0;
		}
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(bomberImage, bomberX, bomberY, 0);
		// Bomber bullets go into lane 0; types 1 and 2 choose their sprites.
		if(bomberTimer++ > 25)
		{
			if(bomberShots++ > 1)
			{
				bomberShots = 0;
				bullets[0].addElement(new Bullet(this, bomberX + bomberImage.getWidth() / 2, bomberY + 40, 0, 7, 1, 0));
			} else
			{
				bullets[0].addElement(new Bullet(this, bomberX + 20, bomberY + 40, 0, 7, 2, 0));
				bullets[0].addElement(new Bullet(this, (bomberX + bomberImage.getWidth()) - 20, bomberY + 40, 0, 7, 2, 0));
			}
			bomberTimer = 0;
		}
	}

	private void updateEnemyPlane()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(enemyPlaneImage, enemyX, enemyY, 0);
		// Falls 3, 6 or 9 pixels per paint by speed.
		enemyY += 3 * speed;
		if(enemyY > getHeight())
			enemyY = -randomInt(200, 500);
		// enemyFired allows only one enemy shot in flight. It is cleared when that shot leaves the
		// screen or hits the player, or when the enemy is shot.
		if(enemyY > 0 && enemyX > playerX && enemyX < playerX + planeImage.getWidth() / 3 && !enemyFired)
		{
			bullets[0].addElement(new Bullet(this, enemyX + enemyPlaneImage.getWidth() / 2, enemyY + enemyPlaneImage.getHeight(), 0, 7, 1, 0));
			enemyFired = true;
		}
		// Collision tests only the enemy's top-left point against the plane's one-frame box, and
		// only in lane 0.
		if(lane == 0 && enemyY > playerY && enemyY < playerY + planeImage.getHeight() && enemyX > playerX && enemyX < playerX + planeImage.getWidth() / 3)
		{
			explosions.addElement(new int[] {
				playerX, playerY, 0
			});
			onPlayerHit();
		}
	}

	/**
	 * Balloons fall at speed pixels per paint and zigzag 2 pixels sideways, turning at 5-pixel
	 * margins by the direction in entry[2].
	 */
	private void updateBalloons()
	{
		for(int i = 0; i < balloons.size(); i++)
		{
			entry = (int[])balloons.elementAt(i);
			gfx.setClip(0, 0, getWidth(), getHeight());
			gfx.drawImage(balloonImage, entry[0], entry[1], 0);
			entry[1] += 1 * speed;
			if(entry[1] > getHeight())
			{
				// The i-- keeps the loop on the element that moved into slot i.
				balloons.removeElementAt(i--);
			} else
			{
				if(entry[2] == 0)
				{
					entry[0] += 2;
					if(entry[0] >= (getWidth() - balloonImage.getWidth()) - 5)
						entry[2] = 1;
				} else
				if(entry[2] == 1)
				{
					entry[0] -= 2;
					if(entry[0] <= 5)
						entry[2] = 0;
				}
			}
			if(lane == 0 && entry[1] > playerY && entry[1] < playerY + planeImage.getHeight() && entry[0] > playerX && entry[0] < playerX + planeImage.getWidth() / 3)
			{
				explosions.addElement(new int[] {
					playerX, playerY, 0
				});
				balloons.removeElementAt(i--);
				onPlayerHit();
			}
		}

	}

	/**
	 * Ends a game: full reset, speed and level back to 1, and the bomber timers restarted.
	 */
	private void loseGame()
	{
		resetLevel();
		level = speed = 1;
		state = 0;
		bomberY = -9000;
		nextBomberY = -6000;
		// Folds endReason into the ending index: plane 0 out of fuel gives 1 * 1 + 2 = 3, plane 2
		// with no ammo gives 3 * 3 + 2 = 11; several pairs share a value.
		planeIndex = planeIndex < 3 ? (endReason + 1) * (planeIndex + 1) + 2 : planeIndex;
	}

	/**
	 * Moves and draws each bullet, then tests on-screen ones against a fixed chain of hit tests
	 * where only the first match applies; listLane decides which tests are possible.
	 */
	private void updateBullets(Vector vector, int listLane)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			bullet = (Bullet)vector.elementAt(i);
			bullet.y += bullet.dy;
			bullet.x += bullet.dx;
			switch(bullet.type)
			{
			case 0:
				bulletImage = loadImage("/bullet.png");
				break;

			case 1:
				bulletImage = loadImage("/ebullet.png");
				break;

			case 2:
				bulletImage = loadImage("/bbullet1.png");
				break;

			case 3:
				bulletImage = loadImage("/bbullet2.png");
				break;
			}
			gfx.setClip(0, 0, getWidth(), getHeight());
			gfx.drawImage(bulletImage, bullet.x, bullet.y, 0);
			// Bullets off any edge are removed in the else branch; an enemy bullet leaving also
			// clears enemyFired.
			if(bullet.x >= 0 && bullet.x <= getWidth() && bullet.y >= 0 && bullet.y <= getHeight())
			{
				// A middle-lane player shot landing in the 34-pixel band below bridgeY destroys
				// the bridge: three explosions across the width, 50 points and a new bridge above.
				if(listLane == 1 && bullet.y > bridgeY && bullet.y < bridgeY + 34 && bullet.playerOwned == 1)
				{
					explosions.addElement(new int[] {
						getWidth() / 4, bullet.y - 25, 0
					});
					explosions.addElement(new int[] {
						getWidth() / 2, bullet.y, 0
					});
					explosions.addElement(new int[] {
						(getWidth() / 4) * 3, bullet.y - 10, 0
					});
					bridgeY = -randomInt(200, 500);
					score += 50;
					vector.removeElementAt(i--);
					// A bonus may drop at the hit point; randomInt(0, 1) picks the kind.
					if(randomInt(0, 5) == 4)
						drops[1].addElement(new int[] {
							bullet.x, bullet.y, 0, randomInt(0, 1), 0, 0
						});
				} else
				if(listLane == 0 && bullet.playerOwned == 1 && hitBalloon(bullet.x, bullet.y))
				{
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					vector.removeElementAt(i--);
					score += 10;
					if(randomInt(0, 5) == 4)
						drops[0].addElement(new int[] {
							bullet.x, bullet.y, 0, randomInt(0, 1), 0, 0
						});
				} else
				if(listLane == 0 && lane == 0 && bullet.playerOwned == 0 && bullet.y > playerY && bullet.y < playerY + planeImage.getHeight() && bullet.x + 5 > playerX && bullet.x < playerX + planeImage.getWidth() / 3)
				{
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					vector.removeElementAt(i--);
					enemyFired = false;
					endReason = 1;
					onPlayerHit();
				} else
				if(listLane == 0 && bullet.playerOwned == 1 && bullet.y > enemyY && bullet.y < enemyY + enemyPlaneImage.getHeight() && bullet.x > enemyX && bullet.x < enemyX + enemyPlaneImage.getWidth())
				{
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					vector.removeElementAt(i--);
					// A shot enemy gives no points; it returns 2000 to 3000 pixels above the
					// screen at a new x inside the margins.
					enemyY = -randomInt(2000, 3000);
					enemyX = randomInt(5, (getWidth() - 5) - enemyPlaneImage.getWidth());
					enemyFired = false;
					if(randomInt(0, 5) == 4)
						drops[0].addElement(new int[] {
							bullet.x, bullet.y, 0, randomInt(0, 1), 0, 0
						});
				} else
				if(listLane == 2 && lane == 2 && bullet.playerOwned == 0 && bullet.y > playerY && bullet.y < playerY + planeImage.getHeight() && bullet.x + 5 > playerX && bullet.x < playerX + planeImage.getWidth() / 3)
				{
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					vector.removeElementAt(i--);
					shackBombDropped = false;
					endReason = 1;
					onPlayerHit();
				} else
				if(listLane == 2 && bullet.playerOwned == 1 && bullet.y > shackY && bullet.y < shackY + shackImage.getHeight() && bullet.x > shackX && bullet.x < shackX + shackImage.getWidth())
				{
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					vector.removeElementAt(i--);
					shackY = -randomInt(200, 300);
					shackX = randomInt(5, (getWidth() - 5) - shackImage.getWidth());
					shackBombDropped = false;
					if(randomInt(0, 5) == 4)
						drops[2].addElement(new int[] {
							bullet.x, bullet.y, 0, randomInt(0, 1), 0, 0
						});
				} else
				if(bullet.playerOwned == 1 && checkDropHit(bullet.x, bullet.y, listLane))
				{
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					vector.removeElementAt(i--);
				} else
				if(state == 2 && bullet.playerOwned == 1 && bullet.x > bomberX && bullet.x < bomberX + bomberImage.getWidth() && bullet.y > bomberY && bullet.y < bomberY + bomberImage.getHeight())
				{
					kills++;
					explosions.addElement(new int[] {
						bullet.x, bullet.y, 0
					});
					flash = true;
					vector.removeElementAt(i--);
					// The 11th hit raises speed and level up to speed 3; at speed 3 it wins
					// instead.
					if(kills > 10)
						if(speed < 3)
						{
							level++;
							speed++;
							bomberY = -9000;
							nextBomberY = -6000;
							kills = 0;
							setState((byte)2);
						} else
						{
							gameOver = true;
							// Winning adds 12, giving indexes 12 to 14 for planes 0 to 2, past the
							// 3 to 11 that loseGame produces.
							planeIndex = planeIndex < 3 ? planeIndex + 12 : planeIndex;
							setState((byte)9);
						}
				}
			} else
			{
				if(bullet.playerOwned == 0)
					enemyFired = false;
				vector.removeElementAt(i--);
			}
		}

		// Checked after every call, so the level can also rise from the bomber's approach alone.
		if(bomberY > nextBomberY)
		{
			level++;
			setState((byte)2);
			kills = 0;
			nextBomberY += 3000;
		}
	}

	/**
	 * Bonus frames are a grid of 2 columns by 3 rows, so a drop's box is a half width by a third
	 * height, with strict bounds.
	 */
	private boolean checkDropHit(int x, int y, int lane)
	{
		for(int i = 0; i < drops[lane].size(); i++)
		{
			entry = (int[])drops[lane].elementAt(i);
			if(entry[1] < y && entry[1] + bonusImage.getHeight() / 3 > y && entry[0] + bonusImage.getWidth() / 2 > x && entry[0] < x)
			{
				// The first hit opens the drop (entry[5] = 1) and the second removes it; only the
				// first matching drop counts.
				if(entry[5] == 1)
					drops[lane].removeElementAt(i);
				else
					entry[5] = 1;
				return true;
			}
		}

		return false;
	}

	private void updateDrops(Vector vector)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			entry = (int[])vector.elementAt(i);
			// Drops fall 3 - lane pixels per paint: 3 in lane 0, 2 in lane 1, 1 in lane 2.
			entry[1] += 3 - entry[2];
			entry[4]++;
			// After 36 paints a drop rises one lane, up to lane 2, and moves into that lane's list
			// with its age reset.
			if(entry[4] > 35)
			{
				entry[4] = 0;
				entry[2] = entry[2] < 2 ? entry[2] + 1 : 2;
				vector.removeElementAt(i--);
				drops[entry[2]].addElement(entry);
				continue;
			}
			if(entry[0] < 0 || entry[0] > getWidth() || entry[1] < 0 || entry[1] > getHeight())
				vector.removeElementAt(i--);
			// Touching a drop uses a 20-pixel box in the player's current lane.
			if(lane == entry[2] && entry[1] + 20 > playerY && entry[1] < playerY + planeImage.getHeight() && entry[0] + 20 > playerX && entry[0] < playerX + planeImage.getWidth() / 3)
				if(entry[5] == 1)
				{
					// An opened drop is collected: fuel 78 becomes 98 and anything from 79 becomes
					// 99; an ammo drop also steps the weapon.
					if(entry[3] == 0)
					{
						if(fuel < 79)
							fuel += 20;
						else
							fuel = 99;
					} else
					{
						ammo = ammo >= 79 ? 99 : ammo + 20;
						weapon = weapon >= 3 ? 0 : weapon + 1;
					}
					vector.removeElementAt(i--);
				} else
				{
					// An unopened drop touching the plane counts as a hit.
					onPlayerHit();
				}
			if(entry[3] != 0 && entry[5] != 0)
			{
				// An opened ammo drop uses a three-column ammo strip chosen by lane; otherwise
				// bonusImage gives the column by opened state and the row by lane.
				gfx.setClip(entry[0], entry[1], ammoImage.getWidth() / 3, ammoImage.getHeight());
				gfx.drawImage(ammoImage, entry[0] - entry[2] * (ammoImage.getWidth() / 3), entry[1], 0);
			} else
			{
				gfx.setClip(entry[0], entry[1], bonusImage.getWidth() / 2, bonusImage.getHeight() / 3);
				gfx.drawImage(bonusImage, entry[0] - entry[5] * (bonusImage.getWidth() / 2), entry[1] - entry[2] * (bonusImage.getHeight() / 3), 0);
			}
		}

	}

	/**
	 * explosionImage is a two-column grid of 39 by 41 frames: frame 5 is column 1, row 2, drawn
	 * shifted by -39 and -82; after frame 6 the entry is removed.
	 */
	private void drawExplosions()
	{
		for(int i = 0; i < explosions.size(); i++)
		{
			entry = (int[])explosions.elementAt(i);
			gfx.setClip(entry[0], entry[1], 39, 41);
			gfx.drawImage(explosionImage, entry[0] - (entry[2] % 2) * 39, entry[1] - (entry[2] / 2) * 41, 0);
			if(explosionTick > 3)
			{
				entry[2]++;
				if(entry[2] > 6)
					explosions.removeElementAt(i--);
			}
		}

		if(explosionTick > 3)
			explosionTick = 0;
		explosionTick++;
	}

	private void drawBackground()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		// The buffer strip is tiled downward from scroll; scroll grows by speed and wraps to minus
		// the strip height once it reaches -1 or more, so the seam never shows.
		scroll = scroll >= -1 ? -super.buffer.getHeight() : scroll + 1 * speed;
		for(int i = scroll; i <= getHeight(); i += super.buffer.getHeight())
			gfx.drawImage(super.buffer, 0, i, 0);

		// objImage1 is pinned to the right edge.
		gfx.drawImage(objImage1, getWidth() - objImage1.getWidth(), cloudY, 0);
		// The overlays wrap from 350 back to -300 and from 500 back to -700.
		cloudY = cloudY < 350 ? cloudY + 1 * speed : -300;
		gfx.drawImage(objImage2, 0, cloud2Y, 0);
		cloud2Y = cloud2Y < 500 ? cloud2Y + 1 * speed : -700;
	}

	private void drawPlayer()
	{
		// Clipping to one frame and shifting the strip left by frameIndex frames shows only the
		// chosen pose.
		gfx.setClip(playerX, playerY, planeImage.getWidth() / 3, planeImage.getHeight());
		gfx.drawImage(planeImage, playerX - (planeImage.getWidth() / 3) * frameIndex, playerY, 0);
	}

	private void updateBridge()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(bridgeImage, 0, bridgeY, 0);
		// A second copy of the bridge covers screens wider than 200 pixels.
		if(getWidth() > 200)
			gfx.drawImage(bridgeImage, bridgeImage.getWidth(), bridgeY, 0);
		bridgeY += 2 * speed;
		// In lane 1 the plane is hit once the bridge's top is above playerY and its bottom reaches
		// it; this is checked before the wrap below.
		if(lane == 1 && bridgeY < playerY && bridgeY + bridgeImage.getHeight() >= playerY)
		{
			explosions.addElement(new int[] {
				playerX, playerY, 0
			});
			onPlayerHit();
		} else
		if(bridgeY > getHeight())
			bridgeY = -randomInt(200, 500);
	}

	private void drawReady()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.drawImage(levelText, getWidth() / 2 - 34, getHeight() / 2 - 10, 0);
		drawNumber(level, getWidth() / 2 + 14, getHeight() / 2 - 10, 10, digitsImage);
	}

	private void drawMenu()
	{
		clearBuffer();
		gfx.drawImage(selPlaneImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		gfx.drawImage(arrowLeftImage, 5, getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		gfx.drawImage(arrowRightImage, getWidth() - 5, getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
		gfx.setColor(0xffffff);
		gfx.drawString(strings.table[textBase + 2], getWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawPilotScreen()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		gfx.setColor(0);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		gfx.setClip(getWidth() - pilotImage.getWidth() / 2, getHeight() - pilotImage.getHeight() / 2, pilotImage.getWidth() / 2, pilotImage.getHeight() / 2);
		// The pilot image is a 2 by 2 grid; a random frame is picked every fifth paint, when the
		// post-incremented tick was above 3.
		if(tick++ > 3)
		{
			pilotFrame = randomInt(0, 3);
			tick = 0;
		}
		gfx.drawImage(pilotImage, (getWidth() - pilotImage.getWidth() / 2) - (pilotFrame % 2) * (pilotImage.getWidth() / 2), (getHeight() - pilotImage.getHeight() / 2) - (pilotFrame / 2) * (pilotImage.getHeight() / 2), 0);
		gfx.setClip(5, 5, getWidth() - 10, getHeight() - 10);
		// Text appears one character per paint until it is complete.
		textLength = textLength >= strings.table[textBase + 3 + planeIndex].length() ? textLength : textLength + 1;
		drawText(strings.table[textBase + 3 + planeIndex].substring(0, textLength), 0xffffff, 5, textY, font);
	}

	private void loadLevelImages()
	{
		// Tiles the level strip across the screen width into super.buffer, which drawBackground
		// then repeats vertically.
		Image image = loadImage("/b" + speed + ".png");
		super.buffer = Image.createImage(getWidth(), image.getHeight());
		for(int i = 0; i < getWidth(); i += image.getWidth())
			super.buffer.getGraphics().drawImage(image, i, 0, 0);

		objImage1 = loadImage("/obj" + speed + "_1.png");
		objImage2 = loadImage("/obj" + speed + "_2.png");
	}

	public final void paintGame()
	{
		drawBackground();
		switch(state)
		{
		case 0:
			drawPlayer();
			// The level text shows steadily for ticks 1 to 74, then toggles every 10 ticks until
			// tick 150, when play starts.
			if(++tick < 75)
				drawReady();
			else
			if(tick < 150)
			{
				if(tick % 10 == 0)
					blink = !blink;
				if(blink)
					drawReady();
			} else
			{
				state = 1;
			}
			break;

		case 1:
			// Lanes are drawn from upper to lower, so later lanes paint over earlier ones, and the
			// plane is drawn with its own lane.
			updateUpperLane();
			updateMiddleLane();
			updateLowerLane();
			break;

		case 2:
			// In the bomber phase only lane 0 bullets move, and the plane is drawn whatever its
			// lane.
			drawPlayer();
			updateBullets(bullets[0], 0);
			break;

		default:
			break;
		}
		// Runs in every state, so the bomber countdown also runs during the level countdown.
		updateBomber();
		drawExplosions();
		// Drawn before the HUD so the readouts stay visible on the white frame.
		if(flash)
		{
			gfx.setClip(0, 0, getWidth(), getHeight());
			gfx.setColor(0xffffff);
			gfx.fillRect(0, 0, getWidth(), getHeight());
			flash = false;
		}
		drawTopHud();
		drawBottomHud();
	}

	public final void openMenu()
	{
		speed = 1;
		level = 1;
		setState((byte)8);
	}

	private void updateUpperLane()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		updateBullets(bullets[2], 2);
		updateDrops(drops[2]);
		updateShack();
		if(lane == 2)
			drawPlayer();
	}

	private void updateMiddleLane()
	{
		updateBullets(bullets[1], 1);
		updateDrops(drops[1]);
		updateBridge();
		if(lane == 1)
			drawPlayer();
	}

	private void updateLowerLane()
	{
		gfx.setClip(0, 0, getWidth(), getHeight());
		updateBullets(bullets[0], 0);
		updateDrops(drops[0]);
		updateBalloons();
		updateEnemyPlane();
		if(lane == 0)
			drawPlayer();
	}

	/**
	 * Uses inclusive bounds and removes the first balloon that contains the point.
	 */
	private boolean hitBalloon(int x, int y)
	{
		for(int i = 0; i < balloons.size(); i++)
		{
			entry = (int[])balloons.elementAt(i);
			if(entry[1] <= y && entry[1] + balloonImage.getHeight() >= y && entry[0] <= x && entry[0] + balloonImage.getWidth() >= x)
			{
				balloons.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	private void loadSelectPlane(int planetype)
	{
		selPlaneImage = null;
		System.gc();
		selPlaneImage = loadImage("/selplane" + planetype + ".png");
	}
}
