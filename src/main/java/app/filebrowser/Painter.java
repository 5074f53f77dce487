/*
 * Wraps one Graphics with drawing shortcuts plus a single saved slot of colour, font and clip.
 * drawText with clipping uses that slot itself, so it replaces anything a caller saved before.
 */
package app.filebrowser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers over one Graphics. */
public final class Painter {
    public Graphics graphics;
    private int savedColor;
    private Font savedFont;
    private int[] savedClip = new int[4];

    public Painter(Graphics g) {
        graphics = g;
    }

    /**
     * One slot, not a stack: a second save overwrites the first.
     */
    public final void save() {
        savedColor = graphics.getColor();
        savedFont = graphics.getFont();
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
    }

    public final void restore() {
        graphics.setColor(savedColor);
        graphics.setFont(savedFont);
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void setFont(int fontId) {
        graphics.setFont(StringUtil.getFont(fontId));
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /** A frame, or a filled box, with corners cut by the given radius. */
    public final void drawBox(int x, int y, int w, int h, int radius, boolean fill) {
        if (fill) {
            graphics.fillRoundRect(x, y, w, h, radius, radius);
        } else {
            // Graphics draws an outline one pixel wider and taller than asked, so w - 1 and h - 1
            // make the frame cover the same w by h as the fill.
            graphics.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
        }
    }

    /**
     * One line of text in the box; valign 2 centres it vertically. Text wider than the box is cut
     * and ends with the ellipsis; clip keeps the drawing inside the box.
     */
    public final void drawText(String s, int x, int y, int w, int h, int align, int valign, String ellipsis, boolean clip, int flags) {
        Font font = graphics.getFont();
        if (font.stringWidth(s) > w && ellipsis != null) {
            int n = s.length();
            // Drops one character at a time until the text plus the ellipsis fits; the text can
            // shrink to the ellipsis alone.
            while (n > 0 && font.substringWidth(s, 0, n) + font.stringWidth(ellipsis) > w) {
                n--;
            }
            s = s.substring(0, n) + ellipsis;
        }
        // With h 20 and a font height of 14 the text sits 3 pixels below y; any other valign draws
        // at y.
        int ty = valign == 2 ? y + (h - font.getHeight()) / 2 : y;
        if (clip) {
            save();
            // clipRect narrows the current clip; restore then brings back the clip saved just
            // before.
            graphics.clipRect(x, y, w, h);
        }
        graphics.drawString(s, x, ty, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            restore();
        }
    }

    /**
     * Draws the text wrapped at spaces (or anywhere for long words) into lines of width w, only
     * the lines that fit in h, and returns how many lines the whole text needs.
     */
    public final int drawWrapped(char[] text, int x, int y, int w, int h) {
        Font font = graphics.getFont();
        int lines = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            // Extends the line while the characters up to end still fit in w, remembering the last
            // space.
            while (end < text.length && font.charsWidth(text, start, end - start + 1) <= w) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Breaks after the last space when one follows the line start; a word without a space
            // is cut where it stops fitting, and when not even one character fits it is taken
            // anyway so the loop always advances.
            if (end < text.length && lastSpace > start) {
                end = lastSpace + 1;
            } else if (end == start) {
                end++;
            }
            int ly = y + lines * font.getHeight();
            // Lines below h are still counted but not drawn.
            if (ly + font.getHeight() <= y + h) {
                graphics.drawChars(text, start, end - start, x, ly, Graphics.TOP | Graphics.LEFT);
            }
            lines++;
            start = end;
        }
        // Empty text counts as one line.
        return lines == 0 ? 1 : lines;
    }
}
