/*
 * Holds a bitmap font and loaded text as static state shared by every caller. loadText fills
 * fontChars, whose positions are glyph indices, and lines from resource files. fontImage is not
 * assigned in this class, yet drawGlyph draws from it. drawText and measureText use the same
 * lookup and the same glyphWidths table to advance, and drawGlyph cuts one cell out of fontImage.
 * The class also loads images and gives bounded random numbers.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    
    public static Vector lines;
    public static Vector fontChars = new Vector();
    public static int[][] lineTable = new int[0][];
    public static Image fontImage;

    // Advance width of each glyph per font, indexed by the glyph's position in the font character table
    public static final int[][] glyphWidths = {
        {5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 5, 2, 4, 2, 5, 5, 5, 4, 7, 5, 6, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 6, 5, 6, 6, 6, 5, 6, 7, 6, 7, 5, 5, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 6, 5, 5, 5, 6, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 5, 0, 0, 2},
        null
    };

    static {
        // Font 1 draws the same glyphs from fontImage, so it shares font 0's widths.
        glyphWidths[1] = glyphWidths[0];
    }

    public static Random random = new Random();

    public static void loadText(String name) {
        TextRenderer.lines = null;
        DataInputStream textStream = null;
        DataInputStream fontStream = null;
        // Any exception is ignored, leaving lines null or only partly filled.
        try {
            textStream = new DataInputStream(name.getClass().getResourceAsStream(name + ".str"));
            fontStream = new DataInputStream(name.getClass().getResourceAsStream("/font.str"));
            int read;
            // Font bytes are appended in order, so a byte's position in fontChars is its glyph
            // index. Each byte is read alone, without character decoding.
            while((read = fontStream.read()) != -1) {
                TextRenderer.fontChars.addElement(new Integer(read));
            }
            lines = new Vector();
            String s = "";
            int lineCount = 0;
            // Lines end at '\n' and each '\r' is dropped. Text after the last '\n' is not kept.
            while((read = textStream.read()) != -1) {
                if(read != '\n') {
                    if(read == '\r') continue;
                    s = s + (char) read;
                } else {
                    lines.addElement(s);
                    s = "";
                    lineCount++;
                }
            }
            // Each line gets a table row holding a single zero.
            TextRenderer.lineTable = new int[lineCount][];
            for(int y = 0; y < lineCount; y++) {
                TextRenderer.lineTable[y] = new int[1];
                for(int x = 0; x < 1; x++) {
                    TextRenderer.lineTable[y][x] = 0;
                }
            }
            textStream.close();
            fontStream.close();
        } catch(Exception e) {
        }
    }

    public static void drawText(final Graphics graphics, int x, int y, final String s, final int spacing, final int font) {
        final int startX = x;
        for(int i = 0; i < s.length(); ++i) {
            // Characters missing from fontChars give -1 and are skipped.
            final int index = fontChars.indexOf(new Integer(s.charAt(i)));
            // 79: line break, 80: blank, 81: end of text
            if(index == 79) {
                // A line break returns to the starting column and moves down one glyph height plus
                // spacing.
                x = startX;
                y += 9 + spacing;
            }
            else if(index == 80) {
                if(font == 1) {
                    // Only font 1 paints blanks, in white.
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(x, y, glyphWidths[font][index], 9);
                    graphics.fillRect(x, y, glyphWidths[font][index], 9);
                }
                // A blank advances by its width plus spacing whether or not it was painted.
                x += glyphWidths[font][index] + spacing;
            }
            else if(index >= 0) {
                if(index == 81) {
                    break;
                }
                TextRenderer.drawGlyph(graphics, x, y, index);
                // Each drawn glyph advances the pen by its width plus spacing: widths 5 and 4 at
                // spacing 1 move x by 6, then 5.
                x += glyphWidths[font][index] + spacing;
            }
        }
    }

    public static void drawGlyph(final Graphics graphics, int x, int y, final int glyph) {
        // the font image holds 8 glyphs of 8x9 pixels per row
        final int column = glyph & 0x7;
        // Glyph 19 gives column 3 and row 2. The image is drawn at x-24, y-18, so the 8x9 clip
        // shows only that cell.
        final int row = (glyph & 0xF8) >> 3;
        graphics.setClip(x, y, 8, 9);
        graphics.drawImage(TextRenderer.fontImage, x - column * 8, y - row * 9, 0);
    }

    public static int measureText(final String s, final int spacing, final int font) {
        int width = 0;
        for(int i = 0; i < s.length(); ++i) {
            int index = fontChars.indexOf(new Integer(s.charAt(i)));
            // Unknown characters (-1) add no width, as drawText skips them. Indices past the width
            // table are also skipped.
            if(index >= 0) {
                // Index 255 is measured as a blank.
                if(index == 255) {
                    index = 80;
                }
                // A line break (79) adds 0 plus spacing and a blank (80) adds 2 plus spacing. The
                // end marker (81) lies past the table and adds nothing.
                if(TextRenderer.glyphWidths[font].length > index) {
                    width += TextRenderer.glyphWidths[font][index] + spacing;
                }
            }
        }
        return width;
    }

    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch(Exception ex) {
            // Any load failure returns null.
            return null;
        }
    }

    public static int nextRandom(final int bound) {
        // The remainder keeps the sign of nextInt, so abs gives 0 to bound-1: -13 % 6 is -1, which
        // becomes 1. A bound of 0 throws ArithmeticException.
        return Math.abs(TextRenderer.random.nextInt() % bound);
    }
}
