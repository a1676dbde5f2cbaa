/*
 * Builds a vertical list of pages from rows of int data and then drives it each frame. build turns
 * each row into a Page or a soft-key setting. It stacks the pages top to bottom inside a clip
 * rectangle and selects the first page that carries flag 1. paint eases the scroll offset toward
 * its target, then draws the pages, the two soft-key sprites and the up/down arrows. handleInput
 * lets the selected page consume keys before the soft keys are checked, and selectNext and
 * selectPrevious cycle through flag-1 pages and call scrollTo, which sets the target that paint
 * moves toward.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PageList
{

	private Vector items;
	/**
	 * Index into items of the selected page, or -1 when no page has flag 1; whenever it is not -1,
	 * that page has flag 1.
	 */
	private int selected;
	int screenId;
	/**
	 * Current scroll in pixels, zero or below; paint moves it toward scrollTarget each frame.
	 */
	int scrollOffset;
	private int scrollTarget;
	/**
	 * Running sum of page heights, used while building to place each page directly below the one
	 * before.
	 */
	private int contentHeight;
	/**
	 * Holds x, y, width and height of the area the pages are laid out in.
	 */
	int[] clipRect;
	/**
	 * A value of -1 means unset; paint then shows the selected page's action label, and
	 * handleInput activates that page instead of sending a command.
	 */
	private int leftAction;
	private int leftLabel;
	/**
	 * A value of -1 means unset; the right key then sends command 5, and frame 0 is shown, only
	 * when ScreenManager reports stacked screens.
	 */
	private int rightAction;
	private int rightLabel;

	protected int textScroll;
	protected int textScrollSpeed;

	protected ScrollableText textBox;

	public static PageList build(int[][] pageData, int screenId)
	{
		PageList control = new PageList();
		Vector items = new Vector();
		int clipY;
		int clipH;
		int rowIndex = 0;
		Page item;
		Rect zone;
		boolean first = true;
		ScrollText scroll = null;

		control.selected = -1;
		control.contentHeight = 0;
		control.screenId = screenId;

		// Top of the clip is sprite 96's height in the menu; elsewhere it is 16 on screen 4 and 44
		// on any other screen.
		clipY = (GameController.isInMenu() ?
			SpriteCache.getSpriteHeight(96) :
			(ScreenManager.getCurrentScreen() == 4 ? 16 : 44));
		control.clipRect = new int[4];
		// Both side margins equal sprite 98's width, which is why the width subtracts it twice.
		control.clipRect[0] = SpriteCache.getSpriteWidth(98);
		control.clipRect[1] = clipY;
		control.clipRect[2] = SpriteCache.screenWidth - (SpriteCache.getSpriteWidth(98) << 1);

		// Outside the menu the clip height is the screen height less 72; in the menu it is the
		// screen height less 26 and sprite 96's height.
		if (!GameController.isInMenu())
		{
			clipH = SpriteCache.screenHeight - 72;
		} 
		else if (!GameController.isInMenu())
		{
			clipH = SpriteCache.screenHeight - (SpriteCache.getSpriteHeight(101) + 46);
		} 
		else
		{
			clipH = SpriteCache.screenHeight - (26 + SpriteCache.getSpriteHeight(96));
		}

		control.clipRect[3] = clipH;
		control.leftAction = -1;
		control.leftLabel = -1;
		control.rightAction = -1;
		control.rightLabel = -1;

		for (int i = 0; i < pageData.length; i++)
		{
			item = null;
			// Each page starts contentHeight pixels below the clip top, with the full clip width
			// and height -1.
			zone = new Rect(
				control.clipRect[0],
				control.clipRect[1] + control.contentHeight,
				control.clipRect[2],
				-1
			);

			// Column 0 picks the kind; kinds 2 and 3 only set the right or left soft key from
			// columns 1 and 2 and add no page.
			switch (pageData[i][0])
			{
			case 2:
				control.rightLabel = pageData[i][1];
				control.rightAction = pageData[i][2];
				break;

			case 3:
				control.leftLabel = pageData[i][1];
				control.leftAction = pageData[i][2];
				break;

			case 50:
				zone = new Rect(
					control.clipRect[0],
					control.clipRect[1] + control.contentHeight,
					-1,
					-1
				);
				item = new BannerBar(control, zone, pageData[i]);
				break;

			case 100:
				item = new ListPage(control, zone, pageData[i]);
				break;

			case 101:
				item = new ChoicePage(control, zone, pageData[i]);
				break;

			case 102:
				item = new SplashPage(control, zone, pageData[i]);
				break;

			case 103:
				// only the first text entry of a page is kept
				scroll = new ScrollText(control, zone, first, pageData[i], pageData[i][1]);
				if (!first)
				{
					scroll = null;
				}
				item = scroll;
				first = false;
				break;

			// Same as 103, except the text is looked up from column 1 through ScreenManager.
			case 104:
				String scrollText = ScreenManager.getScreenText(pageData[i][1]);
				scroll = new ScrollText(control, zone, first, scrollText, pageData[i][1]);
				if (!first)
				{
					scroll = null;
				}
				item = scroll;
				first = false;
				break;

			case 105:
				item = new EmptyPage(control, zone);
				break;

			case 203:
				// the background takes up no room in the content height
				item = new StarfieldPage(pageData[i]);
				int hdr = item.getHeight();
				// The height is subtracted here and added back below, so the net change is zero.
				control.contentHeight -= hdr;
				break;

			default:
				item = null;
				break;
			}

			// rowIndex counts only added pages, so it matches each page's position in items.
			if (item != null)
			{
				control.contentHeight += item.getHeight();
				items.addElement(item);

				if (control.selected == -1 && item.hasFlag(1))
				{
					control.selected = rowIndex;
				}

				rowIndex++;
			}
		}

		control.scrollOffset = 0;
		control.items = items;
		return control;
	}

	public final Page currentItem()
	{
		if (selected >= 0)
		{
			return (Page)items.elementAt(selected);
		}

		return null;
	}

	public final int currentIndex()
	{
		return selected;
	}

	public final void applyClip(Graphics graphics)
	{
		graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	}

	public final void paint(Graphics graphics)
	{
		Page item;
		int index;

		// Moves 20% of the remaining distance, at least one pixel, so it never overshoots; for
		// example, offset 0 with target -100 goes to -20, then -36, and the last pixels close one
		// at a time.
		if (scrollTarget != scrollOffset)
		{
			int steps = Math.abs(((scrollTarget - scrollOffset) * 20) / 100);
			if (scrollTarget > scrollOffset)
			{
				scrollOffset += Math.max(1, steps);
			}
			else
			{
				scrollOffset -= Math.max(1, steps);
			}
		}

		int count = items.size();
		index = 0;

		while (index < count)
		{
			item = (Page)items.elementAt(index);
			// Pages with flag 4 stay in the list but are not drawn.
			if (!item.hasFlag(4))
			{
				item.paintScreen(graphics);
			}

			index++;
		}

		Graphics gfx = graphics;
		PageList list = this;
		int leftImg = list.leftLabel;
		int rightImg = list.rightLabel;

		if (leftImg == -1 && list.selected >= 0)
		{
			leftImg = list.currentItem().getActionLabel();
		}

		if (rightImg == -1 && ScreenManager.hasStackedScreens())
		{
			rightImg = 0;
		}

		// The soft keys lie outside the content clip, so the clip is reset to the full screen.
		gfx.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);

		int bottomY = SpriteCache.screenHeight - 2;
		int sideOffset = SpriteCache.getSpriteWidth(90) >> 1;

		if (leftImg >= 0)
		{
			SpriteCache.drawSpriteFrame(gfx, sideOffset, bottomY, 90, leftImg);
		}

		if (rightImg >= 0)
		{
			SpriteCache.drawSpriteFrame(gfx, SpriteCache.screenWidth - sideOffset, bottomY, 90, rightImg);
		}

		// probe the neighbours to decide which scroll arrows to show; a page with nothing
		// selectable has none
		int keep = list.selected;
		if (keep < 0)
		{
			return;
		}
		// advance wraps around, so a higher index means a selectable page exists below; wrapping
		// to a lower index, or back to the same one, draws no arrow.
		list.advance();

		if (list.selected > keep)
		{
			SpriteCache.drawSpriteFrame(
				gfx,
				(SpriteCache.screenWidth >> 1) + (SpriteCache.getSpriteHeight(90) >> 1),
				bottomY,
				90,
				8
			);
		}

		// The selection is restored before the backward probe and again at the end, so painting
		// never changes it.
		list.selected = keep;
		list.retreat();

		if (list.selected < keep)
		{
			SpriteCache.drawSpriteFrame(
				gfx,
				(SpriteCache.screenWidth >> 1) - (SpriteCache.getSpriteHeight(90) >> 1),
				bottomY,
				90,
				7
			);
		}

		list.selected = keep;
	}

	public final boolean handleInput()
	{
		Page item;
		boolean handled = false;

		// The selected page sees the keys first; the soft keys are checked only if it returns
		// false.
		if ((item = currentItem()) != null)
		{
			handled = item.handleInput();
		}

		if (!handled)
		{
			// Keys 24, 22 and 23 are each tested, so several can act in one call.
			if (Keys.isPressed(24))
			{
				PageList list = this;
				if (list.leftAction >= 0)
				{
					ScreenManager.handleCommand(list.leftAction);
				}
				else
				{
					list.activateCurrent();
				}

				handled = true;
			}

			if (Keys.isPressed(22))
			{
				activateCurrent();
				handled = true;
			}

			if (Keys.isPressed(23))
			{
				PageList list = this;
				if (list.rightAction >= 0)
				{
					ScreenManager.handleCommand(list.rightAction);
				}
				else if (ScreenManager.hasStackedScreens())
				{
					ScreenManager.handleCommand(5);
				}

				// Counts as handled even when there is neither a right action nor a stacked
				// screen.
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Steps forward with wraparound until it reaches a page with flag 1. Callers only reach it
	 * with selected >= 0, so the current page has flag 1 and the loop ends at the latest when it
	 * returns there.
	 */
	private void advance()
	{
		do
		{
			int count = items.size();
			selected++;
			if (selected >= count)
			{
				selected = 0;
			}
		} while (!((Page)items.elementAt(selected)).hasFlag(1));
	}

	/**
	 * Mirror of advance, stepping backward and wrapping from 0 to the last page.
	 */
	private void retreat()
	{
		do
		{
			int count = items.size();
			selected--;
			if (selected < 0)
			{
				selected = count - 1;
			}
		} while (!((Page)items.elementAt(selected)).hasFlag(1));
	}

	/**
	 * Does nothing without a selection; when the selection moves, the old page gets onBlur and the
	 * view scrolls so the new page's bottom edge shows.
	 */
	public final void selectNext()
	{
		int prev;
		if (selected >= 0)
		{
			prev = selected;
			advance();
			if (prev != selected)
			{
				((Page)items.elementAt(prev)).onBlur();
				Page item = (Page)items.elementAt(selected);
				// bring the new selection into view
				scrollTo(item.bounds.y + item.bounds.height);
			}
		}
	}

	/**
	 * Same as selectNext but moving backward.
	 */
	public final void selectPrevious()
	{
		int prev;
		if (selected >= 0)
		{
			prev = selected;
			retreat();
			if (prev != selected)
			{
				((Page)items.elementAt(prev)).onBlur();
				Page item = (Page)items.elementAt(selected);
				// bring the new selection into view
				scrollTo(item.bounds.y + item.bounds.height);
			}
		}
	}

	private void activateCurrent()
	{
		if (selected >= 0)
		{
			((Page)items.elementAt(selected)).activate();
		}
	}

	/**
	 * Sets the target so y lines up with the clip's bottom edge, never above 0; for example, clip
	 * top 44 and height 200 give bottom 244, so y 300 yields -56 and y 100 yields 144, which is
	 * clamped to 0.
	 */
	public final void scrollTo(int y)
	{
		scrollTarget = -(y - (clipRect[3] + clipRect[1]));
		if (scrollTarget > 0)
		{
			scrollTarget = 0;
		}
	}

}
