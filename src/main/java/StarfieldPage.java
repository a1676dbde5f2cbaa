/*
 * Draws a framed backdrop with an animated starfield and, in the menu, a colour-cycling title bar.
 * All state is static and shared by every instance: the constructor records the icon sprite and
 * the header and footer sizes. paintScreen draws the borders and title, then calls drawStars,
 * which keeps up to 25 stars in packed ints and moves each one a step per call. drawStars is
 * public and static, so callers can pass their own region or -1 for the default one.
 */
import javax.microedition.lcdui.Graphics;

public final class StarfieldPage extends Page
{

	/**
	 * Read once when the class is first loaded, so it reflects the screen height at that moment.
	 */
	private static final int centerOffset;
	public static int headerHeight;
	public static int footerHeight;

	/**
	 * Holds one packed star per slot; 0 means the slot is empty.
	 */
	private static int[] starData = new int[25];

	/**
	 * Entries 0 and 2 read the same table value, so the cycle returns to it between the other two.
	 */
	private static final int[] gradientColors;
	private static int iconId;
	/**
	 * Ticks per colour blend; phase grows by 30 per menu paint, so each blend spans 10 paints and
	 * the full cycle 40.
	 */
	private static int phaseLength;
	private static int phase;

	static
	{
		// vertical offset of the starfield center
		centerOffset = SpriteCache.screenHeight / 6;

		gradientColors = new int[]
		{
			SpriteCache.getTableValue(27),
			SpriteCache.getTableValue(28),
			SpriteCache.getTableValue(27),
			SpriteCache.getTableValue(29)
		};
	}

	public StarfieldPage(int[] pageData)
	{
		iconId = pageData[1];
		bounds = new Rect(0, 0, 0, 0);

		// Without an icon the height stays 0.
		if (iconId >= 0)
		{
			bounds.height = 5 + SpriteCache.getSpriteHeight(iconId);
		}

		// These are static, so the last constructed page decides the default region used by
		// drawStars.
		headerHeight = GameController.isInMenu() ?
			SpriteCache.getSpriteHeight(96) : 44;
		footerHeight = 26;
	}

	public static void drawStars(Graphics graphics, int plotX, int plotY, int w, int h)
	{
		// default region lies between the side borders, the header and the footer
		if (plotX == -1 || plotY == -1)
		{
			plotX = SpriteCache.getSpriteWidth(98);
			plotY = headerHeight;
			w = SpriteCache.screenWidth - (SpriteCache.getSpriteWidth(98) << 1);
			h = SpriteCache.screenHeight - (footerHeight + headerHeight);
		}

		graphics.setClip(plotX, plotY, w, h);
		graphics.setColor(SpriteCache.getTableValue(30));

		int spread = SpriteCache.screenWidth / 20;

		int centerX = SpriteCache.screenWidth >> 1;
		int centerY = centerOffset + (SpriteCache.screenWidth >> 1);
		// depth at which a star is discarded
		int nearDepth = SpriteCache.screenWidth >> 2;

		// each slot spawns its stars within its own sector of the circle
		int sector = 360 / starData.length;

		for (int slot = 0; slot < starData.length; ++slot)
		{
			// an empty slot waits a staggered number of frames, then spawns at random
			if (starData[slot] <= 0)
			{
				// Slot n may spawn only on frames divisible by n+1, and then only when random(2)
				// gives 0.
				if (HG.frameCount % (slot + 1) == 0 &&
					MathUtil.random(2) == 0)
				{
					int angle = slot * sector + MathUtil.random(sector >> 1);

					// The start point is near the centre plus jitter of up to three spreads each
					// way; y also adds centerOffset to match centerY.
					int startX = (SpriteCache.screenWidth >> 1) +
						5 * MathUtil.cos(angle) / 255 +
						MathUtil.randomRange(-spread * 3, spread * 3);

					int startY = (SpriteCache.screenWidth >> 1) +
						5 * MathUtil.sin(angle) / 255 +
						centerOffset +
						MathUtil.randomRange(-spread * 3, spread * 3);

					// On a 240-pixel-wide screen a star starts at depth 120 and is dropped at
					// nearDepth 60, living about 60 calls.
					int depth = SpriteCache.screenWidth >> 1;

					// Depth, y and x take 10 bits each, in the layout the unpacking below reads.
					starData[slot] = depth << 20 | startY << 10 | startX;
				}
			}
			else
			{
				// packed fields, 10 bits each of x, y and depth
				int starX = starData[slot] & 1023;
				int starY = starData[slot] >> 10 & 1023;
				int depth = starData[slot] >> 20 & 1023;

				// Capped at -1 so it is never zero. The factor nearDepth/divisor is negative,
				// mirroring points through the centre, and grows as depth falls; at width 240,
				// depth 120 gives -1 and depth 61 gives -60. The tail uses the divisor for one
				// step less depth.
				int divisor = Math.min(nearDepth - depth, -1);
				int nextDivisor = Math.min(nearDepth - depth + 1, -1);

				// streak end points, projected from the center at this depth and the next
				int headX = (starX - centerX) * nearDepth / divisor + centerX;
				int headY = (starY - centerY) * nearDepth / divisor + centerY;
				int tailX = (starX - centerX) * nearDepth / nextDivisor + centerX;
				int tailY = (starY - centerY) * nearDepth / nextDivisor + centerY;

				if (depth <= nearDepth)
				{
					// 0 reads as empty to the spawn check above
					starData[slot] = 0;
				}
				else
				{
					// only the depth bits change as a star moves
					--depth;
					starData[slot] = depth << 20 | starY << 10 | starX;

					// five offset lines give the streak a cross-shaped thickness
					graphics.drawLine(headX, headY, tailX, tailY);
					graphics.drawLine(headX + 1, headY, tailX + 1, tailY);
					graphics.drawLine(headX, headY + 1, tailX, tailY + 1);
					graphics.drawLine(headX - 1, headY, tailX - 1, tailY);
					graphics.drawLine(headX, headY - 1, tailX, tailY - 1);
				}
			}
		}
	}

