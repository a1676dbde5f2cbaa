/*
 * Draws its caption like any entry and, when activated, passes the command number it stored to
 * ScreenManager.handleCommand.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu entry {101, textId, command}: runs a ScreenManager command.
 */
public final class ChoicePage extends Page
{

	private int command;

	public ChoicePage(PageList list, Rect bounds, int[] itemData)
	{
		initEntry(list, bounds, FontUtil.getText(itemData[1]));
		// The caption text is looked up once, at construction, and itemData must hold at least
		// three entries.
		command = itemData[2];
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
		ScreenManager.handleCommand(command);
	}

}
