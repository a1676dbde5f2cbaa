/*
 * Holds text as lines, wrapped to the width when flag 32 is set and otherwise one normalized line,
 * and draws them inside a width × height box. Drawing supports alignment, vertical centring, an
 * outline or drop shadow, and horizontal scrolling when the first line is wider than the box.
 * Flags are bit masks: the constructor checks them in either flag set, while draw uses only the
 * set chosen by isSelected. draw advances scrollOffset on every call, so the scroll speed is
 * counted in draw calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel {
	/**
	 * 文本按切片分割至列表中
	 */
	private Vector lines;
	/**
	 * 容器宽度
	 */
	private int width;
	/**
	 * 容器高度
	 */
	public int height;
	/**
	 * 文本格式：正常
	 */
	private int normalFlags;
	/**
	 * 文本格式：选中
	 */
	private int selectedFlags;
	/**
	 * 字体索引
	 */
	private int fontIndex;
	/**
	 * 文本滚动速度
	 */
	private int scrollSpeed = 0;
	/**
	 * 文本滚动偏移
	 */
	public int scrollOffset;

	TextLabel(String text, int width, int height, int fontIndex, int normalFlags, int selectedFlags) {
		this.width = width;
		this.height = height;
		this.normalFlags = normalFlags;
		this.selectedFlags = selectedFlags;
		this.fontIndex = fontIndex;
		this.scrollOffset = 0;
		// A scroll flag in either flag set turns scrolling on, and draw applies the shift whenever
		// scrollSpeed is not 0.
		if (this.hasFlag(16)) {
			// 滚动
			this.scrollSpeed = -2;
		}
		if (text != null) {
			if (this.hasFlag(32)) {
				// 换行
				this.lines = FontUtil.wrapText(text, FontUtil.fonts[fontIndex], width, null);
			} else {
				// 不换行
				this.lines = new Vector(1);
				this.lines.addElement(FontUtil.normalize(text));
			}
			// Height -1 means fit the lines: 3 lines of a 12 px font give 3*12+3 = 39. A null text
			// leaves lines null and height unchanged, and draw then paints nothing.
			if (this.height == -1) {
				// 自动调整高度
				this.height = this.lines.size() * FontUtil.getFontHeight(fontIndex) + 3;
			}
		}
	}

	/**
	 * 主绘制方法
	 */
	public final void draw(Graphics graphics, int posX, int posY, int textColor, int bgColor, boolean isSelected) {
		if (this.lines == null || this.lines.size() == 0) {
			return;
		}
		int lineHeight = FontUtil.getFontHeight(this.fontIndex);
		Font font = FontUtil.fonts[this.fontIndex];
		int top = posY;
		int w = this.width;
		int height = this.height;
		int textHeight = this.lines.size() * lineHeight;
		int flags;
		// From here on only the flag set for the current selection state is used. Example for
		// centring: height 40 with 2 lines of 12 px moves the text down by 8.
		if (hasBits(flags = (isSelected ? this.selectedFlags : this.normalFlags), 8)) {
			// 包含垂直居中属性
			top += (height - textHeight) / 2;
		}

		// 获取第一行文本宽度
		// 文本超出长度，自动滚动切片。
		final int firstWidth = FontUtil.stringWidth((String) this.lines.elementAt(0), font);
		boolean alignLeft = hasBits(flags, 1);
		boolean alignRight = hasBits(flags, 2);
		boolean alignCenter = hasBits(flags, 4);// 居中
		boolean scroll = hasBits(flags, 16);// 滚动
		int x = 0;
		final int scrollSpeed = this.scrollSpeed;
		boolean scrolling = false;
		int gap = -1;
		if (scroll) {
			// 计算切片长度
			int threshold = firstWidth - w + 20;
			int scrollOffset;
			if ((scrollOffset = this.scrollOffset) < 0) {
				scrollOffset = -scrollOffset;
			}
			if (firstWidth > w) {
				scrolling = true;
				if (scrollOffset >= threshold) gap = firstWidth + 20;
			}
		}
		graphics.setFont(font);
		final int baseY = top;
		for (int i = 0; i < this.lines.size(); ++i) {
			final int lineWidth = FontUtil.stringWidth((String) this.lines.elementAt(i), font);
			// Alignment precedence is left, then right, then centre; with none of them set, x
			// keeps its earlier value.
			if (alignLeft) {
				x = posX + 1;
			} else if (alignRight) {
				x = posX + (w - lineWidth);
			} else if (alignCenter) {
				// Centred lines wider than the box start at its left edge rather than off its left
				// side.
				if ((x = posX + (w - lineWidth >> 1)) < posX) {
					x = posX;
				}
			}
			// All lines shift left by scrollOffset; once the trailing copy's start reaches posX,
			// the offset restarts at 0.
			if (scrollSpeed != 0) {// 滚动动画
				x -= this.scrollOffset;
				if (lineWidth > w && x + gap <= posX && gap != -1) {
					this.scrollOffset = 0;
				}
			}
			this.drawLine((String) this.lines.elementAt(i), x, baseY + i * lineHeight, posX, posY, textColor, bgColor,
					graphics, flags);
			if (gap > 0) {
				this.drawLine((String) this.lines.elementAt(i), x + gap, baseY + i * lineHeight, posX, posY, textColor,
						bgColor, graphics, flags);
			}
		}
		if (scrolling && scrollSpeed != 0) {
			// scrollSpeed is -2, so the offset grows by 2 per draw while the first line overflows.
			this.scrollOffset -= scrollSpeed;
		}
	}

	private boolean hasFlag(int flag) {
		// True if every bit of flag is set in either the normal or the selected flags.
		return (this.normalFlags & flag) == flag || (this.selectedFlags & flag) == flag;
	}

	/**
	 * 位运算快速判断
	 *
	 * @param bitValue 目标值
	 * @param bitMask  二进制标识
	 * @return 是否满足条件
	 */
	private static boolean hasBits(int bitValue, int bitMask) {
		return (bitValue & bitMask) == bitMask;
	}

	/**
	 * 单行文本绘制，尺寸不足即自动裁切
	 */
	private void drawLine(String text, int x, int y, int boxX, int boxY, int textColor, int bgColor, Graphics graphics,
						  int flags) {
		// Flag 2048 leaves the clip untouched; 1024 narrows the caller's clip to the box and
		// restores it afterwards; otherwise the clip is replaced by the box and stays set after
		// return.
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		int viewWidth = this.width;
		int viewHeight = this.height;
		boolean hasStroke = hasBits(flags, 128);
		boolean useDarkFill = hasBits(flags, 512);
		boolean needClipRestore = hasBits(flags, 1024);
		boolean skipClipping = hasBits(flags, 2048);
		if (!skipClipping) {
            if (needClipRestore) {
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipW = graphics.getClipWidth();
                clipH = graphics.getClipHeight();
                graphics.clipRect(boxX, boxY, viewWidth, viewHeight);//剪切屏幕
            } else {
                graphics.setClip(boxX, boxY, viewWidth, viewHeight);
            }
        }
		// An empty clip, for example a box that does not overlap the narrowed clip, skips all
		// drawing.
		if (graphics.getClipHeight() > 0) {
			int strokeColor = bgColor;
			// Flag 512 uses color 0 instead of bgColor for the outline; without 128 it draws a
			// single copy offset by (1,1) as a drop shadow.
			if (useDarkFill) strokeColor = 0;
			if (hasStroke) {
				// 描边可见性处理 描边8个方向
				graphics.setColor(strokeColor);//直接设置
				// The eight offsets form a 1 px outline in the stroke color.
				graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
			} else if (useDarkFill) {
				graphics.setColor(strokeColor);
				graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			// 文本可见性处理
			graphics.setColor(textColor);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		// 边界恢复
		if (needClipRestore && !skipClipping) {//不跳过 → 恢复原裁剪区
			graphics.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
