/*
 * Lays out text in a box of fixed size, scrolls it when the content is larger than the box, and
 * paints the visible part. Callers get a style array from getPreset, add strings or Integer
 * spacers through addItem or setText, then call paint. addItem measures or wraps the text and
 * keeps a running content size in the int config. Each paint call advances the scroll offset,
 * clips to the box and draws the items it reaches. The three slots of state hold the int config,
 * the items and their style arrays, kept parallel by index, and scrolling waits out the pause
 * counters and stops while HG.paused is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
  /**
   * Builds a new 7-entry style array for presets 0 to 7 and returns null for any other number. [0]
   * holds the alignment flags that paint reads: 1 centres, 8 right-aligns, and 2 with 1 also
   * centres vertically; for example 20 & 13 = 4, which falls to left alignment. [3] is a font
   * index, [4] a border style for drawText, and [5] and [6] are two colours from the SpriteCache
   * table. addItem later fills [1] and [2].
   */
  public static int[] getPreset(int preset) {
    switch (preset) {
      case 0: {
        // The array is also kept in a static field, so that field holds the latest array built by
        // any case that assigns it.
        int[] out = presetScroll = new int[7];
        out[0] = 1;
        out[4] = 0;
        out[3] = 3;
        out[5] = SpriteCache.getTableValue(0);
        out[6] = SpriteCache.getTableValue(26);
        return out;
      }
      case 1: {
        int[] out = presetMarquee = new int[7];
        out[0] = 1;
        out[4] = 1;
        out[3] = 1;
        out[5] = SpriteCache.getTableValue(6);
        out[6] = SpriteCache.getTableValue(26);
        return out;
      }
      case 2: {
        int[] out = presetWrap = new int[7];
        out[0] = 20;
        out[4] = 0;
        out[3] = 3;
        out[5] = SpriteCache.getTableValue(5);
        out[6] = SpriteCache.getTableValue(5);
        return out;
      }
      case 3: {
        int[] out = presetStatic = new int[7];
        out[0] = 1;
        out[4] = 0;
        out[3] = 1;
        out[5] = SpriteCache.getTableValue(9);
        out[6] = SpriteCache.getTableValue(26);
        return out;
      }
      case 4: {
        int[] out = presetScroll = new int[7];
        out[0] = 1;
        out[4] = 0;
        out[3] = 3;
        out[5] = SpriteCache.getTableValue(7);
        out[6] = SpriteCache.getTableValue(26);
        return out;
      }
      case 5: {
        int[] out = presetScroll = new int[7];
        out[0] = 1;
        out[4] = 0;
        out[3] = 3;
        out[5] = SpriteCache.getTableValue(8);
        out[6] = SpriteCache.getTableValue(26);
        return out;
      }
      case 6: {
        int[] out = presetWrap = new int[7];
        out[0] = 17;
        out[4] = 0;
        out[3] = 3;
        out[5] = SpriteCache.getTableValue(5);
        out[6] = SpriteCache.getTableValue(5);
        return out;
      }
      case 7: {
        int[] out = presetWrap = new int[7];
        out[0] = 3;
        out[4] = 0;
        out[3] = 0;
        out[5] = SpriteCache.getTableValue(5);
        out[6] = SpriteCache.getTableValue(5);
        return out;
      }
    }
    return null;
  }

  private static int[] presetScroll, presetMarquee, presetWrap, presetStatic;

  /**
   * Slot 0 is the int config, slot 1 the Vector of items and slot 2 the Vector of their style
   * arrays, with the same index in both Vectors.
   */
  Object[] state = new Object[3];

  /**
   * Bits of options: 1 keeps each string on one line, 1 and 4 together lay strings in a row, 2
   * wraps the scroll offset, and 2 and 8 together centre short content vertically. The content
   * size and scroll steps start at 0, so paint draws nothing until an item is added.
   */
  public ScrollableText(int width, int height, int options, int arrowSprite) {
    // [0] flags, [1] arrow sprite, [2] width, [3] height, [4..5] scroll offset,
    // [6..7] scroll step, [8..9] content size
    int[] textCfg = new int[10];
    textCfg[0] = options;
    textCfg[2] = width;
    textCfg[3] = height;
    textCfg[1] = arrowSprite;

    Vector text = new Vector();
    Vector cfg = new Vector();
    this.state[0] = textCfg;
    this.state[1] = text;
    this.state[2] = cfg;
    // Zero pauses let scrolling start on the first paint.
    this.resetPause(0, 0);
  }

  /**
   * The style array is stored by reference and its [1] and [2] are overwritten, so items that
   * share one array also share the last measured width and height.
   */
  public final void addItem(Object item, int[] style) {
    int[] conf = (int[]) this.state[0];
    Vector items = (Vector) this.state[1];
    Vector cfg = (Vector) this.state[2];
    if (item instanceof String) {
      int lineHeight = FontUtil.getFontHeight(style[3]);
      // In single-line mode each string becomes exactly one entry, with every '|' character
      // removed.
      if ((conf[0] & 1) == 1) {
        String stripped = (String) item;
        if (((String) item).indexOf('|') >= 0) {
          StringBuffer buf = new StringBuffer();
          char[] chars = ((String) item).toCharArray();
          for (int k = 0; k < chars.length; ++k)
            if (chars[k] != '|') buf.append(chars[k]);

          stripped = buf.toString();
        }

        items.addElement(stripped);
        cfg.addElement(style);
        int width = FontUtil.stringWidth((String) item, FontUtil.fonts[style[3]]);
        style[1] = width;
        style[2] = lineHeight;
        // Items stack unless bits 1 and 4 are both set. When stacked, the content width is the
        // widest item and the heights add up; in a row, the widths add up and the height is the
        // tallest. For example, widths 40 and 60 with a line height of 12 give 60x24 stacked or
        // 100x12 in a row.
        if ((conf[0] & 5) != 5) {
          conf[8] = Math.max(conf[8], width);
          conf[9] += lineHeight;
        } else {
          conf[8] += width;
          conf[9] = Math.max(conf[9], lineHeight);
        }
      } else {
        int lineWidth = 0;
        int[] lineWidths = null;
        // A 10-entry style whose [7] is not -1 carries an icon sprite. The lines beside the icon
        // are narrowed by the icon width plus a 2-pixel gap; an icon 20 tall with a font 12 tall
        // narrows 20/12+1 = 2 lines.
        if (style.length == 10 && style[7] != -1) {
          lineWidths =
              new int
                  [SpriteCache.getSpriteHeight(style[7]) / FontUtil.getFontHeight(style[3])
                      + 1];
          for (int k = 0; k < lineWidths.length; ++k)
            lineWidths[k] = conf[2] - SpriteCache.getSpriteWidth(style[7]) - 2;
        }

        Vector lines =
            FontUtil.wrapText((String) item, FontUtil.fonts[style[3]], conf[2], lineWidths);
        // style[8] is the icon's vertical offset from its first line. For wrapped text it centres
        // the icon across the lines it spans, giving (2*12-20)>>1 = 2. For a single line it
        // centres against that line, giving (12-20)>>1 = -4, so the icon reaches above the line.
        if (style.length == 10 && style[7] != -1) {
          if (lines.size() > 1) {
            style[8] =
                ((SpriteCache.getSpriteHeight(style[7]) / FontUtil.getFontHeight(style[3]) + 1)
                            * FontUtil.getFontHeight(style[3])
                        - SpriteCache.getSpriteHeight(style[7]))
                    >> 1;
          } else {
            style[8] =
                (FontUtil.getFontHeight(style[3]) - SpriteCache.getSpriteHeight(style[7]))
                    >> 1;
          }
        }

        // Every wrapped line records the full box width as its width and the font height as its
        // height.
        style[1] = lineWidth = conf[2];
        style[2] = lineHeight;
        for (int k = 0; k < lines.size(); ++k) {
          items.addElement(lines.elementAt(k));
          cfg.addElement(style);
          conf[9] += lineHeight;
          // After the first line a copy with [7] = -1 takes over, so only the first line carries
          // the icon. The array the caller passed keeps its icon.
          if (style.length == 10 && style[7] != -1) {
            int[] copy = new int[style.length];
            System.arraycopy(style, 0, copy, 0, style.length);
            copy[7] = -1;
            style = copy;
          }
        }

        conf[8] = Math.max(conf[8], lineWidth);
      }
    } else if (item instanceof Integer) {
      // An Integer becomes a spacer of that height with no flags and zero width, so paint only
      // steps past it.
      int spacing = ((Integer) item).intValue();
      items.addElement(item);
      cfg.addElement(new int[] {0, 0, spacing});
      conf[9] += spacing;
    }
  }

  /** Replaces the contents by one text in the given style. */
  public final void setText(String text, int[] style) {
    int[] conf = (int[]) this.state[0];
    ((Vector) this.state[1]).removeAllElements();
    ((Vector) this.state[2]).removeAllElements();
    // Scroll offsets and pause counters keep their values; setOffset and resetPause set them.
    conf[8] = 0;
    conf[9] = 0;
    this.addItem(text, style);
  }

  public final void paint(Graphics g, int x, int y, int anchor) {
    int[] conf = (int[]) this.state[0];
    // Empty content skips all drawing, which also keeps the modulo below from dividing by zero.
    if (conf[8] != 0 && conf[9] != 0) {
      Vector text = (Vector) this.state[1];
      Vector cfg = (Vector) this.state[2];
      if (anchor != 0) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) x -= conf[2] / 2;
        else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) x -= conf[2];
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) y -= conf[3] / 2;
        else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) y -= conf[3];
      }

      if (!HG.paused) {
        // Horizontal overflow wins over vertical, and each pause counter must count down to zero
        // before its offset moves by the step in [6] or [7].
        if (conf[8] > conf[2]) {
          if (this.pauseX > 0) --this.pauseX;
          else conf[4] += conf[6];
        } else if (conf[9] > conf[3]) {
          if (this.pauseY > 0) --this.pauseY;
          else conf[5] += conf[7];
        }

        // Wrap mode folds the offset into the range from 0 up to the content size. For example,
        // with a width of 100, -30 becomes 70 and 130 becomes 30.
        if ((conf[0] & 2) == 2) {
          conf[4] %= conf[8];
          conf[5] %= conf[9];
          if (conf[4] < 0) conf[4] += conf[8];

          if (conf[5] < 0) conf[5] += conf[9];
        } else if ((conf[0] & 1) == 1) {
          if (conf[4] > conf[8]) conf[4] = -conf[8];
        } else {
          // Otherwise the offset is held between 0 and the content size minus the box size.
          conf[4] = MathUtil.clamp(conf[4], 0, conf[8] - conf[2]);
          conf[5] = MathUtil.clamp(conf[5], 0, conf[9] - conf[3]);
        }
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipH = g.getClipHeight();
      int clipW = g.getClipWidth();
      int offsetX = Math.max(clipX, x);
      int offsetY = y;
      // The usable width is the box width, cut at the right edge of the current clip measured from
      // x.
      int availW = Math.min(clipX - x + clipW, conf[2]);
      int availH = conf[3];
      if (availW > 0 && availH > 0) {
        // Content that is shorter than the box is moved down to centre it. For example, a box 60
        // tall with content 24 tall moves down 18.
        if ((conf[0] & 10) == 10) {
          int targetY = offsetY + (availH - conf[9]) / 2;
          if (targetY > y) offsetY = targetY;
        }

        // The clip is narrowed for drawing and restored once drawing ends.
        g.setClip(
            Math.max(clipX, x),
            Math.max(clipY, y),
            Math.min(clipX - x + clipW, conf[2]),
            Math.min(clipY - y + clipH, conf[3]));
        // A zero horizontal step selects the stacked layout, which skips items by their height
        // [2]; any other step selects the row layout, which uses their width [1].
        if (conf[6] == 0) {
          int target = conf[5];
          int targetMax = conf[5] + conf[3];
          int offset = -target;
          int arrowHeight = SpriteCache.getSpriteHeight(conf[1]);
          int bulletLeft = 0;
          int iconIdx = -1;
          int bulletSprite = -1;
          for (int k = 0; k < text.size(); ++k) {
            Object elem = text.elementAt(k);
            int[] itemConf = (int[]) cfg.elementAt(k);
            // The number of indented lines uses the same formula as addItem, so the lines that
            // were narrowed are the ones that get shifted.
            if (itemConf.length == 10 && itemConf[7] != -1) {
              bulletLeft =
                  SpriteCache.getSpriteHeight(itemConf[7]) / FontUtil.getFontHeight(itemConf[3])
                      + 1;
              iconIdx = k;
              bulletSprite = itemConf[7];
            }

            // Items lying wholly above the top of the box are skipped without being drawn.
            if (offset + itemConf[2] < 0) {
              offset += itemConf[2];
            } else {
              int lineY = offset + offsetY;
              if (elem instanceof String) {
                int alignType;
                int textX;
                // itemConf[0] & 13 equal to 1 centres, 8 right-aligns, and any other value
                // left-aligns; bit 2 with centring also centres the line in the box's height.
                switch (itemConf[0] & 13) {
                  case 1:
                    textX = offsetX + (availW >> 1);
                    alignType = Graphics.TOP | Graphics.HCENTER;
                    if ((itemConf[0] & 2) == 2) {
                      lineY +=
                          (availH >> 1) - (FontUtil.getFontHeight(itemConf[3]) >> 1);
                    }
                    break;
                  case 8:
                    textX = offsetX + availW;
                    alignType = Graphics.TOP | Graphics.RIGHT;
                    break;
                  default:
                    textX = offsetX;
                    alignType = Graphics.TOP | Graphics.LEFT;
                    break;
                }

                // draw bullet
                if (bulletLeft > 0) {
                  if (k == iconIdx) {
                    SpriteCache.drawSpriteFrame(
                        g, textX, lineY + itemConf[8], itemConf[7], itemConf[9]);
                  }
                  textX += SpriteCache.getSpriteWidth(bulletSprite) + 2;
                  --bulletLeft;
                }

                // draw text
                drawText(
                    g,
                    textX,
                    lineY,
                    (String) elem,
                    itemConf[3],
                    alignType,
                    itemConf[4],
                    itemConf[5],
                    itemConf[6]);
              }

              offset += itemConf[2];
              // The loop stops once the running offset passes targetMax.
              if (offset > targetMax) {
                break;
              }
            }
          }
          // The clip is restored before the arrows are drawn, so they can lie outside the box.
          g.setClip(clipX, clipY, clipW, clipH);
          if (!HG.paused) {
            // Both arrows sit near the bottom centre of the screen, on either side of it. Frame 7
            // shows when the text has been scrolled down, and frame 8 shows while content remains
            // below the box.
            int arrowY = SpriteCache.screenHeight - 2;
            if (conf[5] > 0) {
              SpriteCache.drawSpriteFrame(
                  g, (SpriteCache.screenWidth >> 1) - arrowHeight / 2, arrowY, conf[1], 7);
            }

            if (conf[3] < conf[9] - conf[5]) {
              SpriteCache.drawSpriteFrame(
                  g, (SpriteCache.screenWidth >> 1) + arrowHeight / 2, arrowY, conf[1], 8);
            }
          }
        } else {
          int target = conf[4];
          int targetMax = conf[4] + conf[2];
          int offset = -target;
          int k;

          for (k = 0; k < text.size(); ++k) {
            Object elem = text.elementAt(k);
            int[] itemConf = (int[]) cfg.elementAt(k);
            if (offset + itemConf[1] < 0) {
              offset += itemConf[1];
            } else {
              int posX = offsetX;
              int posY = offsetY;
              if (elem instanceof String) {
                int textAnchor;
                int textX;
                switch (itemConf[0] & 13) {
                  case 1:
                    textX = posX + (availW >> 1);
                    textAnchor = Graphics.TOP | Graphics.HCENTER;
                    if ((itemConf[0] & 2) == 2) {
                      posY += (availH >> 1) - (FontUtil.getFontHeight(itemConf[3]) >> 1);
                    }
                    break;
                  case 8:
                    textX = posX + availW;
                    textAnchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                  default:
                    textX = posX;
                    textAnchor = Graphics.TOP | Graphics.LEFT;
                    break;
                }

                // When the content is wider than the box, each item's alignment is replaced by its
                // running offset with a left anchor, so the row scrolls as one strip.
                if (conf[2] < conf[8]) {
                  textX = offset + offsetX;
                  textAnchor = Graphics.TOP | Graphics.LEFT;
                }

                drawText(
                    g,
                    textX,
                    posY,
                    (String) elem,
                    itemConf[3],
                    textAnchor,
                    itemConf[4],
                    itemConf[5],
                    itemConf[6]);
              }

              offset += itemConf[1];
              if (offset > targetMax) {
                break;
              }
            }
          }

          g.setClip(clipX, clipY, clipW, clipH);
        }
      }
    }
  }

  /**
   * The horizontal offset always returns to 0 and the vertical one takes y. Paint clamps or wraps
   * the new value on its next unpaused call.
   */
  public final void setOffset(int x, int y) {
    int[] conf = (int[]) this.state[0];
    conf[4] = 0;
    conf[5] = y;
  }

  /**
   * Counts the paint calls left before horizontal scrolling moves.
   */
  private int pauseX;

  /**
   * Clears the horizontal pause and delays vertical scrolling by y paint calls.
   */
  public final void resetPause(int x, int y) {
    this.pauseX = 0;
    this.pauseY = y;
  }

  /**
   * Turns the anchor into a top-left point, then draws every pass with TOP|LEFT.
   */
  private static void drawText(
      Graphics g,
      int anchorX,
      int anchorY,
      String text,
      int font,
      int align,
      int borderStyle,
      int borderColor,
      int color) {
    if (text == null) {
      return;
    }
    int x = anchorX, y = anchorY;
    switch (align & 0xf0) {
      case Graphics.VCENTER:
        y -= FontUtil.getFontHeight(font) >> 1;
        break;
      case Graphics.BOTTOM:
        y -= FontUtil.getFontHeight(font);
        break;
    }

    Font f = FontUtil.fonts[font];
    g.setFont(f);

    // HCENTER subtracts half the string width and RIGHT subtracts all of it. For example, a
    // 50-pixel string centred at 100 starts at 75.
    switch (align & 0xf) {
      case Graphics.HCENTER:
        x -= f.stringWidth(text) >> 1;
        break;
      case Graphics.RIGHT:
        x -= f.stringWidth(text);
        break;
    }

    // Style 1 draws a +1,+1 shadow in color under the text. Style 2 draws the shadow in
    // borderColor and the text in color, then returns. Style 3 draws an outline at all eight
    // neighbours in color. Any other value draws only the final pass.
    switch (borderStyle) {
      case 1:
        g.setColor(color);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        {
          g.setColor(borderColor);
          g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
          g.setColor(color);
          g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
          return;
        }
      case 3:
        g.setColor(color);
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        break;
    }

    // This final pass, in borderColor, runs for every style except 2.
    g.setColor(borderColor);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Counts the paint calls left before vertical scrolling moves.
   */
  private int pauseY;

  /**
   * Returns the box height, not the content height.
   */
  public final int getHeight() {
    int[] conf = (int[]) this.state[0];
    return conf[3];
  }

  /**
   * The result is negative when the content fits inside the box.
   */
  public final int getMaxScroll() {
    int[] textCfg = (int[]) this.state[0];
    return textCfg[9] - textCfg[3];
  }
}
