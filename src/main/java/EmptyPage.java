import javax.microedition.lcdui.Graphics;

/**
 * Menu entry {105}: More games. It takes no room and cannot be selected unless the More games
 * screen (HG.saveState) has its descriptor.
 */
public final class EmptyPage extends Page
{

	public EmptyPage(PageList list, Rect bounds)
	{
		if (HG.saveState != null && HG.saveState.visible)
		{
			initEntry(list, bounds, HG.saveState.getMoreGamesName());
		}
		else
		{
			this.list = list;
			this.bounds = bounds;
			this.bounds.height = 0;
			setMode(4);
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
	 * Leaves the menus for HG state 11; handleBack loads the first game page.
	 */
	public final void activate()
	{
		ScreenManager.clearScreens();
		ScreenManager.clearRedraw();
		HG.setScreen(11);
		HG.saveState.handleBack();
	}

}
