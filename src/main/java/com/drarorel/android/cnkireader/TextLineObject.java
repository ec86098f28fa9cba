/*
 * Describes one line of page text. It holds each character's left x in xLeft, one shared character
 * width xSize, the line's top yMax and its height ySize. The line's box runs from the first
 * character's left edge to the last character's left edge plus xSize. hitTest and getWordPos map a
 * point inside that box to a character index, and the zoomed getLineRect scales each edge through
 * PageLayout.mulDiv with zoom and 7200.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Rect;

public class TextLineObject
{
    public int chars;
    public int ySize;
    public int yMax;
    public int[] xLeft;
    public int xSize;
    public String text;

    public TextLineObject(int chars, int ySize, int yMax, int[] xLeft,
            int xSize, String text)
    {
        this.chars = chars;
        this.ySize = ySize;
        this.yMax = yMax;
        // A null array is replaced by `chars` zeros, so every index below `chars` stays valid.
        if (xLeft == null)
        {
            this.xLeft = new int[chars];
        }
        else
        {
            this.xLeft = xLeft;
        }
        this.xSize = xSize;
        this.text = text;
    }

    /**
     * An empty line (chars 0) never hits, so getWordPos returns -1 for it. The right and bottom
     * edges are excluded, as Rect.contains defines.
     */
    public boolean hitTest(int x, int y)
    {
        boolean result = false;
        if (chars > 0)
        {
            Rect rect = new Rect(xLeft[0], yMax, xLeft[chars - 1] + xSize,
                    yMax + ySize);
            result = rect.contains(x, y);
        }

        return result;
    }

    public int getWordPos(int x, int y)
    {
        int result = -1;
        if (hitTest(x, y))
        {
            // Guesses the index from the point's share of the line width, then walks left or right
            // until xLeft[i] <= x <= xLeft[i+1]. Example: with xLeft {0,100,200,300}, xSize 100
            // and x=250, rate is 250/400 = 0.625 and i = (int)2.5 = 2. Since 200 <= 250 <= 300,
            // the result is 2.
            float rate = (x - xLeft[0])
                    / (float) (xLeft[chars - 1] + xSize - xLeft[0]);
            int i = (int) (chars * rate);
            while (true)
            {
                if (i <= chars - 2)
                {
                    if (xLeft[i] > x)
                    {
                        i--;
                        continue;
                    }
                    else if (xLeft[i + 1] < x)
                    {
                        i++;
                        continue;
                    }
                    else
                    {
                        result = i;
                        break;
                    }
                }
                // Reached once i is past the last pair; any index other than the final one settles
                // on the last character.
                if (i != chars - 1)
                {
                    result = chars - 1;
                    break;
                }
                // At the last character, a point right of its left edge selects it; otherwise the
                // loop steps back one and re-tests the previous pair.
                if (xLeft[i] < x)
                {
                    result = chars - 1;
                    break;
                }
                i--;
            }
        }
        return result;
    }

    public Rect getLineRect()
    {
        return new Rect(xLeft[0], yMax, xLeft[chars - 1] + xSize, yMax + ySize);
    }

    public Rect getLineRect(float zoom)
    {
        int left = (int) PageLayout.mulDiv(xLeft[0], zoom, 7200F);
        int top = (int) PageLayout.mulDiv(yMax, zoom, 7200F);

        int right = (int) PageLayout
                .mulDiv(xLeft[chars - 1] + xSize, zoom, 7200F);
        int bottom = (int) PageLayout.mulDiv(yMax + ySize, zoom, 7200F);

        return new Rect(left, top, right, bottom);
    }
}
