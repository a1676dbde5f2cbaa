import javax.microedition.lcdui.Graphics;

/**
 * One item of a menu screen (PageList): its zone, its flags (1 selectable, 4 not painted) and its
 * action. A height of -1 in bounds is replaced by the item's own height.
 */
public abstract class Page
{

	PageList list;
	Rect bounds;
	private int flags;
	/** Label of a menu entry, null for other items. */
	TextLabel caption;

	protected int computeWidth()
	{
		return list.clipRect[2];
	}

	/**
	 * One line of the body font with a little padding.
	 */
	protected int getDefaultHeight()
	{
		return FontUtil.getFontHeight(3) + 4;
	}

	/**
	 * Sets up a selectable menu entry labelled text, in the body font, centred; the selected
	 * entry scrolls a label that is too wide.
	 */
	final void initEntry(PageList list, Rect bounds, String text)
	{
		this.list = list;
		this.bounds = bounds;

		// Any negative size is filled in, not only -1, and the caller's Rect is changed in place.
		if (this.bounds.width < 0)
		{
			this.bounds.width = computeWidth();
		}

		if (this.bounds.height < 0)
		{
			this.bounds.height = getDefaultHeight();
		}

		// 4 px narrower than the zone, matching the 2 px inset in drawCaption.
		caption = new TextLabel(text, this.bounds.width - 4, this.bounds.height, 3, 1036, 1052);
		// This replaces any earlier flags.
		setFlags(1);
	}

	/**
	 * The selected entry gets a bar in colour 10 and its text in colour 4, the others colour 3.
	 */
	final void drawCaption(Graphics graphics)
	{
		// Bounds stay in list coordinates; only drawing is shifted by the scroll.
		int y = bounds.y + list.scrollOffset;
		boolean selected = list.currentItem() == this;

		if (selected)
		{
			graphics.setColor(SpriteCache.getTableValue(10));
			graphics.fillRect(bounds.x, y, bounds.width, bounds.height);
		}

		int color = SpriteCache.getTableValue(selected ? 4 : 3);
		caption.draw(graphics, bounds.x + 2, y, color, color, selected);
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean hasFlag(int flag)
	{
		// Every bit of flag must be set: hasFlag(5) needs both 1 and 4.
		return (flags & flag) == flag;
	}

	public int getHeight()
	{
		return bounds.height;
	}

	public void paintScreen(Graphics graphics)
	{
		list.applyClip(graphics);
		paint(graphics);
	}

	public void paint(Graphics graphics)
	{
	}

	/**
	 * Frame of sprite 90 for the left soft key while this item is selected, -1 for none.
	 */
	public int getActionLabel()
	{
		return -1;
	}

	/**
	 * Returns true if the item used the keys, so the list skips its own soft and fire keys.
	 */
	public boolean handleInput()
	{
		// By default the only key use is scroll(), which takes none.
		return scroll();
	}

	public boolean scroll()
	{
		return false;
	}

	public void onBlur()
	{
		// the label of an entry starts again from its beginning next time
		if (caption != null)
		{
			caption.scrollOffset = 0;
		}
	}

	public void activate()
	{
	}

}
