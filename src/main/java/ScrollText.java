import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Page
{
    private static int mode;
    
    /**
     * Only itemData[1] is used, as a string id.
     */
    public ScrollText(PageList list, Rect bounds, boolean reset, int[] itemData, int screenMode)
    {
        setup(list, bounds, reset, FontUtil.getText(itemData[1]), screenMode);
    }
    
    public ScrollText(PageList list, Rect bounds, boolean reset, String msg, int screenMode)
    {
        setup(list, bounds, reset, msg, screenMode);
    }
    
    private void setup(PageList list, Rect bounds, boolean reset, String msg, int screenMode)
    {
        if (reset)
        {
            this.list = list;
            this.bounds = bounds;
            // The mode is static, so the last text set up with reset decides how every instance is
            // painted.
            ScrollText.mode = screenMode;
            
            if (this.bounds.width < 0)
            {
                this.bounds.width = computeWidth();
            }
            
            if (this.bounds.height < 0)
            {
                this.bounds.height = getDefaultHeight();
            }
            
            // A reset replaces the list's text box, so any earlier items are dropped.
            this.list.textBox = new ScrollableText(this.bounds.width, this.bounds.height, 0, -1);
            setFlags(1);
            
        } else
        {
            // Without reset, a gap of three line heights is added before the new message in the
            // same text box.
            list.textBox.addItem(new Integer(FontUtil.getFontHeight(3)), null);
        }
        
        switch (ScrollText.mode)
        {
            
            case 6:
            case 13:
                list.textBox.addItem(msg, ScrollableText.getPreset(6));
                
                break;
            
            case 42:
                list.textBox.addItem(msg, ScrollableText.getPreset(7));
                
                break;
            
            default:
                list.textBox.addItem(msg, ScrollableText.getPreset(2));
                
                break;
                
        }
    }
    
    public final int getDefaultHeight()
    {
        // Fills from the top of the bounds to the bottom of the list's clip rectangle.
        return list.clipRect[3] - (bounds.y - list.clipRect[1]);
    }
    
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
        int[] clip = list.clipRect;
        
        int rectX = bounds.x;
        int rectY = bounds.y + list.scrollOffset;
        
        // The height is recomputed on each paint so it follows changes to the clip.
        bounds.height = clip[3] - (bounds.y - clip[1]);
        
        if (mode == 13)
        {
            // Mode 13 draws sprite 92 centred, three lines plus one pixel below the text top.
            SpriteCache.drawSprite(graphics, SpriteCache.screenWidth >> 1, rectY + FontUtil.getFontHeight(3) * 3 + 1, 92);
        }
        
        /* mode 42 blinks every half second */
        if ((mode != 42) || ((System.currentTimeMillis() / 500) & 1) == 0)
        {
            list.textBox.paint(graphics, rectX, rectY, Graphics.TOP | Graphics.LEFT);
        }
        
        /* arrows */
        
        int arrowY = SpriteCache.screenHeight - 2;
        // textScroll holds the scroll position; the arrows show when more text lies above or below
        // it.
        if (list.textScroll > 0)
        {
            SpriteCache.drawSpriteFrame(graphics, (SpriteCache.screenWidth >> 1) - (SpriteCache.getSpriteHeight(90) >> 1), arrowY, 90, 7);
        }
        
        if (list.textScroll < list.textBox.getMaxScroll())
        {
            SpriteCache.drawSpriteFrame(graphics, (SpriteCache.screenWidth >> 1) + (SpriteCache.getSpriteHeight(90) >> 1), arrowY, 90, 8);
        }
    }
    
    /**
     * textScrollSpeed acts as a scroll speed: a held key adds 1 per call up to ±10, and without input it
     * eases back to 0 by 1.
     */
    public final boolean scroll()
    {
        boolean pressed = false;

        /* handle scrolling of text */
        if (Keys.isPressed(7))
        {
            list.textScrollSpeed++;
            pressed = true;
        }
        
        if (Keys.isPressed(6))
        {
            list.textScrollSpeed--;
            pressed = true;
        }
        
        /* friction */
        if (!pressed)
        {
            if (list.textScrollSpeed > 0)
            {
                list.textScrollSpeed--;
            } else if (list.textScrollSpeed < 0)
            {
                list.textScrollSpeed++;
            }
        } else
        {
            list.textScrollSpeed = MathUtil.clamp(list.textScrollSpeed, -10, 10);
        }
        
        if (list.textScrollSpeed != 0)
        {
            // The position moves by the speed and is kept between 0 and the text box's maximum
            // scroll.
            list.textScroll += list.textScrollSpeed;
            list.textScroll = MathUtil.clamp(list.textScroll, 0, list.textBox.getMaxScroll());
            list.textBox.setOffset(0, list.textScroll);
        }
        
        // Returns true only while a scroll key is pressed.
        return pressed;
    }
}