	public final void paintScreen(Graphics graphics)
	{
		int x;
		int y;

		graphics.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
		// Fills the outer background, then an inner panel that starts 10 pixels left of the side
		// border width.
		graphics.setColor(SpriteCache.getTableValue(25));
		graphics.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

		graphics.setColor(SpriteCache.getTableValue(26));
		graphics.fillRect(SpriteCache.getSpriteWidth(98) - 10, 0,
				SpriteCache.screenWidth - (SpriteCache.getSpriteWidth(98) << 1) + 10,
				SpriteCache.screenHeight);

		int leftCornerWidth = SpriteCache.getSpriteWidth(95);
		int rightCornerWidth = SpriteCache.getSpriteWidth(97);
		int edgeWidth = SpriteCache.getSpriteWidth(96);
		int sideHeight = SpriteCache.getSpriteHeight(98);
		// Outside the menu the top border row is shifted 46 pixels up.
		int top = GameController.isInMenu() ? 0 : -46;
		int sideTop = SpriteCache.getSpriteHeight(95) + top;

		// top border
		SpriteCache.drawSprite(graphics, 0, top, 95);

		// Edge sprites tile from the end of the left corner while x still leaves the right
		// corner's width.
		for (x = leftCornerWidth; x <= SpriteCache.screenWidth - rightCornerWidth;
				x += edgeWidth)
		{
			SpriteCache.drawSprite(graphics, x, top, 96);
		}

		SpriteCache.drawSprite(graphics, SpriteCache.screenWidth, top, 97);

		// side borders
		for (y = sideTop; y <= SpriteCache.screenHeight - sideHeight;
				y += SpriteCache.getSpriteHeight(98))
		{
			SpriteCache.drawSprite(graphics, 0, y, 98);
			SpriteCache.drawSprite(graphics, SpriteCache.screenWidth, y, 99);
		}

		// bottom border
		int bottom = SpriteCache.screenHeight + 12;

		SpriteCache.drawSprite(graphics, 0, bottom, 100);

		for (x = leftCornerWidth; x <= SpriteCache.screenWidth - rightCornerWidth;
				x += edgeWidth)
		{
			SpriteCache.drawSprite(graphics, x, bottom, 101);
		}

		SpriteCache.drawSprite(graphics, SpriteCache.screenWidth, bottom, 102);

		if (GameController.isInMenu())
		{
			graphics.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

			graphics.setColor(27);

			// title bar color cycles through the gradient table
			phaseLength = 300;
			// For example, phase 450 gives index 1 and blends gradientColors[1] into [2] at
			// 150*100/300 = 50 percent; indices wrap modulo 4.
			graphics.setColor(SpriteCache.interpolateColor(
				gradientColors[phase / phaseLength % gradientColors.length],
				gradientColors[(phase / phaseLength + 1) % gradientColors.length],
				(phase % phaseLength) * 100 / phaseLength, 100
			));

			phase += 30;
			// The bar is inset 6 pixels on each side and 5 from the top, with sprite 94's height.
			graphics.fillRect(6, 5, SpriteCache.screenWidth - 12, SpriteCache.getSpriteHeight(94));

			SpriteCache.drawSprite(graphics, 6, 5, 93);
			SpriteCache.drawSprite(graphics, SpriteCache.screenWidth - 6, 5, 94);

			if (iconId >= 0)
			{
				SpriteCache.drawSprite(graphics, SpriteCache.screenWidth >> 1, 5,
					iconId);
			}
		}

		// Stars are drawn last, over the frame, in the default region.
		drawStars(graphics, -1, -1, -1, -1);
	}

}
