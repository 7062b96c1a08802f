/*
 * Splits a string into lines that fit the box, using the current font's widths. Each line is
 * stored in segments as a pair of first and last character positions, and lineStarts marks where
 * each page begins, a page being linesPerPage lines or text ended by /p. drawLine draws one page
 * centred vertically, and drawAll draws every line centred horizontally. setSize and setFont
 * recompute the limits and rewrap any current text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextWrapper {

    private String text;
    private int length;
    private int width;
    private int height;
    /**
     * Face 64 is FACE_PROPORTIONAL, with plain style and medium size.
     */
    private Font font = Font.getFont(64, 0, 0);
    private int linesPerPage;
    private int maxWidth;
    private int lineCount;
    private int[] lineStarts, segments;
    private int lineWidth, wordLen, wordWidth, pos;
    private int lineChars, totalLines, segIndex, lineIndex;

    public TextWrapper() {
        setSize(24, 22);
    }

    public void clear() {
        text = null;
        lineStarts = null;
        segments = null;
    }

    /**
     * Two pixels of margin on each side, and each line takes the font height plus 2. For example,
     * height 22 with font height 8 gives 20 / 10 = 2 lines per page.
     */
    private void reflow() {
        maxWidth = width - 4;
        linesPerPage = (height - 2) / (font.getHeight() + 2);
        if (text != null) {
            wrap(text);
        }
    }

    /**
     * Ends the current line at pos - 2 * backup and starts the next at pos + 1. backup 1 serves
     * "/n" with pos on the n, so the two-character marker is excluded: in "ab/nc", pos 3 ends the
     * line at 1 and starts the next at 4.
     */
    private void addBreak(int backup) {
        lineChars++;
        lineWidth = 0;
        segments[++segIndex] = pos - (backup << 1);
        segments[++segIndex] = pos + 1;
        // lineChars counts lines on the current page; a full page records where the next one
        // begins.
        if (lineChars == linesPerPage) {
            lineCount++;
            totalLines += lineChars;
            lineStarts[++lineIndex] = totalLines;
            lineChars = 0;
        }
    }

    // "/n" forces a line break, "/p" a page break
    public void wrap(String source) {
        text = source;
        length = source.length();
        // Sized for the worst case of one line per character.
        lineStarts = new int[length + 2];
        segments = new int[(length << 1) + 1];
        pos = 0;
        wordLen = 0;
        wordWidth = 0;
        lineWidth = 0;
        lineChars = 0;
        totalLines = 0;
        segIndex = 0;
        lineIndex = 0;
        lineStarts[lineIndex] = 0;
        segments[segIndex] = 0;
        lineCount = 0;
        while (pos < length) {
            String current = source.substring(pos, pos + 1);
            // Runs of characters from A to z in code order count as words, which also takes in the
            // characters [ \ ] ^ _ and `.
            if (current.compareTo("A") >= 0 && current.compareTo("z") <= 0) {
                wordLen = 1;
                while (pos + wordLen < length
                        && source.substring(pos + wordLen, pos + wordLen + 1).compareTo("A") >= 0
                        && source.substring(pos + wordLen, pos + wordLen + 1).compareTo("z") <= 0) {
                    wordLen++;
                }
                wordWidth = font.substringWidth(source, pos, wordLen);
                // A word wider than a whole line is placed one character at a time, breaking
                // wherever the next character would overflow.
                if (wordWidth > maxWidth) {
                    int i = 0;
                    while (i < wordLen) {
                        String ch = source.substring(pos, pos + 1);
                        wordWidth = font.stringWidth(ch);
                        if (lineWidth + wordWidth > maxWidth) {
                            // Stepping back makes the line end on the previous character and the
                            // new line start on the current one.
                            pos--;
                            addBreak(0);
                            pos++;
                            lineWidth = wordWidth;
                        } else {
                            lineWidth += wordWidth;
                        }
                        pos++;
                        i++;
                    }
                } else {
                    if (lineWidth + wordWidth > maxWidth) {
                        pos--;
                        addBreak(0);
                        pos += wordLen;
                        lineWidth = wordWidth;
                    } else {
                        pos += wordLen;
                        lineWidth += wordWidth;
                    }
                }
            } else if (current.equals("/")) {
                pos++;
                if (pos < length) {
                    current = source.substring(pos, pos + 1);
                    if (current.equals("n")) {
                        // A marker at the very end is dropped: pos moves back onto the slash and
                        // the final line ends before it.
                        if (pos == length - 1) {
                            pos--;
                            break;
                        }
                        addBreak(1);
                    } else if (current.equals("p")) {
                        if (pos == length - 1) {
                            pos--;
                            break;
                        }
                        lineChars++;
                        lineWidth = 0;
                        segments[++segIndex] = pos - 2;
                        segments[++segIndex] = pos + 1;
                        lineCount++;
                        totalLines += lineChars;
                        lineStarts[++lineIndex] = totalLines;
                        lineChars = 0;
                    } else {
                        // Any other character after a slash makes the slash an ordinary character;
                        // pos returns to the next character so it is read normally.
                        pos--;
                        lineWidth += font.stringWidth("/");
                        if (lineWidth >= maxWidth) {
                            if (lineWidth > maxWidth) {
                                pos--;
                            }
                            addBreak(0);
                        }
                    }
                    pos++;
                }
            } else {
                // On overflow pos steps back, so the character that overflowed is read again as
                // the first character of the next line; an exact fit keeps it on this line.
                lineWidth += font.stringWidth(current);
                if (lineWidth >= maxWidth) {
                    if (lineWidth > maxWidth) {
                        pos--;
                    }
                    addBreak(0);
                }
                pos++;
            }
        }
        // Closes a trailing partial line or page; lineChars + 1 counts the final line itself.
        if (lineChars != 0 || lineWidth != 0) {
            lineCount++;
            totalLines += lineChars + 1;
            segments[++segIndex] = pos - 1;
            lineStarts[++lineIndex] = totalLines;
        }
    }

    public void setFont(Font f) {
        font = f;
        reflow();
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        reflow();
    }

    /**
     * Empty text still counts as one page.
     */
    public int getLineCount() {
        return Math.max(1, lineCount);
    }

    /**
     * line is a page index, and each shift doubles a line number into its pair in segments. The
     * page's block of lines is centred within height, for example (22 - 2 * 10) / 2 = 1 pixel
     * down.
     */
    public void drawLine(Graphics g, int x, int y, int color, int line) {
        int i;
        g.setColor(color);
        g.setFont(font);
        for (i = 0; i < lineStarts[line + 1] - lineStarts[line]; i++) {
            g.drawString(text.substring(segments[i + lineStarts[line] << 1],
                            segments[(i + lineStarts[line] << 1) + 1] + 1),
                    x + 2,
                    y + (height - (lineStarts[line + 1] - lineStarts[line]) * (font.getHeight() + 2) >> 1)
                            + i * (font.getHeight() + 2),
                    20);
        }
    }

    public void drawAll(Graphics g, int x, int y, int color) {
        int i;
        g.setColor(color);
        g.setFont(font);
        for (i = 0; i < totalLines; i++) {
            // Anchor 17 is TOP | HCENTER, so each line is centred on the box's middle.
            g.drawString(text.substring(segments[i << 1], segments[(i << 1) + 1] + 1),
                    x + (width >> 1),
                    y + i * (font.getHeight() + 2),
                    17);
        }
    }

    public int getTextHeight() {
        return totalLines * (font.getHeight() + 2);
    }
}
