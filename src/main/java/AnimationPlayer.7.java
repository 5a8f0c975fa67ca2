import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class AnimationPlayer 
{
    public static void layoutItems(Object[] data, boolean b1)
    {
        int top;
        if (((boolean[]) (data[31]))[6])
        {
            top = ((int[]) (data[17]))[42];
            if (((boolean[]) (data[31]))[2])
            {
                top += ((int[]) (data[17]))[25];
            }
        } else
        {
            top = ((int[]) (data[17]))[25];
        }
        ((int[]) (data[17]))[46] = top;
        int bottom = ((int[]) (data[17]))[27] + ((int[]) (data[17]))[29] - ((int[]) (data[17]))[30];
        int screenHeight;
        int fullHeight = Math.min((screenHeight = ((int[]) (data[17]))[35]) - ((int[]) (data[17]))[46] - ((int[]) (data[17]))[25],
                bottom - ((int[]) (data[17]))[46]);
        int reducedHeight = Math.min(screenHeight - ((int[]) (data[17]))[25] - globalScale, bottom)
                - ((int[]) (data[17]))[46] - horizontalGap;
        int maxWidth = 0;
        int maxHeight = 0;
        int hasChoice = 0;

        // Only mode 0 gathers the largest image and animation sizes; every cell in that mode gets
        // the same size from them.
        if (((int[]) (data[17]))[31] == 0)
        {
            for (int i = 0; i < ((int[]) (data[17]))[36]; i++)
            {
                int pad = getPadding();
                Image[] img;

                if ((img = ((Image[][]) (data[0]))[i]) != null)
                {
                    for (int k = 0; k < img.length; k++)
                    {
                        if (img[k] != null)
                        {
                            // Width adds padding on both sides; height adds a fixed 6 pixels.
                            maxWidth = Math.max(maxWidth, img[k].getWidth() + (pad << 1));
                            maxHeight = Math.max(maxHeight, img[k].getHeight() + 6);
                        }
                    }
                }

                AnimationPlayer icon;

                if ((icon = ((AnimationPlayer[]) (data[29]))[i]) != null)
                {
                    for (int key = 0; key < icon.getFrameSetCount(); key++)
                    {
                        // Each frame set is laid out before its anchor is read, so the anchor
                        // matches that set.
                        icon.layoutEntry(key, -2, true);
                        maxWidth = Math.max(maxWidth, icon.getAnchorX() + (pad << 1));
                        maxHeight = Math.max(maxHeight, icon.getAnchorY() + 6);
                    }
                }

                // Becomes 1 once any item has type 5 and stays 1; it decides below whether the
                // per-item arrays for type 5 items are allocated.
                hasChoice = hasChoice == 0 && ((int[]) (data[6]))[i] != 5 ? 0 : 1;

                if (((int[]) (data[6]))[i] == 5)
                {
                    Image[] choiceImg;

                    if ((choiceImg = ((Image[][]) (data[1]))[i]) != null)
                    {
                        for (int k = 0; k < choiceImg.length; k++)
                        {
                            if (choiceImg[k] != null)
                            {
                                maxHeight = Math.max(maxHeight, choiceImg[k].getHeight() + 6);
                            }
                        }
                    }

                    AnimationPlayer choiceIcon;

                    if ((choiceIcon = ((AnimationPlayer[]) (data[30]))[i]) != null)
                    {
                        for (int key = 0; key < choiceIcon.getFrameSetCount(); key++)
                        {
                            choiceIcon.layoutEntry(key, -2, true);
                            maxHeight = Math.max(maxHeight, choiceIcon.getAnchorY() + 6);
                        }
                    }
                }
            }
        }

        // Each item takes four ints here: x, y, width and height, indexed as i * 4 + 0 to 3.
        data[7] = new int[((int[]) (data[17]))[36] * 4];
        data[10] = new int[((int[]) (data[17]))[36]];
        data[9] = new int[((int[]) (data[17]))[36]];

        if (((int[]) (data[17]))[31] == 1)
        {
            // Only mode 1 stores a per-item count of text lines beside the icon.
            data[8] = new int[((int[]) (data[17]))[36]];
        }

        // These arrays are written by measureCells for type 5 items, so they must exist before it
        // runs.
        if (hasChoice != 0)
        {
            data[14] = new int[((int[]) (data[17]))[36]];
            data[13] = new int[((int[]) (data[17]))[36]];
        }

        // Mode 3 with the flag clear lays out each item's sub-state in the whole area below slot
        // 42 and returns without measuring cells; with the flag set it returns without changes.
        if (((int[]) (data[17]))[31] != 0)
        {
            if (((int[]) (data[17]))[31] == 3)
            {
                if (!b1)
                {
                    ((int[]) (data[17]))[46] = ((int[]) (data[17]))[42];
                    ((int[]) (data[17]))[48] = ((int[]) (data[17]))[35] - ((int[]) (data[17]))[42];
                    int x = 0;
                    int y = ((int[]) (data[17]))[46];
                    int width = ((int[]) (data[17]))[34];
                    int height = ((int[]) (data[17]))[48];

                    // Flag 1 insets the sub-state origin by 4 pixels on both axes.
                    if (((boolean[]) (data[31]))[1])
                    {
                        x += 4;
                        y += 4;
                    }

                    for (int i = 0; i < ((int[]) (data[17]))[36]; i++)
                    {
                        Object[] sub;
                        if ((sub = ((Object[][]) (data[2]))[i]) != null)
                        {
                            setMargins(sub, x, y, width, height, ((int[]) (data[17]))[30]);
                            layoutWithin(sub, ((int[]) (data[17]))[47], height);
                        }
                    }
                }
                return;
            }
        } else
        {
            ((int[]) (data[17]))[52] = Math.max(maxHeight, ((int[]) (data[17]))[13] + 6);

            if (((Object[][]) (data[24])) != null)
            {
                for (int i = 0; i < ((int[]) (data[17]))[36]; i++)
                {
                    if (((Object[][]) (data[24]))[i] != null)
                    {
                        ((int[]) (data[17]))[52] = Math.max(((int[]) (data[17]))[52],
                                getRowHeight(((Object[][]) (data[24]))[i]) + 6);
                    }
                }
            }
        }

        // Fills widths and heights in data[7] that the alignment pass and the offset loop below
        // read.
        measureCells(data, maxWidth, maxHeight, b1);

        for (int i = 0; i < ((int[]) (data[17]))[36]; i++)
        {
            // Bit 1 centres each item horizontally in slot 47; bit 4, checked only if bit 1 is
            // clear, aligns it to the right.
            if ((getAlignment(data) & 1) != 0)
            {
                ((int[]) (data[7]))[i * 4 + 0] = (((int[]) (data[17]))[47] - ((int[]) (data[7]))[i * 4 + 2]) >> 1;
            } else
            if ((getAlignment(data) & 4) != 0)
            {
                ((int[]) (data[7]))[i * 4 + 0] = ((int[]) (data[17]))[47] - ((int[]) (data[7]))[i * 4 + 2];
            }
        }

        // a second pass uses the reduced height when the content does not fit
        int retry = 0;
        // Runs once with the full height, then at most once more with the reduced height and
        // shifted top; the retry flag is cleared after the second pass, so the loop never runs a
        // third time.
        do
        {
            if (retry != 0)
            {
                ((int[]) (data[17]))[46] = top + horizontalGap;
                ((int[]) (data[17]))[48] = reducedHeight;
                ((int[]) (data[17]))[4] = ((int[]) (data[17]))[34] >> 1;
                ((int[]) (data[17]))[5] = ((int[]) (data[17]))[46] - horizontalGap + (horizontalGap >> 1);
                ((int[]) (data[17]))[6] = ((int[]) (data[17]))[46] + ((int[]) (data[17]))[48] + (globalScale >> 1);
            } else
            {
                ((int[]) (data[17]))[48] = fullHeight;
            }

            if (((int[]) (data[17]))[31] == 1)
            {
                ((int[]) (data[17]))[46] = ((int[]) (data[17]))[46] + 3;
                ((int[]) (data[17]))[48] = ((int[]) (data[17]))[48] - 6;

                if (!b1)
                {
                    int hasText = 0;
                    int k = ((int[]) (data[17]))[36];
                    // Counts down from the item count; the result is nonzero if any item has
                    // wrapped text.
                    while (--k >= 0)
                    {
                        hasText = hasText == 0 && ((String[][]) (data[18]))[k] == null ? 0 : 1;
                    }

                    // Shrinks the visible height to a whole number of lines and centres the
                    // leftover; e.g. height 100 and line height 12 gives 96, with top moved down
                    // by 2.
                    if (hasText != 0)
                    {
                        int lineHeight = ((int[]) (data[17]))[12] + 1;
                        ((int[]) (data[17]))[46] = ((int[]) (data[17]))[46] + (((int[]) (data[17]))[48] % lineHeight >> 1);
                        ((int[]) (data[17]))[48] = ((int[]) (data[17]))[48] / lineHeight * lineHeight;
                    }
                }
            }

            int offset = 0;
            for (int i = 0; i < ((int[]) (data[17]))[36]; i++)
            {
                ((int[]) (data[7]))[i * 4 + 1] = offset;
                offset += ((int[]) (data[7]))[i * 4 + 3];
                if (((int[]) (data[17]))[31] == 1 && offset != 0)
                {
                    // In mode 1 the running offset is rounded up to a whole number of text lines;
                    // e.g. line height 12 and offset 25 gives 36. Zero is left as is so an empty
                    // first row stays at 0.
                    offset = ((offset - 1) / (((int[]) (data[17]))[12] + 1) + 1) * (((int[]) (data[17]))[12] + 1);
                }
            }

            // Slot 3 gets the bottom of the last item, the total content height; with no items it
            // keeps its old value.
            if (((int[]) (data[17]))[36] > 0)
            {
                ((int[]) (data[17]))[3] = ((int[]) (data[7]))[(((int[]) (data[17]))[36] - 1) * 4 + 1]
                        + ((int[]) (data[7]))[(((int[]) (data[17]))[36] - 1) * 4 + 3];
            }

            if (retry != 0)
            {
                retry = 0;
            } else
            if (((int[]) (data[17]))[3] > ((int[]) (data[17]))[48])
            {
                retry = 1;
            } else
            if (((boolean[]) (data[31]))[4])
            {
                // Divides by the row height in slot 52, which mode 0 sets to at least slot 13 plus
                // 6 before this loop, so it is positive when slot 13 is not negative.
                if (((int[]) (data[17]))[31] == 0 && reducedHeight / ((int[]) (data[17]))[52] >= 3)
                {
                    retry = 1;
                } else
                if (((int[]) (data[17]))[31] == 1 && reducedHeight / (((int[]) (data[17]))[12] + 1) >= 3)
                {
                    retry = 1;
                }
            }
        } while (retry != 0);
    }

    /**
     * Falls back to the shared default row in data[22] when no per-item row is set.
     */
    public static Object[] getRow(Object[] data, int i1) 
    {
        if (((Object[][]) (data[24])) != null && ((Object[][]) (data[24]))[i1] != null) {
            return ((Object[][]) (data[24]))[i1];
        } else {
            return (Object[]) (data[22]);
        }
    }

    public static final void setRow(Object[] data, int i1, Object[] obj)
    {
        // Created lazily, sized by the item count at that time.
        if (data[24] == null) {
            data[24] = new Object[((int[]) (data[17]))[36]][];
        }
        ((Object[][]) (data[24]))[i1] = obj;
    }

    /**
     * Fills per-item width and height in data[7], plus the text and choice widths, for the given
     * mode.
     */
    public static void measureCells(Object[] data, int cx, int cy, boolean b1)
    {
        for (int i = 0; i < ((int[]) (data[17]))[36]; i++)
        {
            Object[] obj;
            int rowheight = getRowHeight(obj = getRow(data, i));
            int pad = getPadding();
            int cellwidth = 0;
            int cellheight = 0;
            
            if (((int[]) (data[17]))[31] != 0)
            {
                if (((Image[][]) (data[0]))[i] != null)
                {
                    // Only the first image of an item is measured in non-zero modes.
                    cellwidth = ((Image[][]) (data[0]))[i][0].getWidth() + (pad << 1);
                    cellheight = ((Image[][]) (data[0]))[i][0].getHeight();
                } else
                if (((AnimationPlayer[]) (data[29]))[i] != null)
                {
                    cellwidth = ((AnimationPlayer[]) (data[29]))[i].getAnchorX() + (pad << 1);
                    cellheight = ((AnimationPlayer[]) (data[29]))[i].getAnchorY();
                }
            } else
            {
                cellwidth = cx;
                cellheight = cy;
            }
            
            ((int[]) (data[10]))[i] = cellwidth;
            int extra = 0;
            // Starts with the icon height; text or fixed sizes can raise it below.
            int z = cellheight;
            
            if (((int[]) (data[6]))[i] == 5)
            {
                int h = 0;
                Image[] img;
                
                if ((img = ((Image[][]) (data[1]))[i]) != null)
                {
                    for (int k = 0; k < img.length; k++)
                    {
                        if (img[k] != null)
                        {
                            h = Math.max(h, img[k].getWidth() + (pad << 1));
                        }
                    }
                }

                AnimationPlayer l1;

                if ((l1 = ((AnimationPlayer[]) (data[30]))[i]) != null)
                {
                    for (int key = 0; key < l1.getFrameSetCount(); key++)
                    {
                        l1.layoutEntry(key, -2, true);
                        h = Math.max(h, l1.getAnchorX() + (pad << 1));
                    }
                }
                
                int aint[] = ((int[]) (data[14]));
                aint[i] = h;
                int i2 = 0;
                
                if (((String[][]) (data[19]))[i] != null) 
                {
                    for (int j2 = 0; j2 < ((String[][]) (data[19]))[i].length; j2++)
                    {
                        String s1;
                        if ((s1 = ((String[][]) (data[19]))[i][j2]) != null)
                        {
                            i2 = Math.max(i2, measureText(obj, s1));
                        }
                    }
                    i2 += pad << 1;
                }
                ((int[]) (data[13]))[i] = i2;
                extra = 0 + (h + i2);
            }

            int l2 = 0;
            int j3 = 0;

            if (((int[]) (data[17]))[31] == 1)
            {
                if (((Image[][]) (data[0]))[i] != null)
                {
                    l2 = ((Image[][]) (data[0]))[i][0].getWidth() + (pad << 1);
                    int k2 = ((Image[][]) (data[0]))[i][0].getHeight();
                    // Number of text lines the icon spans, rounded up; e.g. height 25 and line
                    // height 12 gives 3.
                    j3 = (k2 - 1) / (((int[]) (data[17]))[12] + 1) + 1;
                } else
                if (((AnimationPlayer[]) (data[29]))[i] != null)
                {
                    l2 = ((AnimationPlayer[]) (data[29]))[i].getAnchorX() + (pad << 1);
                    j3 = (((AnimationPlayer[]) (data[29]))[i].getAnchorY() - 1) / (((int[]) (data[17]))[12] + 1) + 1;
                }
                ((int[]) (data[8]))[i] = j3;
            } else
            if (((int[]) (data[17]))[31] == 0)
            {
                extra += cellwidth;
            }
            
            String as1[] = ((String[][]) (data[18]))[i];
            String s = ((String[]) (data[28]))[i];
            
            // For styles 8 and 9 a type 5 item shows its widest choice string, so the cell is
            // sized to the widest option.
            if (((((int[]) (data[17]))[19] == 8) || ((int[]) (data[17]))[19] == 9)
            && ((int[]) (data[6]))[i] == 5)
            {
                int k3 = 0;
                int j4 = 0;
                String as2[];
                // Reads as2[0] with no null check, so these items need a non-empty choice array.
                if (measureText(obj, (as2 = ((String[][]) (data[19]))[i])[0]) > k3)
                {
                    j4 = 0;
                    k3 = measureText(obj, as2[0]);
                }
                for (int i1 = 1; i1 < as2.length; i1++)
                {
                    if (measureText(obj, as2[i1]) > k3)
                    {
                        k3 = measureText(obj, as2[j4 = i1]);
                    }
                }

                s = as2[j4];
            }
            
            if (s != null)
            {
                if (((int[]) (data[17]))[31] != 0)
                {
                    activeState = ((int[]) (data[17]))[31] != 0 ? (Object[]) (data[21]) : obj;
                    // Text is wrapped to the row width less padding and earlier parts; its first
                    // j3 lines are shortened by the icon width l2.
                    as1 = wrapText(s, ((int[]) (data[17]))[47] - (pad << 1) - extra, l2, j3);
                } else
                {
                    as1 = (new String[] { s });
                }
            }
            
            if (as1 != null)
            {
                Object[] obj1;
                
                if (((int[]) (data[17]))[31] != 0)
                {
                    obj1 = (Object[]) (data[21]);
                } else
                {
                    obj1 = obj;
                }
                int l3 = 0;

                for (int l4 = 0; l4 < as1.length; l4++)
                {
                    int i5 = measureText(obj1, as1[l4]);
                    // Lines beside the icon also count the icon width.
                    if (l4 < j3)
                    {
                        i5 += l2;
                    }
                    l3 = Math.max(l3, i5);
                }
                
                // Text width is capped to what is left of the row after earlier parts and padding.
                int j5 = Math.min(l3, ((int[]) (data[17]))[47] - extra - (pad << 1));
                ((int[]) (data[9]))[i] = j5 + (pad << 1);
                extra += ((int[]) (data[9]))[i];

                int j4;
                
                if (((int[]) (data[17]))[31] != 0)
                {
                    // Height is one line height plus 1 pixel per wrapped line.
                    j4 = ((int[]) (data[17]))[12] * as1.length + 1 * as1.length;
                } else
                {
                    j4 = rowheight + 6;
                }
                
                z = Math.max(z, j4);
                
                // The source string is cleared only when b1 is false, so the wrapped lines in
                // data[18] then replace it.
                if (!b1)
                {
                    ((String[]) (data[28]))[i] = null;
                }
                ((String[][]) (data[18]))[i] = as1;
            } else 
            if (((Image[][]) (data[0]))[i] == null  &&  ((AnimationPlayer[]) (data[29]))[i] == null)
            {
                // An item with no text, image or animation gets height 0, which also skips the
                // fixed heights below.
                z = 0;
            }
            
            if (((int[]) (data[17]))[31] == 1 && as1 == null)
            {
                extra += cellwidth;
            }
            
            // When b1 is false, a type 5 item takes the full row width.
            if (!b1 && ((int[]) (data[6]))[i] == 5)
            {
                extra = ((int[]) (data[17]))[47];
            }
            
            // In mode 0 every visible item gets the common row height.
            if (((int[]) (data[17]))[31] == 0 && z > 0)
            {
                z = ((int[]) (data[17]))[52];
            }
            
            ((int[]) (data[7]))[i * 4 + 2] = extra;
            ((int[]) (data[7]))[i * 4 + 3] = z;
            // Style 9 type 5 items take their height from frame 5 of the default resource; other
            // item types listed take it from the anchor of resource 0x6000c.
            if (((int[]) (data[17]))[19] == 9
            && ((int[]) (data[6]))[i] == 5 && z != 0)
            {
                AnimationPlayer l5;
                if ((l5 = getResource(sharedStateInstance(), -1)) != null)
                {
                    ((int[]) (data[7]))[i * 4 + 3] = l5.getFrameData(5)[3];
                }
            } else
            if (z != 0  &&  (
                       ((int[]) (data[6]))[i] == 0
                    || ((int[]) (data[6]))[i] == 7
                    || ((int[]) (data[6]))[i] == 4
                    || ((int[]) (data[6]))[i] == 5
                )) 
            {
                ((int[]) (data[7]))[i * 4 + 3] = getResource(sharedStateInstance(), 0x6000c)
                                                            .getAnchorY();
                
                // A type 0 item also sets the common row height, which the retry check in
                // layoutItems reads.
                if (((int[]) (data[6]))[i] == 0)
                {
                    int[] temp = ((int[]) (data[17]));
                    temp[52] = 
                        getResource(sharedStateInstance(), 0x6000c).getAnchorY();
                }
            }
        }
    }

    /**
     * Slots 8 to 10 hold the working scroll state; the title's own state in slots 38 to 40 is
     * swapped in and stored back around stepScroll.
     */
    public static void scrollText(Object[] data, int i1) 
    {
        if (((AnimationPlayer) (data[3])) != null) 
        {
            ((AnimationPlayer) (data[3])).advance(i1);
        }

        String as[] = 
        (
            ((String[]) (data[27])) == null ?
            null :
            ((String[]) (data[27]))
        );

        if (as != null) 
        {
            ((int[]) (data[17]))[10] = ((int[]) (data[17]))[40];
            ((int[]) (data[17]))[8] = ((int[]) (data[17]))[38];
            ((int[]) (data[17]))[9] = ((int[]) (data[17]))[39];

            stepScroll
            (
                data, 
                i1, 
                measureText((Object[]) (data[20]), as[0]),
                ((int[]) (data[17]))[43] - 8
            );

            ((int[]) (data[17]))[38] = ((int[]) (data[17]))[8];
            ((int[]) (data[17]))[39] = ((int[]) (data[17]))[9];
            ((int[]) (data[17]))[40] = ((int[]) (data[17]))[10];
        }
    }
    
    public static void refreshItem(Object[] data, int i1, int j1) 
    {
        if (((AnimationPlayer[]) (data[29]))[i1] != null) 
        {
            if (((AnimationPlayer[]) (data[29]))[i1] != null) 
            {
                ((AnimationPlayer[]) (data[29]))[i1].advance(j1);
            }
        }
        
        if ((AnimationPlayer[]) (data[30]) != null) 
        {
            if (((AnimationPlayer[]) (data[30]))[i1] != null) 
            {
                ((AnimationPlayer[]) (data[30]))[i1].advance(j1);
            }
        }

        // Only the selected item's text scrolls; its state lives in slots 53 to 55.
        if (i1 == ((int[]) (data[17]))[50]
        && ((String[][]) (data[18]))[i1] != null)
        {
            ((int[]) (data[17]))[10] = ((int[]) (data[17]))[55];
            String as[];
            
            if ((as = ((String[][]) (data[18]))[i1]) != null) 
            {
                ((int[]) (data[17]))[8] = ((int[]) (data[17]))[53];
                ((int[]) (data[17]))[9] = ((int[]) (data[17]))[54];
                
                stepScroll
                (
                    data, 
                    j1, 
                    measureText(getRow(data, i1), as[0]),
                    ((int[]) (data[9]))[i1] - (getPadding() << 1)
                );

                ((int[]) (data[17]))[53] = ((int[]) (data[17]))[8];
                ((int[]) (data[17]))[54] = ((int[]) (data[17]))[9];
            }
            ((int[]) (data[17]))[55] = ((int[]) (data[17]))[10];
        }
    }

    /**
     * Moves the scroll offset in slot 8 by one pixel per 40 time units, bouncing between -25 and
     * the overflow plus 25; text that fits is reset to 0.
     */
    public static void stepScroll(Object[] data, int deltaTime, int i1, int j1)
    {
        // i1 becomes the overflow of the text width past the visible width.
        if ((i1 -= j1) <= 0) 
        {
            ((int[]) (data[17]))[8] = 0;
            return;
        }

        int k1 = i1 + 25;
        
        int aint[] = ((int[]) (data[17]));
        aint[10] -= deltaTime;
        
        // Keeps stepping until the time left in slot 10 is no longer negative, so a large delta
        // moves several pixels at once.
        for (aint = ((int[]) (data[17])); aint[10] < 0;) 
        {
            // Slot 9 is the direction: 1 moves forward, any other value moves back.
            if (((int[]) (data[17]))[9] == 1) 
            {
                int ai[] = ((int[]) (data[17]));
                ai[8]++;
            } else 
            {
                int ai1[] = ((int[]) (data[17]));
                ai1[8]--;
            }
            
            if (((int[]) (data[17]))[8] > k1) 
            {
                ((int[]) (data[17]))[8] = k1;
                ((int[]) (data[17]))[9] = 0;
            } else
            if (((int[]) (data[17]))[8] < -25) 
            {
                ((int[]) (data[17]))[8] = -25;
                ((int[]) (data[17]))[9] = 1;
            }
            
            int ai2[] = ((int[]) (data[17]));
            ai2[10] += 40;
            aint = ((int[]) (data[17]));
        }
    }

    public static void drawSelectedFrame(Object[] data, Graphics g, int i1, int j1, int k1, int l1)
    {
        fillGradientRect (
            g, 
            i1, 
            j1,          
            k1,
            l1,
            ((int[]) (data[17]))[22], 
            ((int[]) (data[17]))[23],
            2
        );
    }

    public static void drawFocusFrame(Object[] data, Graphics g, int i1, int j1, int k1, int l1) 
    {
        fillGradientRect (
            g, 
            i1, 
            j1,          
            k1,
            l1,
            ((int[]) (data[17]))[20], 
            ((int[]) (data[17]))[21],
            3     
        );
    }
    
    /**
     * Draws four nested one-pixel rectangles inside the clip, with the third from the outside in
     * the colour from slot 20, then restores the caller's clip.
     */
    public static void drawBorderBox(Object[] data, Graphics g, int i1, int j1, int k1, int l1) 
    {
        int l2 = g.getClipX();
        int i3 = g.getClipY();
        int j3 = g.getClipWidth();
        int k3 = g.getClipHeight();
        g.setClip(i1, j1, k1, l1);
        g.setColor(0xff);
        g.drawRect(i1, j1, k1 - 1, l1 - 1);
        g.drawRect(i1 + 1, j1 + 1, k1 - 3, l1 - 3);
        g.drawRect(i1 + 3, j1 + 3, k1 - 7, l1 - 7);
        g.setColor(((int[]) (data[17]))[20]);
        g.drawRect(i1 + 2, j1 + 2, k1 - 5, l1 - 5);
        g.setClip(l2, i3, j3, k3);
    }
    
    /**
     * Draws the selected frame at height slot 44, then the focus frame below it with height slot
     * 43, both starting at x = -2.
     */
    public static void drawTwoPane
    (
        Object[] data, Graphics g, 
        int j1, int k1,
        int l1
    ) 
    {
        int i1 = -2;
        int length = ((int[]) (data[17]))[43];
        int l = ((int[]) (data[17]))[44];
        drawSelectedFrame
        (
            data, 
            g, 
            i1, 
            j1, 
            k1,
            l, 
            l1
        );
        
        drawFocusFrame
        (
            data, 
            g, 
            i1,     
            j1 + l,
            k1,
            length,
            l1 
        );
    }

    public static int getAlignment(Object[] data)
    {
        return ((int[]) (data[17]))[49];
    }

    private boolean active;
    private static boolean initialized;
    private Object[][] frameSets;
    public static int[] itemIds;
    public static int[] frameId;
    public static int   horizontalGap;
    public static int   globalScale;
    public static AnimationPlayer rightArrow;
    public static Object[] activeState;

    public Object[] state;
    private int      current;
}
