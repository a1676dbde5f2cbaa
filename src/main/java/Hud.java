import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game overlay drawn over the level: score (owner.score) top left, ships
 * (owner.lives) and credits (owner.credits) top right, weapon power (owner.powerLevel)
 * bottom left. Mode 0 hides it (level intro), mode 1 shows it.
 */
public final class Hud {

	private static int mode = 0;
	/** The score as shown; it rolls up to owner.score. */
	private static int score = 0;
	private static Font font;
	private static int fontHeight;

	/** End of a level load: hidden, score caught up, font cached. */
	static void init() {
		mode = 0;
		// owner can be null here; the score then starts at 0.
		score = GameController.owner != null ? GameController.owner.score : 0;
		font = FontUtil.fonts[3];
		fontHeight = FontUtil.getFontHeight(3);
	}

	static void setMode(int m) {
		mode = m;
	}

	/** Once per tick: the shown score closes a quarter of the gap, at least 1. */
	static void update() {
		Owner o = GameController.owner;
		if (o == null || score == o.score) {
			return;
		}

		// A gap of 100 closes by 25, then 18, 14 and so on. Small gaps close by 1 a tick, and
		// min/max prevent overshoot in either direction.
		int step = Math.max(1, Math.abs(o.score - score) / 4);
		if (o.score > score) {
			score = Math.min(o.score, score + step);
		} else {
			score = Math.max(o.score, score - step);
		}
	}

	static void render(Graphics g) {
		Owner o = GameController.owner;
		if (mode == 0 || o == null) {
			return;
		}

		SpriteCache.resetClip(g);
		g.setFont(font);
		int w = SpriteCache.screenWidth;
		int h = SpriteCache.screenHeight;

		drawText(g, Integer.toString(score), 3, 2, Graphics.LEFT | Graphics.TOP);

		// Ships: the life icon and the count, then the credits on the line below.
		String ships = "x" + o.lives;
		int iconW = SpriteCache.getSpriteWidth(92);
		drawText(g, ships, w - 3, 2, Graphics.RIGHT | Graphics.TOP);
		// The icon sits left of the right-aligned count and is centred on the first text line.
		SpriteCache.drawSprite(g, w - 5 - font.stringWidth(ships) - (iconW >> 1), 2 + ((fontHeight - SpriteCache.getSpriteHeight(92)) >> 1), 92);
		String credits = "x" + o.credits;
		int cy = 4 + fontHeight;
		drawText(g, credits, w - 3, cy, Graphics.RIGHT | Graphics.TOP);
		// Coin diameter follows the font, at least 4 px: a 16 px font gives 12.
		int d = Math.max(4, fontHeight - 4);
		int cx = w - 5 - font.stringWidth(credits) - d;
		g.setColor(SpriteCache.getTableValue(14));
		// The shadow circle is drawn first, one pixel right and down, then covered by the coin.
		g.fillArc(cx + 1, cy + 3, d, d, 0, 360);
		g.setColor(SpriteCache.getTableValue(12));
		g.fillArc(cx, cy + 2, d, d, 0, 360);

		// Weapon power: seven cells, filled up to powerLevel.
		int y = h - 7;
		for (int i = 0; i < 7; i++) {
			// 6 px pitch with 5 px cells leaves a 1 px gap; the seven cells span x 3..44.
			int x = 3 + i * 6;
			g.setColor(SpriteCache.getTableValue(14));
			g.fillRect(x, y, 5, 4);
			// A powerLevel above 7 shows all seven full; 0 or less shows none filled.
			if (i < o.powerLevel) {
				g.setColor(SpriteCache.getTableValue(15));
				// The 4x3 fill leaves a colour 14 edge on the right and bottom.
				g.fillRect(x, y, 4, 3);
			}
		}
	}

	/** Text in colour 12 over a shadow in colour 14, one pixel down and right. */
	private static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.setColor(SpriteCache.getTableValue(14));
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(SpriteCache.getTableValue(12));
		g.drawString(s, x, y, anchor);
	}
}
