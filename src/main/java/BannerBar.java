/*
 * Draws a one-line text bar for a page list. The constructor fills any negative bound with a
 * default size and builds a label from the string id in itemData[1]. It also stores the bar's x
 * and width in static fields. paint fills a 16-pixel band at y 20 from those fields, draws the
 * label centred over it and then restores the list's clip.
 */
import javax.microedition.lcdui.Graphics;

public final class BannerBar extends Page 
{
    private TextLabel label;
    /**
     * Static, so every banner draws with the values from the most recently constructed one.
     */
    private static int barX, barWidth;
    
    public BannerBar(PageList list, Rect bounds, int[] itemData)
    {        
        this.list = list;
        this.bounds = bounds;

        if (this.bounds.width < 0)
        {
            this.bounds.width = computeWidth();
        }
        
        if (this.bounds.height < 0)
        {
            this.bounds.height = getDefaultHeight();
        }
        
        label = new TextLabel(FontUtil.getText(itemData[1]), this.bounds.width, this.bounds.height, 1, 1052, 1052);        
        
        /* caching stuff */
        barX = GameController.isInMenu() ? 6 : SpriteCache.getSpriteWidth(98) ;
        // Same expression as computeWidth: on a 240-pixel screen in the menu the bar starts at x 6
        // and is 228 wide.
        barWidth = GameController.isInMenu() ? SpriteCache.screenWidth  - 12 : (SpriteCache.screenWidth - (SpriteCache.getSpriteWidth(98) + SpriteCache.getSpriteWidth(99)));
        
    }
    
    public final int getPriority()
    {
        return 0;
    }
    
    protected final int getDefaultHeight()
    {
        return FontUtil.getFontHeight(1);
    }

    protected final int computeWidth()
    {
        return GameController.isInMenu() ? SpriteCache.screenWidth  - 12 : (SpriteCache.screenWidth - (SpriteCache.getSpriteWidth(98) + SpriteCache.getSpriteWidth(99)));
    }
    
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
        
        graphics.setColor(SpriteCache.getTableValue(1));
        graphics.fillRect(barX, 20, barWidth, 16);
        
        
        // With a default width of 228 on a 240-pixel screen, textX is (240 - 228) / 2 = 6, the
        // bar's left edge.
        int textX = (SpriteCache.screenWidth - bounds.width) / 2;
        label.draw(graphics, textX, 20, SpriteCache.getTableValue(2), SpriteCache.getTableValue(2), false);
        // Puts back the list's clip after the full-screen clip set at the start.
        list.applyClip(graphics);
        
    }

}
