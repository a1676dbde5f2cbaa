import javax.microedition.lcdui.Graphics;

/**
 * Menu entry {105}: More games. It takes no room and cannot be selected unless the More games
 * screen (HG.moreGames) has its descriptor.
 */
public final class EmptyPage extends Page
{

	public EmptyPage(PageList list, Rect bounds)
	{
		if (HG.moreGames != null && HG.moreGames.visible)
		{
			initEntry(list, bounds, HG.moreGames.getMoreGamesName());
		}
		else
		{
			// Without the descriptor there is no caption, the height is 0 and flag 4 keeps the
			// entry unselectable.
			this.list = list;
			this.bounds = bounds;
			this.bounds.height = 0;
			setFlags(4);
		}
	}

	public final void paint(Graphics graphics)
	{
		drawCaption(graphics);
	}

	public final int getActionLabel()
	{
		return 2;
	}

	/**
	 * Leaves the menus for HG state 11; open loads the first game page.
	 */
	public final void activate()
	{
		// Clearing the menus comes first: Keys.poll gives input to a menu on screen before the
		// More games page.
		ScreenManager.clearScreens();
		ScreenManager.clearRedraw();
		HG.setScreen(11);
		HG.moreGames.open();
	}

}
