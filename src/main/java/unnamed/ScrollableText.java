/*
 * Lays a string out as wrapped lines inside a box and draws the visible part, with a scrollbar
 * when the lines do not fit. The constructor wraps through setText, wrapText and splitText, which
 * measure with TextRenderer. If the result is taller than the box, it wraps again 5 pixels
 * narrower so the bar has room. scrollUp and scrollDown keep scrollOffset between 0 and the number
 * of lines beyond visibleLines. draw either centres short text or draws the bar, then hands
 * scrollOffset and visibleLines to drawLines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollableText 
{
    public String text;
    /**
     * textWidth is the widest wrapped line and textHeight the wrapped block's height, both set by
     * wrapText.
     */
    public int textWidth, textHeight;
    public int lineSpacing = 2; 
    /**
     * scrollOffset is the index of the first drawn line, and visibleLines is how many lines fit in
     * the box.
     */
    private int scrollOffset = 0, visibleLines = 0;
    public String[] wrappedLines;
    private int alignment;
    
    public ScrollableText(String text, int width, int height, int alignment)
    {
        setText(text, width, alignment);
        
        if (height < textHeight)
        {
            // leave room for the scrollbar
            setText(text, width - 3 - 2, alignment);
        }
        // Each drawn line takes 10 pixels, so a 45-pixel box shows 4 lines.
        visibleLines = height / 10;
    }
    
    private void setText(String text, int textWidth, int alignment)
    {
        this.alignment = alignment;
        this.text = text;
        wrapText(textWidth);
    }
    
    public final void scrollDown() 
    {
        // When every line fits, the offset stays put. Otherwise it is clamped to the last full
        // page: 12 lines with 4 visible stop at offset 8.
        if (this.wrappedLines.length > visibleLines)
        {  
            ++scrollOffset;
            if (this.wrappedLines.length - visibleLines < scrollOffset)
                scrollOffset = this.wrappedLines.length - visibleLines;
        }
    }
    
    public final void scrollUp() 
    {
        --scrollOffset; 
        if (scrollOffset < 0)
            scrollOffset = 0;
    }
    
    private void drawScrollbar(Graphics g, int x, int y, int w, int h)
    {
        // Rounds the height down to whole lines, so 45 gives 40.
        int trackHeight = h / 10 * 10;
        
        // With nothing to scroll no bar is drawn, which also keeps the division below from
        // dividing by zero.
        if (wrappedLines.length - visibleLines <= 0)
            return;
        // The 20-pixel thumb travels trackHeight - 19 pixels. For example, with trackHeight 40,
        // offset 4 of 8 gives y+10.
        int thumbY = y + (trackHeight - 19) * scrollOffset / (this.wrappedLines.length - visibleLines);
        // The bar sits just right of the text area.
        x += w;

        g.setColor(0xB12A2A);
        g.setClip(x, y, 3, h - 1);
        g.fillRect(x, y, 3, h - 1);

        g.setColor(0xFAD714);
        g.setClip(x, thumbY, 3, 20);
        g.fillRect(x, thumbY, 3, 20);
    }
    
    public final void draw(int x, int y, int w, int h, Graphics g)
    {
        // Text that fits is centered vertically. Otherwise the bar is drawn and the width loses 3
        // pixels. The line below the box stays at its bottom edge.
        final int bottom = y + h;
        if(textHeight < h) {
            y += (h - textHeight) / 2;
        } else {
            drawScrollbar(g, x, y, w, h);
            w -= 3;
        }
        drawLines(x, y, w, g, scrollOffset, visibleLines);
        g.drawLine(x, bottom, x + w, bottom);
    }
    
    private int drawLines(int x, int y, int w, Graphics g, int offset, int len)
    {
        String str;
        int tw;
        // The end is capped at the array length for a partial last page. The return value is the
        // index after the last drawn line: 12 lines, offset 8 and len 5 give 12.
        int finish = Math.min (this.wrappedLines.length, offset + len);
        for (int i = offset; i < finish; ++i)
        {
           str = this.wrappedLines[i];
           tw = TextRenderer.measureText(str, 1, 0);

           // alignment 0: right, 1: centered, otherwise left
           int tx = x;
           if (alignment == 0)
               tx = x + w - tw;
           else if (alignment == 1)
               tx = x + (w - tw) / 2;

           TextRenderer.drawText(g, tx, y, str, 1, 0);
           y += 10;
        }
        return finish;
    }
    
    private void wrapText(int width)
    {
        final String[] wrapped_text = splitText(text, width);
        
        // There is no spacing after the last line: with lineSpacing 2, three lines give 3*11-2 =
        // 31 pixels.
        textHeight = wrapped_text.length * (9 + lineSpacing) - lineSpacing;    
        int maxWidth = 0;
        for (int i = 0; i < wrapped_text.length; ++i)
        {
            String s = wrapped_text[i];
            int w = TextRenderer.measureText(s, 1, 0);
            if (w > maxWidth) maxWidth = w;
        }

        textWidth = maxWidth;
        wrappedLines = wrapped_text;
    }
    
    // '^' forces a line break, '_' marks a possible break point
    private static String[] splitText(String text, final int width) 
    {
        boolean hasBreaks = text.indexOf('^') != -1;
        final int textWidth = TextRenderer.measureText(text, 1, 0);
        char[] chars = text.toCharArray();

        if (textWidth <= width)
        {
            // The whole text fits, so it is split only at each '^', which is dropped. "a^b" gives
            // {"a","b"}, and a trailing '^' leaves an empty last line.
            if (hasBreaks) 
            {
                int p = 0;
                StringList list = null;
                char c;
                for (int i = 0; i < chars.length; i++)
                {
                    c = chars[i];
                    if (c == '^')
                    {
                        if (list == null)
                            list = new StringList();
                        list.add(new String(chars, p, i - p));    
                        p = i + 1;
                    }
                }       
                if (list == null)
                    return new String [] { text };
                list.add(new String(chars, p, chars.length - p));        
                
                String[] arr = new String[list.size];
                return (String[]) list.copyInto(arr);
            }
            return new String [] { text };
        }

        StringList list = new StringList();
        if (hasBreaks == false)
        {
            // This is the average glyph width times 100, so the characters per line can be
            // estimated without floats. 300 pixels over 50 chars gives 600, and width 100 then
            // gives 10000/600 = 16 chars per line.
            int fw = textWidth * 100 / chars.length;
            int start = 0, end, r;
            while (true)
            {
                end = width * 100 / fw;
                r = start + end;
                
                // The estimate runs past the end, so the rest becomes the last line.
                if (r >= chars.length) {
                    list.add(new String(chars, start, chars.length - start));
                    break;
                }
                // Walks back from the estimated cut to the nearest '_' not before start. If there
                // is none, it cuts hard at the estimate.
                while (chars[r] != '_')
                    if (--r < start) { r = start + end; break; }
                list.add(new String(chars, start, r - start));
                
                // A '_' at a soft break is dropped. A hard cut keeps the character at r for the
                // next line.
                if (chars[r] == '_') start = r + 1;
                    else start = r;
            }
        }
        else
        {
            // length is the last index, so the final segment closes even without a trailing '^'.
            int pos = 0, length = chars.length - 1, wt;
            String tmp;
            char c;
            for (int i = 0; i < chars.length; i++)
            {
                c = chars[i];
                if (c == '^' || i == length) {
                    // The final segment keeps its last character, while a '^' that ends a segment
                    // is left out.
                    if (i == length) tmp = new String(chars, pos, i + 1 - pos);
                        else tmp = new String(chars, pos, i - pos);

                    // A segment too wide for the box is cut the same way as above, using its own
                    // average glyph width.
                    if ((wt = TextRenderer.measureText(tmp, 1, 0)) > width)
                    {
                        char[] tmpa = tmp.toCharArray();
                        int fw = wt * 100 / tmpa.length;
                        int start2 = 0, end2, r;
                        while (true)
                        { 
                            end2 = width * 100 / fw;
                            r = start2 + end2;
                
                            if (r >= tmpa.length) {
                                list.add(new String(tmpa, start2, tmpa.length - start2));
                                break;
                            }
                            while (tmpa[r] != '_')
                                if (--r < start2) { r = start2 + end2; break; }
                            list.add(new String(tmpa, start2, r - start2));
                
                            if (tmpa[r] == '_') start2 = r + 1;
                                else start2 = r;                          
                        }
                    } else {
                        list.add(tmp);
                    }
                    pos = i + 1;
                }
            }         
        }
        String[] arr = new String[list.size];
        return (String[]) list.copyInto(arr);
    }
}
