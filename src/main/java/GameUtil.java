/*
 * Static helpers for a 208x208 screen: a bounded random integer, a rectangle overlap test, and
 * drawing routines for blinking arrows, outlined and centred text, digit strips cut from a number
 * image, framed panels, a lit border that runs around a rectangle, and strip wipe transitions.
 * Several routines read shared state from GameCanvas: frameCounter drives animation, random
 * supplies numbers, numberSmallImage holds the digit glyphs, and layoutMode picks the panel style.
 * Most routines reset the clip to the full screen first, because drawNumber, drawDigit and
 * drawFade leave it narrowed. drawCenteredText builds its frame with drawPanel.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtil {

  /**
   * 随机取模 返回 0 到 modulus - 1
   */
  public static int randomInt(int modulus) {
    // A modulus of 0 returns 0 instead of dividing by zero.
    if (modulus == 0) {
      return 0;
    }
    // The remainder of nextInt lies between -(|m|-1) and |m|-1, and abs folds it into 0..|m|-1;
    // for example, modulus 4 gives 0 to 3.
    return Math.abs(GameCanvas.random.nextInt() % modulus);
  }

  // 矩形碰撞测试的变种算法
  /**
   * 两个矩形的碰撞测试
   */
  public static byte collides(int rectA[], int rectB[]) {
    if ((rectA == null) || (rectB == null)) {
      return 0;
    }
    // Rectangles are {x, y, w, h}. Each axis compares twice the distance between centres,
    // 2(ax-bx)+aw-bw, with the sum of the sizes. The test is strict, so edges that only touch do
    // not collide: A={0,0,10,10} and B={10,0,10,10} give |20| < 20, false; with B at x=9, 18 < 20
    // gives 1.
    if ((Math.abs(((rectA[0] - rectB[0]) << 1) + rectA[2] - rectB[2]) < rectA[2] + rectB[2])
        && (Math.abs(((rectA[1] - rectB[1]) << 1) + rectA[3] - rectB[3]) < rectA[3] + rectB[3])) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Draws a blinking arrow made of fanned lines. Style 0 points left, style 1 points right.
   */
  public static void drawEdgeLines(Graphics g, int x, int y, int style) {
    g.setClip(0, 0, 208, 208);
    // frameCounter & 7 cycles 0..7, and |4 - it| gives the triangle 4,3,2,1,0,1,2,3. Shifted by 4
    // it subtracts 64 down to 0, so the grey runs from 191 up to 255 and back.
    int i2 = 255 - (Math.abs(4 - (GameCanvas.frameCounter & 7)) << 4); // & 7 取模，算术运算
    g.setColor(i2, i2, i2);

    switch (style) {
      case 0:
        // The same triangle value a bounds the fan to 9-2a lines: one line when a is 4, nine when
        // a is 0. The fan widens as the grey brightens. In style 0 the lines meet at (x, y+4), so
        // the tip is on the left; in style 1 they meet at (x+10, y+4), on the right.
        for (int j = Math.abs(4 - (GameCanvas.frameCounter & 7)); j < 9 - Math.abs(4 - (GameCanvas.frameCounter & 7)); j++) {
          g.drawLine(x, y + 4, x + 10, y + j);
        }
        return;

      case 1:
        for (int k = Math.abs(4 - (GameCanvas.frameCounter & 7)); k < 9 - Math.abs(4 - (GameCanvas.frameCounter & 7)); k++) {
          g.drawLine(x, y + k, x + 10, y + 4);
        }
        return;
    }
  }

  /**
   * Draws text with an outline effect: the text is drawn at four surrounding offsets in textColor, then once
   * at the center in bgColor.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int bgColor, int textColor) {
    // 画文字阴影
    g.setColor(textColor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    // 画文字
    g.setColor(bgColor);
    // The centre copy is drawn last so it covers the inner halves of the four offset copies.
    g.drawString(text, x, y, anchor);
  }

  /**
   * Draws a non-negative t right-aligned in a field of length cells, each 8 px wide, starting at
   * dx. The clip is set to one 8x9 cell, and the glyph strip is shifted left by 8*digit so only
   * that glyph shows. For t=305 and length 4: 5 goes at dx+24, 0 at dx+16, 3 at dx+8, and the cell
   * at dx is left alone. A negative t draws nothing.
   */
  public static void drawNumber(Graphics g, int t, int dx, int dy, int length) {
    int digit;
    if (t == 0) {
      // Zero needs its own case because the loop would draw no digit; the unshifted image shows
      // glyph 0 in the last cell.
      g.setClip(dx + ((length - 1) << 3), dy, 8, 9);
      g.drawImage(GameCanvas.numberSmallImage, dx + ((length - 1) << 3), dy, Graphics.TOP | Graphics.LEFT);
    } else {
      while (t > 0) {
        digit = t % 10; // 取出当前数位
        g.setClip(dx + ((length - 1) << 3), dy, 8, 9);
        // 由数字的宽度和间隔 8 控制
        g.drawImage(GameCanvas.numberSmallImage, dx + ((length - 1) << 3) - (digit << 3), dy, Graphics.TOP | Graphics.LEFT);
        t /= 10;
        // Each digit moves one cell left; a number with more digits than length keeps drawing left
        // of dx.
        length--;
      }
    }
  }

  // 画数字图中下标为 10 的字符
  public static void drawDigit(Graphics g, int dx, int dy) {
    g.setClip(dx, dy, 8, 9);
    // Shifting by 10 cells of 8 px exposes the eleventh glyph in the strip.
    g.drawImage(GameCanvas.numberSmallImage, dx - (10 << 3), dy, Graphics.TOP | Graphics.LEFT);
  }

  // 居中展示文本
  public static void drawCenteredText(Graphics g, String text, Font font) {
    // The text is centred in the 208 square, and the panel adds 8 px on every side. For text 100
    // wide and 16 high, the text sits at (54,96) and the panel at (46,88), 116x32.
    drawPanel(g, GameCanvas.layoutMode, ((208 - font.stringWidth(text)) >> 1) - 8, ((208 - font.getHeight()) >> 1) - 8, font.stringWidth(text) + 16, font.getHeight() + 16);
    g.setColor(0xf8b850);
    g.setFont(font);
    g.drawString(text, (208 - font.stringWidth(text)) >> 1, (208 - font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 沿矩形 (dx, dy, l, t1) 的边框循环移动的两串渐变光点，每串 12 个点
   */
  public static void drawStripes(Graphics g, int dx, int dy, int l, int t1) {
    g.setClip(0, 0, 208, 208);
    // 清除剪切
    int s = 0;
    for (int j = 0; j < 2; j++) {
      if (j == 0) {
        // The head advances 4 px per frame, so ((l+t1)>>1) frames cover the perimeter 2(l+t1).
        s = (GameCanvas.frameCounter % (l + t1 >> 1)) << 2;
      } else if (j == 1) {
        // A lead of (l+t1)>>2 frames is l+t1 px, half the perimeter, so the second chain runs
        // opposite the first.
        s = ((GameCanvas.frameCounter + (l + t1 >> 2)) % (l + t1 >> 1)) << 2;
      }
      for (int k = 0; k < 12; k++) {
        // 颜色由青色逐渐变白
        g.setColor(0xffff + ((17 * k) << 16));
        // s walks the top edge left to right, the right edge down, the bottom right to left, and
        // the left edge up. The head point (k==0) is drawn one pixel shorter than the trail.
        if (s < l) {
          if (k == 0) {
            g.drawLine((dx + s), dy, (dx + s), dy + 1);
          } else {
            g.drawLine((dx + s), dy - 1, (dx + s), dy + 1);
          }
        } else if (s < l + t1) {
          if (k == 0) {
            g.drawLine((dx + l) - 1, dy + (s - l), dx + l, dy + (s - l));
          } else {
            g.drawLine((dx + l) - 1, dy + (s - l), dx + l + 1, dy + (s - l));
          }
        } else if (s < (l << 1) + t1) {
          if (k == 0) {
            g.drawLine((dx + l) - (s - l - t1), (dy + t1) - 1, (dx + l) - (s - l - t1), dy + t1);
          } else {
            g.drawLine((dx + l) - (s - l - t1), (dy + t1) - 1, (dx + l) - (s - l - t1), dy + t1 + 1);
          }
        } else {
          if (k == 0) {
            g.drawLine(dx, dy + (l + t1 << 1) - s, dx + 1, dy + (l + t1 << 1) - s);
          } else {
            g.drawLine(dx - 1, dy + (l + t1 << 1) - s, dx + 1, dy + (l + t1 << 1) - s);
          }
        }
        // Each trailing point sits one pixel behind the last, wrapping: s=0 becomes perimeter-1.
        s = (s + (l + t1 << 1) - 1) % (l + t1 << 1);
      }
    }
  }

  // 画底框
  public static void drawPanel(Graphics g, int style, int dx, int dy, int l, int t) {
    // 清剪切
    g.setClip(0, 0, 208, 208);
    // Styles 0 to 3 give four frame looks; any other style draws nothing.
    switch (style) {
      case 0:
        g.setColor(0xffffff);
        g.fillRoundRect(dx, dy, l, t, 1, 1);
        g.setColor(0x8c5129);
        g.drawRoundRect(dx, dy, l, t, 1, 1);
        g.setColor(0xfff3a5);
        g.drawRoundRect(dx + 1, dy + 1, l - 2, t - 2, 1, 1);
        g.setColor(0xc68a52);
        g.drawRoundRect(dx + 2, dy + 2, l - 4, t - 4, 1, 1);
        return;

      case 1:
        g.setColor(0x905028);
        g.fillRect(dx + 1, dy + 1, l - 2, t - 2);

        g.setColor(0xc88850);
        g.fillRect(dx, dy + 2, 2, t - 4);
        g.fillRect(dx + 2, dy, l - 4, 2);
        g.fillRect(dx + 1, dy + 1, 2, 2);

        g.setColor(0x583020);
        // 下方和右方，阴影部分
        g.fillRect((dx + l) - 2, dy + 2, 2, t - 4);
        g.fillRect(dx + 2, (dy + t) - 2, l - 4, 2);
        g.fillRect((dx + l) - 3, (dy + t) - 3, 2, 2);
        return;

      case 2:
        g.setColor(0x583020);
        g.fillRect(dx + 2, dy + 2, l - 4, t - 4);
        g.setColor(0);
        g.drawRect(dx + 1, dy + 1, l - 1, t - 1);
        g.setColor(0x905028);
        g.drawRoundRect(dx, dy, l, t, 1, 1);
        return;

      case 3:
        g.setColor(0x905028);
        g.fillRoundRect(dx, dy, l, t, 1, 1);
        g.setColor(0xf8f0a0);
        g.drawRoundRect(dx + 1, dy + 1, l - 2, t - 2, 1, 1);
        g.setColor(0xca8d54);
        g.drawRoundRect(dx + 2, dy + 2, l - 4, t - 4, 1, 1);
        return;
    }
  }

  // 画条状擦除过渡
  public static void drawFade(Graphics g, int x, int y, int w, int h, int color, int s) {
    g.setClip(x, y, w, h);
    g.setColor(color);

    // 26 px is one eighth of the screen. For positive s, a solid block ends at (9-s)*26, with
    // narrowing bars to its right. At s=9 the solid edge is at 0, with bars at 3 (19 wide), 32 (13
    // wide) and 61 (6 wide); at s=1 the block reaches 208 and covers the screen.
    if (s > 0) {
      g.fillRect(((11 - s) * 26) + 9, 0, 6, 208);
      g.fillRect(((10 - s) * 26) + 6, 0, 13, 208);
      g.fillRect(((9 - s) * 26) + 3, 0, 19, 208);
      g.fillRect(((9 - s) * 26) + -208, 0, 208, 208);
      return;
    }
    if (s == 0) {
      g.fillRect(0, 0, 208, 208);
      return;
    }
    // For negative s, the solid block starts at (11+s)*26-9, with thinner bars to its left. At
    // s=-8 it starts at 69 with bars at 0, 23 and 46; at s=-1 it starts at 251, off screen.
    if (s < 0) {
      g.fillRect((8 + s) * 26, 0, 3, 208);
      g.fillRect((9 + s) * 26 - 3, 0, 9, 208);
      g.fillRect((10 + s) * 26 - 6, 0, 16, 208);
      g.fillRect((11 + s) * 26 - 9, 0, 217, 208);
    }
  }

}
