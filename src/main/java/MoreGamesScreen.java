/*
 * Builds a set of "more games" pages from a UTF-8 resource named mi holding CR LF separated
 * key=value lines, read by the constructor into a Hashtable. When that resource parses and its
 * optional JAD key check passes, the screen becomes visible and loadSettings reads the name, page
 * count, six colours and two link flags. open either follows the link at once when there are no
 * pages or prepares the first page with loadGame. Afterwards each tick calls update to advance
 * scroll timers, handleInput to change pages, go back or follow a link, and paint to draw the
 * current state.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesScreen {
   public boolean visible = false;
   private HG app = null;
   private boolean forceQuit = false;
   private Hashtable properties = null;
   /**
    * Six RGB values: background and text for game pages, then for the operator page, then for the
    * operator page when platform requests are disabled.
    */
   private int[] colors = null;
   private String moreGamesName = null;
   private int gameCount = 0;
   private int selected = 0;
   private String linkUrl = null;
   private Image softKeyIcons = null;
   private Image gameIcon = null;
   private int iconWidth = 0;
   private int iconHeight = 0;
   private int textX = 0;
   private int textY = 0;
   private int textWidth = 0;
   private int textHeight = 0;
   private int scroll = 0;
   private int scrollDelay = 0;
   private Vector descLines = null;
   private int exitScroll = 0;
   private int exitX = 0;
   private int exitWidth = 0;
   private int exitHeight = 0;
   private int exitOffset = 0;
   private int exitDelay = 0;
   /**
    * Wrapped exit notice; while non-null it replaces the page in paint and handleInput.
    */
   private Vector exitLines = null;
   private boolean canRequestPlatform = true;

   public MoreGamesScreen(HG app) {
      this.app = app;
      this.properties = new Hashtable();
      if (this.readDescriptor()) {
         this.visible = true;
         this.loadSettings();
      }

   }

   public final String getMoreGamesName() {
      return this.moreGamesName;
   }

   private void loadSettings() {
      this.moreGamesName = FontUtil.getText(78);
      if (this.properties.containsKey("moregames.name")) {
         try {
            this.moreGamesName = (String)this.properties.get("moregames.name");
         } catch (Exception e) {
         }
      }

      int gameNumber;
      if (!this.properties.containsKey("moregames.url")) {
         // Pages are counted only when no single moregames.url is set. Game entries are numbered
         // from 1 and counting stops at the first missing name, so entries 1, 2 and 4 give two
         // game pages. One more is added for an operator page.
         for(gameNumber = 1; this.properties.containsKey("moregames.game." + gameNumber + ".name"); ++gameNumber) {
            ++this.gameCount;
         }

         if (this.properties.containsKey("moregames.operator.name")) {
            ++this.gameCount;
         }
      }

      this.colors = new int[6];
      if (this.properties.containsKey("moregames.color.game.bg")) {
         // Colours are hexadecimal strings without prefix, so "FF0000" parses to red. Defaults are
         // a black background and white text, with red behind the disabled operator page. A value
         // that is not valid hex throws NumberFormatException out of the constructor.
         this.colors[0] = Integer.parseInt((String)this.properties.get("moregames.color.game.bg"), 16);
      } else {
         this.colors[0] = 0;
      }

      if (this.properties.containsKey("moregames.color.game.desc")) {
         this.colors[1] = Integer.parseInt((String)this.properties.get("moregames.color.game.desc"), 16);
      } else {
         this.colors[1] = 16777215;
      }

      if (this.properties.containsKey("moregames.color.operator.bg")) {
         this.colors[2] = Integer.parseInt((String)this.properties.get("moregames.color.operator.bg"), 16);
      } else {
         this.colors[2] = 0;
      }

      if (this.properties.containsKey("moregames.color.operator.desc")) {
         this.colors[3] = Integer.parseInt((String)this.properties.get("moregames.color.operator.desc"), 16);
      } else {
         this.colors[3] = 16777215;
      }

      if (this.properties.containsKey("moregames.color.na.bg")) {
         this.colors[4] = Integer.parseInt((String)this.properties.get("moregames.color.na.bg"), 16);
      } else {
         this.colors[4] = 16711680;
      }

      if (this.properties.containsKey("moregames.color.na.desc")) {
         this.colors[5] = Integer.parseInt((String)this.properties.get("moregames.color.na.desc"), 16);
      } else {
         this.colors[5] = 16777215;
      }

      // Both flags change only when their key exists; anything other than the exact string "true"
      // turns them off, so "TRUE" counts as false.
      if (this.properties.containsKey("moregames.force.quit")) {
         if (((String)this.properties.get("moregames.force.quit")).equals("true")) {
            this.forceQuit = true;
         } else {
            this.forceQuit = false;
         }
      }

      if (this.properties.containsKey("moregames.device.platformrequest")) {
         if (((String)this.properties.get("moregames.device.platformrequest")).equals("true")) {
            this.canRequestPlatform = true;
            return;
         }

         this.canRequestPlatform = false;
      }

   }

   private boolean readDescriptor() {
      try {
         StringBuffer buffer = new StringBuffer();
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("mi"));
         int ch = 0;
         // A missing resource makes available throw, and the catch turns that into false, as for
         // an empty stream.
         if (stream.available() > 0) {
            while((ch = readUtf8Char(stream)) != -1) {
               buffer = buffer.append((char)ch);
            }

            stream.close();
            this.parseProperties(buffer.toString());
            String key;
            // With no moregames.url.jad.key the page is shown; with one, the application
            // properties must define that key.
            return (key = (String)this.properties.get("moregames.url.jad.key")) == null || this.app.getAppProperty(key) != null;
         }
         stream.close();
      } catch (Exception e) {
      }

      return false;
   }

   /**
    * Decodes one UTF-8 sequence of up to four bytes and returns its code point, or -1 at end of
    * stream, on a null stream or after an exception. Continuation bytes of the form 10xxxxxx fill
    * six bits each from the top down: C3 A9 gives (3 << 6) | 41 = 233. A byte that neither
    * continues a pending sequence nor starts a valid one clears the partial value and is skipped.
    */
   private static int readUtf8Char(InputStream stream) {
      int result = -1;
      if (stream == null) {
         return -1;
      } else {
         boolean done = false;

         try {
            int remaining = 0;
            int codePoint = 0;

            int read;
            while(!done && (read = stream.read()) != -1) {
               if (remaining > 0 && (read & 192) == 128) {
                  --remaining;
                  codePoint |= (read & 63) << remaining * 6;
                  if (remaining == 0) {
                     result = codePoint;
                     done = true;
                  }
               } else {
                  codePoint = 0;
                  remaining = 0;
                  if ((read & 128) == 0) {
                     result = read;
                     done = true;
                  } else if ((read & 224) == 192) {
                     remaining = 1;
                     codePoint = (read & 31) << 6;
                  } else if ((read & 240) == 224) {
                     remaining = 2;
                     codePoint = (read & 15) << 12;
                  } else if ((read & 248) == 240) {
                     remaining = 3;
                     codePoint = (read & 7) << 18;
                  }
               }
            }
         } catch (Exception e) {
         }

         return result;
      }
   }

   // parses "key=value" lines separated by CR LF
   private void parseProperties(String text) {
      StringBuffer keyBuffer = new StringBuffer();
      StringBuffer valueBuffer = new StringBuffer();
      int start = 0;
      int lineEnd = 0;

      // Each line ends at a CR, and the next is assumed to start two characters later, after an
      // LF; text after the last CR is ignored. For "a=b\r\nc=\r\n" the first pass stores a -> b
      // and sets start to 5. The second finds an empty value and stores nothing.
      while((lineEnd = text.indexOf(13, start)) != -1) {
         // The key is everything before the first '=' after the line start, so a value may itself
         // contain '='.
         int separator = text.indexOf(61, start);
         keyBuffer = keyBuffer.append(text.substring(start, separator));
         valueBuffer = valueBuffer.append(text.substring(separator + 1, lineEnd));
         if (valueBuffer.length() != 0) {
            this.properties.put(keyBuffer.toString(), valueBuffer.toString());
         }

         keyBuffer = new StringBuffer();
         valueBuffer = new StringBuffer();
         start = lineEnd + 2;
      }

   }

   /**
    * Draws either the exit notice or the current page, then the soft-key row, and always returns
    * false.
    */
   public final boolean paint(Graphics g) {
      g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
      g.setFont(FontUtil.fonts[3]);
      boolean showVisit;
      if (this.exitLines != null) {
         g.setColor(this.colors[0]);
         g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
         g.setColor(this.colors[1]);
         drawScrollingLines(g, this.exitLines, this.exitOffset, 0, 0, this.exitWidth, this.exitHeight);
      } else {
         // The selected index picks a game page while a name exists for it; past the game entries
         // it is the operator page. That page switches to the disabled colour pair when platform
         // requests are off.
         if (this.properties.containsKey("moregames.game." + (this.selected + 1) + ".name")) {
            g.setColor(this.colors[0]);
            g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
            g.setColor(this.colors[1]);
            if (this.gameIcon != null) {
               g.drawImage(this.gameIcon, (SpriteCache.screenWidth >> 1) - (this.gameIcon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
            }
         } else if (this.properties.containsKey("moregames.operator.name")) {
            if (this.canRequestPlatform) {
               g.setColor(this.colors[2]);
            } else {
               g.setColor(this.colors[4]);
            }

            g.fillRect(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
            if (this.canRequestPlatform) {
               g.setColor(this.colors[3]);
            } else {
               g.setColor(this.colors[5]);
            }

            if (this.gameIcon != null) {
               g.drawImage(this.gameIcon, SpriteCache.screenWidth - this.iconWidth, SpriteCache.screenHeight - this.iconHeight - this.gameIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
            }
         }

         drawScrollingLines(g, this.descLines, this.scroll, this.textX, this.textY, this.textWidth, this.textHeight);
      }

      showVisit = false;
      g.setColor(this.colors[1]);
      // The visit action shows when the page has a link or link key, or when a page without its
      // own link has an operator link to fall back on. With platform requests disabled it is
      // hidden outside the exit notice.
      if (this.properties.containsKey("moregames.game." + (this.selected + 1) + ".link") || this.properties.containsKey("moregames.game." + (this.selected + 1) + ".link.jad.key")) {
         showVisit = true;
      }

      if (!this.properties.containsKey("moregames.game." + (this.selected + 1) + ".link") && (this.properties.containsKey("moregames.operator.link") || this.properties.containsKey("moregames.operator.link.jad.key"))) {
         showVisit = true;
      }

      if (!this.canRequestPlatform && this.exitLines == null) {
         showVisit = false;
      }

      // left/right arrows from the soft key icon strip
      if (this.softKeyIcons != null && this.gameCount > 1 && this.exitLines == null) {
         g.setClip(0, 0, this.iconWidth, SpriteCache.screenHeight);
         g.drawImage(this.softKeyIcons, -(5 * this.iconWidth), (SpriteCache.screenHeight >> 1) - (this.iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
         g.setClip(SpriteCache.screenWidth - this.iconWidth, 0, this.iconWidth, SpriteCache.screenHeight);
         g.drawImage(this.softKeyIcons, SpriteCache.screenWidth - this.iconWidth - 4 * this.iconWidth, (SpriteCache.screenHeight >> 1) - (this.iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
      }

      if (showVisit) {
         // Cell 0 is the visit icon at the bottom left; without the strip or a link, the optional
         // moregames.text.visit string is drawn instead.
         if (this.softKeyIcons != null && this.linkUrl != null) {
            g.setClip(0, SpriteCache.screenHeight - this.iconHeight, this.iconWidth, this.iconHeight);
            g.drawImage(this.softKeyIcons, 0 * this.iconWidth, SpriteCache.screenHeight - this.iconHeight, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
            if (this.properties.containsKey("moregames.text.visit")) {
               g.drawString((String)this.properties.get("moregames.text.visit"), 0, SpriteCache.screenHeight - this.iconHeight, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Cell 1, the back icon, sits at the bottom right; the text fallback is right-aligned at the
      // screen edge.
      if (this.softKeyIcons != null) {
         g.setClip(SpriteCache.screenWidth - this.iconWidth, SpriteCache.screenHeight - this.iconHeight, this.iconWidth, this.iconHeight);
         g.drawImage(this.softKeyIcons, SpriteCache.screenWidth - this.iconWidth - 1 * this.iconWidth, SpriteCache.screenHeight - this.iconHeight, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setClip(0, 0, SpriteCache.screenWidth, SpriteCache.screenHeight);
         if (this.properties.containsKey("moregames.text.back")) {
            g.drawString((String)this.properties.get("moregames.text.back"), SpriteCache.screenWidth, SpriteCache.screenHeight - this.iconHeight, Graphics.TOP | Graphics.RIGHT);
         }
      }

      return false;
   }

   private static void drawScrollingLines(Graphics g, Vector lines, int offset, int x, int y, int width, int height) {
      if (lines != null) {
         int lineHeight;
         int totalHeight = (lineHeight = FontUtil.getFontHeight(3)) * lines.size();
         int rowCount = lines.size();
         if (totalHeight > height) {
            rowCount = lines.size() + 2;
         }

         int lineY = y - offset % lineHeight;
         int line = offset / lineHeight % rowCount;
         g.setClip(x, y, width, height);

         for(int row = 0; row < rowCount; ++row) {
            if (line < lines.size()) {
               g.drawString(lines.elementAt(line).toString(), SpriteCache.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            }

            lineY += lineHeight;
            ++line;
            if (line >= rowCount) {
               line = 0;
            }
         }

      }
   }

   /**
    * Prepares page gameIndex (icon strip, text box, page icon, link and wrapped description) and
    * always returns false.
    */
   private boolean loadGame(int gameIndex) {
      if (this.softKeyIcons == null) {
         try {
            this.softKeyIcons = Image.createImage("/mg/softkeyicons.png");
            this.iconWidth = this.softKeyIcons.getWidth() / 6;
            this.iconHeight = this.softKeyIcons.getHeight();
         } catch (Exception e) {
            this.softKeyIcons = null;
         }
      }

      // Without the strip, icon sizes fall back to the font height, so the text box still leaves
      // room for the text labels that paint draws instead.
      if (this.softKeyIcons == null) {
         this.iconWidth = this.iconHeight = FontUtil.getFontHeight(3);
      }

      this.textX = this.iconWidth;
      // The text box sits between the arrow columns: a 240 wide screen with 20 wide icons gives
      // 200, and wrapping uses 180.
      this.textWidth = SpriteCache.screenWidth - 2 * this.textX;
      this.textY = 4;
      this.textHeight = SpriteCache.screenHeight - (this.textY + this.iconHeight);
      String description = "";
      if (this.properties.containsKey("moregames.game." + (gameIndex + 1) + ".name")) {
         // The description can be null when the desc key is missing; the page then shows no
         // description.
         description = (String)this.properties.get("moregames.game." + (gameIndex + 1) + ".desc");

         try {
            this.gameIcon = Image.createImage("/mg/game" + (gameIndex + 1) + ".png");
            // The game icon is drawn at the top, so the text box moves below it and shrinks to
            // match.
            this.textY = this.gameIcon.getHeight() + 8;
            this.textHeight = SpriteCache.screenHeight - (this.textY + this.iconHeight);
         } catch (Exception e) {
            this.gameIcon = null;
         }

         // A link jad key overrides a direct link and is resolved through app.getAppProperty.
         this.linkUrl = (String)this.properties.get("moregames.game." + (gameIndex + 1) + ".link");
         if (this.properties.containsKey("moregames.game." + (gameIndex + 1) + ".link.jad.key")) {
            this.linkUrl = (String)this.properties.get("moregames.game." + (gameIndex + 1) + ".link.jad.key");
            this.linkUrl = this.app.getAppProperty(this.linkUrl);
         }
      } else if (this.properties.containsKey("moregames.operator.name")) {
         if (!this.canRequestPlatform) {
            // With platform requests disabled, the operator page shows the jarsize1 text instead
            // of the operator description.
            description = (String)this.properties.get("moregames.text.jarsize1");
         } else {
            description = (String)this.properties.get("moregames.operator.desc");
         }

         try {
            this.gameIcon = Image.createImage("/mg/operator.png");
            // The operator icon is drawn above the bottom icon row, so it shortens the text box
            // rather than moving it.
            this.textHeight = SpriteCache.screenHeight - (this.textY + this.iconHeight + this.gameIcon.getHeight());
         } catch (Exception e) {
            this.gameIcon = null;
         }

         this.linkUrl = (String)this.properties.get("moregames.operator.link");
         if (this.properties.containsKey("moregames.operator.link.jad.key")) {
            this.linkUrl = (String)this.properties.get("moregames.operator.link.jad.key");
            this.linkUrl = this.app.getAppProperty(this.linkUrl);
         }
      }

      this.descLines = null;
      if (description != null) {
         this.descLines = FontUtil.wrapText(description, FontUtil.fonts[3], this.textWidth - 20, null);
      }

      // Restarting with an 800 delay holds the text still for 27 update calls before it starts to
      // move.
      this.scroll = 0;
      this.scrollDelay = 800;
      return false;
   }

   /**
    * Runs once per tick. Each delay drops by 30 while it is positive; after that the offset grows
    * one pixel per call, but only while the wrapped text is taller than its box. The description
    * delay keeps counting down while there is no text.
    */
   public final void update() {
      if (this.descLines == null || this.scrollDelay > 0) {
         this.scrollDelay -= 30;
      } else if (this.descLines.size() * FontUtil.getFontHeight(3) > this.textHeight) {
         ++this.scroll;
      }

      if (this.exitLines == null || this.exitDelay > 0) {
         this.exitDelay -= 30;
      } else if (this.exitLines.size() * FontUtil.getFontHeight(3) > this.exitHeight) {
         ++this.exitOffset;
      }

   }

   /**
    * Polls keys each tick and always returns false. Outside the notice, 20 and 21 cycle the
    * selection with wraparound and reload the page. 23 leaves to screen 7 with screen 0 pushed. 24
    * or 22 follow the link when linkUrl is set.
    */
   public final boolean handleInput() {
      if (this.exitLines == null) {
         if (Keys.isPressed(20)) {
            if (this.selected > 0) {
               --this.selected;
            } else {
               this.selected = this.gameCount - 1;
            }

            this.loadGame(this.selected);
         }

         if (Keys.isPressed(21)) {
            if (this.selected < this.gameCount - 1) {
               ++this.selected;
            } else {
               this.selected = 0;
            }

            this.loadGame(this.selected);
         }

         if (Keys.isPressed(23)) {
            this.gameIcon = null;
            this.softKeyIcons = null;
            this.selected = 0;
            ScreenManager.clearScreens();
            HG.setScreen(7);
            ScreenManager.pushScreen(0);
            ScreenManager.requestRedraw();
         }

         if ((Keys.isPressed(24) || Keys.isPressed(22)) && this.linkUrl != null) {
            String exitText;
            // The notice needs forced quit, platform requests and exit text. It takes the full
            // screen and starts with the same 800 delay as descriptions.
            if (this.forceQuit && this.exitLines == null && this.canRequestPlatform && this.properties.containsKey("moregames.text.exitapp")) {
               // show the exit notice before leaving the application
               exitText = (String)this.properties.get("moregames.text.exitapp");
               this.exitScroll = 0;
               this.exitX = 0;
               this.exitWidth = SpriteCache.screenWidth;
               this.exitHeight = SpriteCache.screenHeight;
               this.exitLines = FontUtil.wrapText(exitText, FontUtil.fonts[3], this.exitWidth - 20, null);
               this.exitOffset = 0;
               this.exitDelay = 800;
            } else {
               this.openLink();
            }
         }
      } else {
         // On the notice, 23 discards it and returns to the page, while 24 or 22 confirm the link.
         if (Keys.isPressed(23)) {
            this.exitHeight = this.exitWidth = this.exitX = this.exitScroll = 0;
            this.exitLines = null;
         }

         if ((Keys.isPressed(24) || Keys.isPressed(22)) && this.canRequestPlatform) {
            this.openLink();
         }
      }

      return false;
   }

   /**
    * moregames.url replaces the page link, and the url jad key replaces both, but only when there
    * is at most one page. A true result from platformRequest, a forced quit or a thrown exception
    * each destroy the application.
    */
   private void openLink() {
      if (this.properties.containsKey("moregames.url")) {
         this.linkUrl = (String)this.properties.get("moregames.url");
      }

      String key;
      if ((key = (String)this.properties.get("moregames.url.jad.key")) != null && this.gameCount <= 1) {
         this.linkUrl = this.app.getAppProperty(key);
      }

      try {
         // The app is destroyed when the platform needs it to exit for the request, with force
         // quit, or when the request throws.
         if (this.app.platformRequest(this.linkUrl) || this.forceQuit) {
            HG.instance.destroyApp(true);
         }
      } catch (Exception e) {
         HG.instance.destroyApp(true);
      }
   }

   /**
    * With no pages, as when moregames.url is set, the link is followed at once and the screen
    * stack is reset to screen 0. Otherwise the first page is prepared, but only when the screen is
    * visible.
    */
   public final void open() {
      if (this.gameCount <= 0) {
         this.openLink();
         ScreenManager.clearScreens();
         ScreenManager.pushScreen(0);
         ScreenManager.requestRedraw();
      } else if (this.visible) {
         this.loadGame(0);
      }

   }
}
