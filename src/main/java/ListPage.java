/*
 * Draws its caption and, when activated, passes the screen id it stored to
 * ScreenManager.pushScreen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu entry {100, textId, screenId}: opens another screen.
 */
public final class ListPage extends Page
{

	private int screenId;

	public ListPage(PageList list, Rect bounds, int[] itemData)
	{
		initEntry(list, bounds, FontUtil.getText(itemData[1]));
		// The caption text is looked up once here, and itemData must hold at least three entries.
		screenId = itemData[2];
	}

	public final void paint(Graphics graphics)
	{
		drawCaption(graphics);
	}

	public final int getActionLabel()
	{
		return 2;
	}

	public final void activate()
	{
		ScreenManager.pushScreen(screenId);
	}

}
