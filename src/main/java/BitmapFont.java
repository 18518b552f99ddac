/*
 * Draws and measures text using a sprite sheet whose first part set holds one glyph per character,
 * starting at code 32. The constructor loads the sheet, and computeMetrics then fills per-glyph
 * arrays for advance, left bearing, height and vertical offset, plus the baseline, tallest glyph
 * and average line spacing. Every measuring, wrapping and drawing method indexes those arrays by
 * character code minus 32, so text must already use the font's encoding, which remapChars
 * produces. addPage builds recolored copies of the loaded image, and selectPage chooses which copy
 * the shared sheet paints from.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont
{
    /**
     * Slot 0 holds the image as loaded; addPage fills slot 1, and the array has room for only
     * these two.
     */
    public Image [] pages= new Image[2]; 
    public  SpriteSheet sheet;

    /**
     * A glyph index is the character code minus this value, so '!' (33) uses part 1.
     */
    private static final int FIRST_CHAR= 32;
    
    /**
     * Each advance is the glyph frame's width plus its left offset, so it already includes the
     * bearing.
     */
    public  byte [] advances;
    public  byte [] leftBearings;
    public  byte [] glyphHeights;
    public  byte [] yOffsets;
    /**
     * Subtracted from every advance while measuring and drawing; a positive value packs glyphs
     * tighter.
     */
    public  byte spacing;

    /**
     * The integer mean of every glyph's bottom edge (height plus vertical offset).
     */
    public  int lineSpacing;
    public  int maxHeight;
    public  int baseline;
    /**
     * A single array shared by all fonts; each getTextMetrics call overwrites and returns it.
     */
    private static int [] metrics= new int[4];

    /** creates a bitmap font from an image resource */
    public BitmapFont(MIDlet midlet, String filename, int imageIndex, int framesIndex)
    {
        sheet = new SpriteSheet();
        sheet.loadImage(midlet, filename,imageIndex);
        sheet.loadFrames(midlet,filename, framesIndex);

        // Must run after the frames are loaded, because it reads part positions and frame sizes.
        computeMetrics();
    }

    private void computeMetrics()
    {
        pages[0]= sheet.image;
        int frame;
       
        // Part 45 is the glyph for code 77 ('M'), whose bottom row is taken as the baseline. For
        // example, a height of 10 drawn at y 2 gives a baseline of 11.
        frame= sheet.partFrame(0, 45);
        baseline= sheet.frameHeight(frame)+sheet.partY(0, 45)-1;
        // All four arrays are sized to this count, so codes from 32 + count upward fall outside
        // them.
        int count= sheet.getPartCount(0);

        advances= new byte[count];
        glyphHeights= new byte[count];
        yOffsets= new byte[count];
        leftBearings= new byte[count];
        maxHeight= 0;

        int total= 0;
        for (int i= 0; i<count; i++)
        {
            int glyphFrame= sheet.partFrame(0,i);
            int x= sheet.partX(0,i);
            leftBearings[i]= (byte) x;
            // Stored as a byte, so widths above 127 wrap to negative values.
            advances[i]= (byte) (sheet.frameWidth(glyphFrame)
                    +x);
            glyphHeights[i]= (byte) sheet.frameHeight(glyphFrame);
            yOffsets[i]= (byte) sheet.partY(0,i);
            // The bottom edge of the glyph, measured from the top of its cell.
            byte glyphHeight= (byte) (glyphHeights[i]+yOffsets[i]);
            if(glyphHeight>maxHeight) maxHeight= glyphHeight;
            total+= glyphHeight;
        }
        // Example: bottoms of 10, 12 and 11 give 33 / 3 = 11. A part set with no parts makes count
        // 0, and this division throws.
        lineSpacing= total/count;
    }

    /** adds an alternate color layer */
    public final void addPage(int page, int [][] indexedPalette)
    {
        // Page 0 is never replaced, so it stays the source for every remap.
        if(page>0)
        {
            pages[page]= SpriteSheet.
                remapColors(pages[0],indexedPalette, true);
        }
    }

    /** switches to an alternate color mode */
    public final void selectPage(int page)
    {
        // Changes the image on the shared sheet, so every later draw uses this page until another
        // is selected.
        sheet.image= pages[page];
    }

    // translate chars to the font's glyph codes
    private static int mapChar(int c)
    {
        // Codes 32 through 90 (space through 'Z') already match glyph indices.
        if (c>=FIRST_CHAR && c<=90) // chars drawn as is
            return c;
        switch(c)
        {
            case 1: return 0xA2;
            case 2: return 0xA3;
            case 3: return 0xA4;
            case 4: return 0xA5;
            case 191: return 0xA1;
            case 161: return 0xA0;
            case 91: return 0xA6;
            case 93: return 0xA7;
            case 169: return 91;
            // Codes 0xC0 and above move down to start at 96, so 0xC0 becomes 96. Other unlisted
            // codes leave the switch and are returned unchanged.
            default:if (c>=0xC0) return c-0xC0 + 96;
        }
        return c;
    }

    /** maps Unicode chars in a string to the font's encoding */
    public static char [] remapChars(char [] chars, int offset, int length)
    {
        // The loop stops at index length, so length works as an end index, not a count counted
        // from offset.
        for (int i= offset; i<length; i++)
        {
            chars[i]= (char) mapChar(chars[i]);
        }
        return chars;
    }

    /** measures the width of line of text at current font */
    public final int measureWidth(final char[] line, int i, int end)
    {
        char c=0;
        int lineWidth= 0,maxWidth=0;

        // Stops at index end or at a zero char, whichever comes first; each newline closes a line
        // and the widest line is returned.
        for(; i<end && (c= line[i])!=0; i++)
        {
            if(c=='\n')
            {
                if(lineWidth>maxWidth) maxWidth= lineWidth;
                lineWidth= 0;
                continue;
            }
            // Each glyph adds its advance minus the spacing; a newline starts the next line's
            // count from zero.
            lineWidth+= (advances[c-FIRST_CHAR]-spacing);
        }
        if(lineWidth>maxWidth) maxWidth= lineWidth;
        return maxWidth;
    }

    /** measures the height of a string */
    public final int measureHeight(final char[] line, int i, final int end)
    {
        char c=0;
        int textHeight=0, lineHeight=0;

        for(; i<end && (c= line[i])!=0; i++)
        {
            if(c=='\n')
            {
                // A newline that directly follows another advances by only half a step. With
                // lineSpacing 12, the first newline adds 10 and a second one adds 5, the same
                // steps drawText uses.
                lineHeight= (i>0 &&line[i-1]=='\n')?
                    (lineSpacing-2)>>1:(lineSpacing-2);
                textHeight+= lineHeight;
                continue;
            }
            int glyphHeight= glyphHeights[c-FIRST_CHAR];
            if(lineHeight<glyphHeight) lineHeight= glyphHeight;
        }
        // The last line counts as the larger of its newline step and its tallest glyph. Example:
        // "AB\nC" with lineSpacing 12 and glyphs 9 high gives 10 + 10 = 20.
        return textHeight+lineHeight;
    }

    public final int [] getTextMetrics(char [] text,int offset,int length)
    {
        int lineWidth, maxWidth, lineHeight, top,bottom, minTop, heightAbove;
        char c; // ascii mapped to the font's encoding
        lineWidth=maxWidth=lineHeight=0;
        // Any glyph whose top is above the tallest glyph's bottom row lowers this starting value.
        minTop= maxHeight-1;
        heightAbove= 0;

        // adjust for unicode
        for (int i= 0; i<text.length; i++)
        {
            // Shifts every character of the whole array in place, not just the given range, so
            // 0xE9 becomes 0x69 and the caller's text changes.
            if((c=text[i])>=0x00E0)
                text[i]= (char) (c-0x80);
        }

        // offset serves as the cursor and length as the end index.
        for(; offset<length && (c=text[offset])!=0; offset++)
        {
            if(c=='\n')
            {
               if(lineWidth>maxWidth)
                  maxWidth= lineWidth;
               lineWidth=0;
               // heightAbove grows by the height of the line just ended, so metrics[3] is the sum of
               // every line's height.
               heightAbove+= lineHeight;
               continue;
            }
            c-= FIRST_CHAR;
            top= yOffsets[c];
            if(top<minTop)
                minTop= top;
            // A glyph's bottom is its top offset plus its height.
            bottom= top+ glyphHeights[c];
            if(lineHeight<bottom)
                lineHeight= bottom;
            lineWidth+= advances[c]-spacing;
        }
        if(lineWidth>maxWidth) maxWidth= lineWidth;
        // The slots are the widest line, the highest glyph top, the height of the last line, and
        // the total height.
        metrics[0]= maxWidth;
        metrics[1]= minTop;
        metrics[2]= lineHeight;
        metrics[3]= heightAbove+lineHeight;
        return metrics;
    }

    /** reads a Java String and draws it on the screen at
     *  given position and anchor. */
    public final void drawString(Graphics g, String text,
                                    int x, int y, int anchor)
    {
        drawText(g, text.toCharArray(),0,text.length(),
                    x, y, anchor);
    }

    /** draws a string on the screen at given position
     *  and anchor. */
    public final void drawText(Graphics g, char [] text,
                    int x, int y, int anchor)
    {
        drawText(g, text,0,text.length,
                    x, y, anchor);
    }

    /**
     * Alignment flags are applied again at each newline, so every line is aligned on its own
     * measured width.
     */
    private void drawText
       (Graphics g, char[] text, int offset, int length,
               int x, int y,
                int anchor)
    {
        int lineWidth=0;
        char c= 0;

        int localClipY= g.getClipY();
        int localClipH= g.getClipHeight();
        int localClipX= g.getClipX();
        int localClipW= g.getClipWidth();

        int lineOffset= 0;
        int dx= 0;

        // With a BOTTOM anchor, moving y up by the baseline puts the glyph baseline on the given
        // y.
        if((anchor & Graphics.BOTTOM)
            ==Graphics.BOTTOM)
        {
            y-= baseline;
        }

        int x0= x;

        // The first line is measured up to the first newline or zero. Example: a width of 40
        // centered on x 100 starts at 80.
        if((anchor & Graphics.HCENTER)
            ==Graphics.HCENTER
          || ((anchor & Graphics.RIGHT)
            ==Graphics.RIGHT))
        {
            int firstLineEnd= text.length;
            for (int i= 0;i<text.length; i++)
            {
                if(text[i]=='\n')
                {
                    firstLineEnd= i;
                    break;
                }
                if(text[i]=='\0')
                {
                    break;
                }
            }
            int textWidth= measureWidth(text,0,firstLineEnd);
            if((anchor&Graphics.HCENTER)==Graphics.HCENTER)
                x= x-(textWidth>>1);
            else
                x= x-textWidth;
        }

        for(int i= 0;i<length;i++)
        {
            if((c=text[i])=='\0') return; // null char terminates
            // From here c is a glyph index; the newline and space checks read text[i] instead.
            c-= FIRST_CHAR;
            int cy= y+lineOffset;

            // stop at bottom of window
            if(cy>=localClipY+localClipH)
            {
                return;
            }

            if(text[i]=='\n')
            {
                boolean doubleLine =
                        i>0 && (text[i-1]=='\n');
                lineOffset+= doubleLine?
                        (lineSpacing-2)>>1:
                                (lineSpacing-2);
                lineWidth= 0;
                x= x0;
                
                // Left-aligned lines only need x restored to x0.
                if((anchor & Graphics.LEFT)
                        ==Graphics.LEFT){
                    continue;
                }
                // find end of this line to align it

                int lineStart= i+1;
                int lineEnd= text.length;
                for (int j= lineStart;j<text.length; j++)
                {
                    if(text[j]=='\n')
                    {
                        lineEnd= j;
                        break;
                    }
                    if(text[j]=='\0')
                    {
                        lineEnd= j;
                        break;
                    }
                }

                // The next line is measured up to its own newline or zero and shifted by that
                // width.
                int textWidth= measureWidth(text, lineStart, lineEnd);
                if((anchor & Graphics.HCENTER)==Graphics.HCENTER)
                {
                    x= x0-(textWidth>>1);
                }
                else if((anchor & Graphics.RIGHT)
                        ==Graphics.RIGHT)
                {
                    x=  x0-textWidth;
                }
                continue;
            }
         
            // skip offscreen text

            else if(cy+lineSpacing<localClipY
                    || cy>localClipY+localClipH)
            {
                // Nothing is painted and lineWidth is not advanced; the next newline resets x and
                // lineWidth anyway.
                continue;
            }
           else if(text[i]!=' ')
            {
                // The part's x offset is the left bearing, so the frame starts after its blank
                // columns.
                int cx= x+lineWidth+
                        sheet.partX(0,c);

                // Only the glyph's left edge is tested against the horizontal clip.
                if(cx>=localClipX &&
                        cx<=localClipX+localClipW)
                {
                    sheet.paintRegion
                    (g, sheet.partFrame(0, c),
                       cx, cy+sheet.partY(0,c), Graphics.LEFT|Graphics.TOP, 0);
                }
                // Advances as measureWidth does, so aligned text is placed on its measured width.
                lineWidth+= advances[c]-spacing;
            }
            else
            {
                // Spaces take up their advance without painting a frame.
                lineWidth+= advances[c]-spacing;
            }
        }
    }

    /** draws a text string clipped at window borders */
    public final void drawTextClipped(Graphics g, char [] text,
            int x, int y)
    {
        // Always aligned from the left at x; each newline moves down by the full lineSpacing, with
        // no half step.
        int lineWidth=0;
        char c= 0;

        int clipX= g.getClipX();
        int clipW= g.getClipWidth();

        for(int i= 0;i<text.length && (c=text[i])!=0;i++)
        {
            c-= FIRST_CHAR;

            if(text[i]=='\n')
            {
                y+= lineSpacing;
                lineWidth=0;
                continue;
            }

            else if(text[i]!=' ')
            {
                // The glyph's left bearing is added to the pen position.
                int cx= x+lineWidth+leftBearings[c];
                if(cx+leftBearings[c]>=clipX &&
                        cx<=clipX+clipW)
                {
                    sheet.paintRegion
                    (g, sheet.partFrame(0, c),
                            cx, y+yOffsets[c], Graphics.LEFT|Graphics.TOP, 0);
                }
            }
            // The advance already contains the bearing.
            lineWidth+= advances[c]-spacing;
        }
    }

    /** divides string into word-wrapped lines */
    public final char[][] splitLines(String s, int width)
    {
       int lineStart= 0, lineWidth;
       int  breakAt= -1;
       int i= 0;
       // Every line holds at least one character, so a slot per character is enough.
       String [] lineStrings= new String[s.length()+1];
       int lineCount= 0;

       // A break is only examined at a space, and the width measured runs from lineStart up to
       // that space.
       char [] text= s.toCharArray();
       for (; i<text.length; i++)
       {
           // Only spaces are possible break points; breakAt marks the last space at which the line
           // still fit.
           if(s.charAt(i)==' ')
           {
               if((lineWidth=measureWidth(text,lineStart,i))>width)
               {
                   // A word wider than the line has no earlier break point: it stands alone.
                   if(breakAt<=lineStart) breakAt= i;
                   if(breakAt>lineStart)
                   {
                       // The line ends before the space at breakAt, and any spaces after it are
                       // skipped so the next line begins at a word.
                       lineStrings[lineCount++]= s.substring(lineStart,breakAt);
                       for (lineStart= breakAt+1;
                               lineStart<s.length() && s.charAt(lineStart)==' ';)
                       {
                           lineStart++;
                       }
                   }
                   // The outer i++ moves the scan past the new line start.
                   i= lineStart;
               }
               else
               {
                   breakAt= i;
               }
           }
       }

       // now add identified text
       if((lineWidth= measureWidth(text,lineStart,i))>width && breakAt>lineStart)
       {
           lineStrings[lineCount++]= s.substring(lineStart, breakAt);
           for (lineStart= breakAt+1;
                       lineStart<s.length() && s.charAt(lineStart)==' ';)
           {
               lineStart++;
           }
       }
       
       // An empty string yields no lines.
       if(i>lineStart)
       {
           lineStrings[lineCount++]= s.substring(lineStart,i);
       }

       char [][] result= new char[lineCount][];
       for (int line= 0; line<result.length; line++)
       {
           result[line]= lineStrings[line].toCharArray();
       }
       return result;
    }

    /**
     * Changes the array in place, turning a space into a newline where a line reaches maxWidth. A
     * line exactly maxWidth wide also breaks, and a maxWidth of 0 or less turns wrapping off. A
     * zero character ends the scan.
     */
    public final void wrapText(char [] text, int maxWidth)
    {
        int length= text.length;
        char c;
        int lineStart;
        int lastBreak=-1;

        for(int i= 0; i<length;)
        {
            lineStart= i; // line start
            
            for(int j= i;j<length;j++){
                
                // i has already moved past c, so the width measured below includes this space or
                // newline.
                c= text[i++];
                
                if(c==0)
                    return;
                
                else if(c==' '||c==0x0a){ // word end
                    
                    if(measureWidth(text,lineStart,i)>=maxWidth
                            && maxWidth>0 )
                    {
                        // Backs up to the previous word's end and turns it into the line break, so
                        // the scan restarts right after it; a word wider than the line breaks after
                        // itself.
                        if(lastBreak<lineStart) lastBreak= i-1;
                        i= lastBreak;
                        text[i++]= 0x0a;
                        break;
                    }
                    
                    // Records the index of this word-ending character as the latest possible
                    // break.
                    lastBreak= i-1;
                }
                else if(c==0x0a) break;
                else
                {
                    if(j>=length)
                    {
                        if(measureWidth(text,lineStart,j)>=maxWidth 
                            && maxWidth>0)
                        {
                            // The last recorded break point becomes the newline.
                            text[lastBreak]= 0x0a;
                            i= j+1;
                        }
                        break;
                    }
                    else if(text.length > i && text[i]==0)  // EOS
                        break;
                }
            }
        }
    }


}
