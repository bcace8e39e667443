/**
 * Plain holder for one projectile's position, per-frame step, sprite type and owner flag (1
 * player, 0 enemy).
 */
public final class Bullet
{
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int type;
	public int playerOwned;

	public Bullet(GameScreen gamescreen, int x1, int y1, int dx1, int dy1, int type1, int playerOwned1)
	{
		x = x1;
		y = y1;
		dx = dx1;
		dy = dy1;
		type = type1;
		playerOwned = playerOwned1;
	}
}
