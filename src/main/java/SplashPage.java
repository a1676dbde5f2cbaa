import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu entry {102, textId, option}: switches a sound setting (HG.musicSettings[option]) on and
 * off. The screen's OK saves the settings, Cancel reads them back.
 */
public final class SplashPage extends Page
{

	private int option;
	private TextLabel onLabel;
	private TextLabel offLabel;
	private int stateWidth;

	public SplashPage(PageList list, Rect bounds, int[] itemData)
	{
		option = itemData[2];
		String on = FontUtil.getText(97);
		String off = FontUtil.getText(81);
		Font font = FontUtil.fonts[3];
		// The state column is as wide as the wider of the two texts, so the label does not move
		// when the state switches.
		stateWidth = Math.max(FontUtil.stringWidth(on, font), FontUtil.stringWidth(off, font)) + 4;

		// initEntry fixes the size first, and the caption is then rebuilt narrower to leave room
		// for the state.
		initEntry(list, bounds, FontUtil.getText(itemData[1]));
		// the label on the left, the state on the right
		caption = new TextLabel(FontUtil.getText(itemData[1]), this.bounds.width - 4 - stateWidth,
				this.bounds.height, 3, 1033, 1049);
		onLabel = new TextLabel(on, stateWidth, this.bounds.height, 3, 1034, 1034);
		offLabel = new TextLabel(off, stateWidth, this.bounds.height, 3, 1034, 1034);
	}

	public final void paint(Graphics graphics)
	{
		drawCaption(graphics);

		int color = SpriteCache.getTableValue(11);
		TextLabel state = HG.isMusicOn(option) ? onLabel : offLabel;
		// The state is right-aligned 2 px inside the zone.
		state.draw(graphics, bounds.x + bounds.width - 2 - stateWidth, bounds.y + list.scrollOffset, color, color, false);
	}

	public final int getActionLabel()
	{
		return 2;
	}

	public final void activate()
	{
		// This switches between 1 and 0; nothing is saved here.
		HG.setMusicOption(option, HG.isMusicOn(option) ? 0 : 1);
	}

}
