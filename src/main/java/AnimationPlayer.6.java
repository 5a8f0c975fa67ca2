import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite player. Its static methods lay out, draw and handle input
 * for menu layouts that are kept in Object[] state arrays.
 */
public final class AnimationPlayer {

    private Object[][] childLayouts;
    public Object[] state;
    private int count;
    private boolean dirty;

    public static int[] emptyInts;
    public static int[] itemOffsets;
    public static int[] cellSizes;
    public static int[] frameDurations;

    // scroll and page indicators
    public static AnimationPlayer upArrow;
    public static AnimationPlayer downArrow;
    public static AnimationPlayer leftArrow;
    public static AnimationPlayer rightArrow;

    public static Object[] currentLayout;

    public static final void paintAt(Object[] layout, Graphics g, int x, int y) {
        // Flag 1 draws a 4-pixel border, so content is inset by 4 and the border box later grows
        // by 8 in each dimension.
        if (((boolean[]) layout[31])[1]) {
            // leave room for the border
            x += 4;
            y += 4;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int headerX = 0;
        int headerY = 0;
        int headerWidth = 0;
        int headerHeight = 0;
        int bodyX = x;
        int bodyY = y;
        int bodyWidth = ((int[]) layout[17])[34];
        int bodyHeight = ((int[]) layout[17])[35];
        if (((boolean[]) layout[31])[6]) {
            if (((boolean[]) layout[31])[2]) {
                headerX = ((int[]) layout[17])[26];
                headerY = ((int[]) layout[17])[27];
                headerWidth = ((int[]) layout[17])[28];
            } else {
                headerX = x;
                headerY = y;
                headerWidth = ((int[]) layout[17])[34];
            }
            headerHeight = ((int[]) layout[17])[42];
        }
        if (((boolean[]) layout[31])[6] && ((boolean[]) layout[31])[3]) {
            g.setClip(headerX, headerY, headerWidth, headerHeight);
            drawHeaderBackground(layout, g, headerX, headerY, headerWidth, headerHeight);
            bodyY += headerHeight;
            bodyHeight -= headerHeight;
        }
        if (((boolean[]) layout[31])[0]) {
            g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
            drawBackground(layout, g, bodyX, bodyY, bodyWidth, bodyHeight);
        }
        if (((boolean[]) layout[31])[1]) {
            // A header that is not placed separately is drawn inside the border, so the box is
            // stretched back over the header area.
            if (!((boolean[]) layout[31])[2] && ((boolean[]) layout[31])[3]) {
                bodyY -= headerHeight;
                bodyHeight += headerHeight;
            }
            drawBorderBox(layout, g, bodyX - 4, bodyY - 4, bodyWidth + 8, bodyHeight + 8);
        }
        int contentY = y;
        if (((boolean[]) layout[31])[6]) {
            int titleX = headerX + ((int[]) layout[17])[41];
            g.setClip(titleX, headerY, headerWidth, ((int[]) layout[17])[42]);
            drawTwoPane(layout, g, titleX, headerY, headerHeight);
            contentY += ((int[]) layout[17])[42];
        }
        // The content clip excludes the header height even when no header is shown, because that
        // height is stored as 0 then.
        g.setClip(x, contentY, ((int[]) layout[17])[34], ((int[]) layout[17])[35] - ((int[]) layout[17])[42]);
        // Vertical alignment is skipped for tabbed layouts, which are drawn by their own routine.
        if (((int[]) layout[17])[3] < ((int[]) layout[17])[48] && ((int[]) layout[17])[31] != 3) {
            // content is shorter than the view: align it vertically
            if ((((int[]) layout[17])[49] & 2) != 0) {
                // The shift binds after the subtraction, so this adds half of the spare height.
                y += ((int[]) layout[17])[48] - ((int[]) layout[17])[3] >> 1;
            } else if ((((int[]) layout[17])[49] & 8) != 0) {
                y += ((int[]) layout[17])[48] - ((int[]) layout[17])[3];
            }
        }
        if (((int[]) layout[17])[31] == 0) {
            for (int item = 0; item < ((int[]) layout[17])[36]; item++) {
                int itemX = x + ((int[]) layout[17])[45] + ((int[]) layout[7])[item * 4 + 0];
                int itemY = ((int[]) layout[7])[item * 4 + 1] - ((int[]) layout[17])[1];
                int itemWidth = ((int[]) layout[7])[item * 4 + 2];
                int itemHeight = ((int[]) layout[7])[item * 4 + 3];
                // Only items lying wholly inside the visible height are drawn in this mode; partly
                // visible ones are skipped.
                if (itemY >= 0 && itemY + itemHeight <= ((int[]) layout[17])[48]) {
                    int screenY = itemY + (y + ((int[]) layout[17])[46]);
                    // Layout kind 9 opens the clip upward to the top of the screen so items can
                    // draw above the view.
                    if (((int[]) layout[17])[19] == 9) {
                        g.setClip(x + ((int[]) layout[17])[45], 0, ((int[]) layout[17])[47],
                                ((int[]) layout[17])[48] + y + ((int[]) layout[17])[46]);
                    } else {
                        g.setClip(x + ((int[]) layout[17])[45], y + ((int[]) layout[17])[46], ((int[]) layout[17])[47],
                                ((int[]) layout[17])[48]);
                    }
                    drawItem(layout, g, item, itemX, screenY, itemWidth, itemHeight + 0, x);
                }
            }
        } else if (((int[]) layout[17])[31] == 1) {
            for (int item = 0; item < ((int[]) layout[17])[36]; item++) {
                int itemX = ((int[]) layout[17])[45] + ((int[]) layout[7])[item * 4 + 0];
                int itemY = ((int[]) layout[17])[46] + ((int[]) layout[7])[item * 4 + 1] - ((int[]) layout[17])[1];
                int itemWidth = ((int[]) layout[7])[item * 4 + 2];
                int itemHeight = ((int[]) layout[7])[item * 4 + 3];
                // In this mode items that overlap the view only partly are still drawn and are cut
                // off by the clip.
                if (itemY + itemHeight >= ((int[]) layout[17])[46]
                        && itemY < ((int[]) layout[17])[46] + ((int[]) layout[17])[48]) {
                    g.setClip(x + ((int[]) layout[17])[45], y + ((int[]) layout[17])[46], ((int[]) layout[17])[47],
                            ((int[]) layout[17])[48]);
                    drawItem(layout, g, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        } else if (((int[]) layout[17])[31] == 3) {
            drawTabbed(layout, g, x, y);
        }
        if (canScrollUp(layout)) {
            int arrowX = x + ((int[]) layout[17])[4];
            int arrowY = y + ((int[]) layout[17])[5];
            int left = arrowX - (upArrow.getWidth() >> 1);
            int top = arrowY - (upArrow.getHeight() >> 1);
            // The caller's clip is restored before each arrow so the arrows may lie outside the
            // content area.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(g, left + upArrow.getAnchorX(), top + upArrow.getAnchorY());
        }
        if (canScrollDown(layout)) {
            int arrowX = x + ((int[]) layout[17])[4];
            int arrowY = y + ((int[]) layout[17])[6];
            int left = arrowX - (downArrow.getWidth() >> 1);
            int top = arrowY - (downArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(g, left + downArrow.getAnchorX(), top + downArrow.getAnchorY());
        }
        // The caller's clip is restored on every path through this method.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void paint(Object[] layout, Graphics g) {
        paintAt(layout, g, ((int[]) layout[17])[32], ((int[]) layout[17])[33]);
    }

    public static final void handleEvent(Object[] layout, int code, int type) {
        if (((int[]) layout[17])[31] == 3) {
            if (((boolean[]) layout[31])[7] && type == 0) {
                int key;
                // Keys 4 and 6 switch tabs; the arrow animates even when no other tab is found.
                if ((key = KeyMap.toDigitKey(code)) == 52) {
                    int previous;
                    if ((previous = findPreviousItem(layout, ((int[]) layout[17])[50])) != -1) {
                        selectItem(layout, previous);
                        selectionChanged(layout);
                    }
                    leftArrow.play(1, 1, true);
                } else if (key == 54) {
                    int next;
                    if ((next = findNextItem(layout, ((int[]) layout[17])[50])) != -1) {
                        selectItem(layout, next);
                        selectionChanged(layout);
                    }
                    rightArrow.play(1, 1, true);
                }
            }
            if (((int[]) layout[17])[50] != -1) {
                // pass the event on to the selected page
                Object[] page = ((Object[][]) layout[2])[((int[]) layout[17])[50]];
                handleEvent(page, code, type);
                return;
            }
        }
        int action = -1;
        // Once a result is stored, flag 5 stays set and further events are ignored until something
        // clears it.
        if (!((boolean[]) layout[31])[5]) {
            switch (type) {
                case 0:
                    {
                        int key = KeyMap.toDigitKey(code);
                        // Kind 5 items cycle through a fixed number of values with keys 4 and 6.
                        if (((int[]) layout[17])[31] == 0 && ((int[]) layout[17])[50] != -1
                                && ((int[]) layout[6])[((int[]) layout[17])[50]] == 5
                                && ((int[]) layout[11])[((int[]) layout[17])[50]] != 1) {
                            // cycle the value of the selected item
                            int oldValue = ((int[]) layout[15])[((int[]) layout[17])[50]];
                            if (key == 52) {
                                ((int[]) layout[15])[((int[]) layout[17])[50]]--;
                            } else if (key == 54) {
                                ((int[]) layout[15])[((int[]) layout[17])[50]]++;
                            }
                            ((int[]) layout[15])[((int[]) layout[17])[50]] = (((int[]) layout[15])[((int[]) layout[17])[50]]
                                    + ((int[]) layout[16])[((int[]) layout[17])[50]]) % ((int[]) layout[16])[((int[]) layout[17])[50]];
                            // An action is reported only when the value really changed, so other
                            // keys leave the state untouched.
                            if (((int[]) layout[15])[((int[]) layout[17])[50]] != oldValue) {
                                action = 1;
                            }
                        }
                        if (key == 53) {
                            if (((int[]) layout[17])[31] == 0) {
                                if (((int[]) layout[17])[50] != -1 && ((int[]) layout[11])[((int[]) layout[17])[50]] != 1) {
                                    // Centre on a kind 0 item reports it; kind 5 advances its
                                    // value with wraparound; other kinds produce no action.
                                    if (((int[]) layout[6])[((int[]) layout[17])[50]] == 0) {
                                        action = 1;
                                        break;
                                    }
                                    if (((int[]) layout[6])[((int[]) layout[17])[50]] != 5) {
                                        break;
                                    }
                                    ((int[]) layout[15])[((int[]) layout[17])[50]] = (((int[]) layout[15])[((int[]) layout[17])[50]] + 1)
                                            % ((int[]) layout[16])[((int[]) layout[17])[50]];
                                    action = 1;
                                }
                                break;
                            }
                            if (((int[]) layout[5])[0] != -1) {
                                action = 0;
                                // In a non-list layout the centre key is reported as the command
                                // code from slot 0 of the command table instead of the raw key.
                                code = ((int[]) layout[5])[0];
                            }
                            break;
                        }
                        if (key == 50) {
                            if (((int[]) layout[17])[31] == 0) {
                                int previous;
                                if ((previous = findPreviousItem(layout, ((int[]) layout[17])[50])) != -1) {
                                    selectItem(layout, previous);
                                    if (canScrollUp(layout)) {
                                        upArrow.play(1, 1, true);
                                    }
                                    selectionChanged(layout);
                                }
                                break;
                            }
                            if (((int[]) layout[17])[31] == 1) {
                                ((int[]) layout[17])[0] = 2;
                                ((int[]) layout[17])[7] = 0;
                            }
                            break;
                        }
                        if (key == 56) {
                            if (((int[]) layout[17])[31] == 0) {
                                int next;
                                if ((next = findNextItem(layout, ((int[]) layout[17])[50])) != -1) {
                                    selectItem(layout, next);
                                    if (canScrollDown(layout)) {
                                        downArrow.play(1, 1, true);
                                    }
                                    selectionChanged(layout);
                                }
                                break;
                            }
                            if (((int[]) layout[17])[31] == 1) {
                                ((int[]) layout[17])[0] = 1;
                                ((int[]) layout[17])[7] = 0;
                            }
                        }
                        break;
                    }
                case 1:
                    // A release ends scrolling only if the press state is 1; otherwise the state
                    // moves to 2.
                    if (((int[]) layout[17])[7] == 1) {
                        ((int[]) layout[17])[0] = 0;
                        break;
                    }
                    ((int[]) layout[17])[7] = 2;
                    break;
                case 3:
                    if (((int[]) layout[17])[31] == 0) {
                        if (code == ((int[]) layout[5])[1]) {
                            action = 0;
                        }
                        // Items marked 1 in this table never react to select keys or commands.
                        if (((int[]) layout[17])[50] != -1 && ((int[]) layout[11])[((int[]) layout[17])[50]] != 1
                                && code == ((int[]) layout[5])[0]) {
                            if (((int[]) layout[6])[((int[]) layout[17])[50]] == 5) {
                                ((int[]) layout[15])[((int[]) layout[17])[50]] = (((int[]) layout[15])[((int[]) layout[17])[50]] + 1)
                                        % ((int[]) layout[16])[((int[]) layout[17])[50]];
                            }
                            action = 1;
                        }
                        break;
                    }
                    action = 0;
                    break;
                default:
                    break;
            }
        }
        if (action != -1) {
            // store the result: 1 reports the selected item's id, 0 the command
            ((boolean[]) layout[31])[5] = true;
            ((int[]) layout[4])[0] = action;
            if (action == 1) {
                ((int[]) layout[4])[1] = ((int[]) layout[12])[((int[]) layout[17])[50]];
                return;
            }
            ((int[]) layout[4])[1] = code;
        }
    }

    public static final void selectItem(Object[] layout, int item) {
        // Searching from item - 1 selects item itself when it qualifies, otherwise the next one
        // that does; -1 leaves nothing selected and skips the scroll reset.
        int next = findNextItem(layout, item - 1);
        ((int[]) layout[17])[50] = next;
        if (((int[]) layout[17])[50] == -1) {
            return;
        }
        ((int[]) layout[17])[55] = 0;
        ((int[]) layout[17])[53] = 0;
        ((int[]) layout[17])[54] = 0;
        // Content no taller than the view always has its scroll offset reset to 0.
        if (((int[]) layout[17])[3] > ((int[]) layout[17])[48]) {
            // scroll so that the item's row is in view
            int firstRow = ((int[]) layout[17])[1] / ((int[]) layout[17])[52];
            int rowCount = ((int[]) layout[17])[3] / ((int[]) layout[17])[52];
            int itemRow = ((int[]) layout[7])[item * 4 + 1] / ((int[]) layout[17])[52];
            // The target row keeps the item near the middle of the visible rows, is clamped at 0,
            // then at rowCount minus the visible row count; e.g. firstRow 0, item row 7 and 4
            // visible rows give max(0, 5) = 5, min(5, 6) = 5, then clamped to the range.
            int row = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (((int[]) layout[17])[51] >> 1)),
                    itemRow - (((int[]) layout[17])[51] - 1 >> 1)), 0), rowCount - ((int[]) layout[17])[51]);
            // Layout kind 9 never scrolls item 4 back to the top row, so row 0 is raised to 1.
            if (((int[]) layout[17])[19] == 9 && item == 4 && row == 0) {
                row = 1;
            }
            int scrollY = row * ((int[]) layout[17])[52];
            ((int[]) layout[17])[1] = scrollY;
        } else {
            ((int[]) layout[17])[1] = 0;
        }
        ((int[]) layout[17])[54] = 0;
        ((int[]) layout[17])[53] = 0;
    }

    public static final void setValue(Object[] layout, int item, int value) {
        ((int[]) layout[15])[item] = value;
    }

    public static final int getValue(Object[] layout, int item) {
        return ((int[]) layout[15])[item];
    }

    /**
     * Vertical gradients
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2, int step) {
        // Equal colors skip the per-band loop and fill the rectangle in one call, which also
        // avoids the height - 1 division.
        if (color1 != color2) {
            int r1 = (color1 & 0xff0000) >> 16;
            int g1 = (color1 & 0xff00) >> 8;
            int b1 = color1 & 0xff;
            int dr = ((color2 & 0xff0000) >> 16) - r1;
            int dg = ((color2 & 0xff00) >> 8) - g1;
            int db = (color2 & 0xff) - b1;
            for (int row = 0; row < height; row += step) {
                // The final band is shortened so the fill never runs past the rectangle; step is
                // changed in place, which also ends the loop on the next pass.
                if (row + step > height) {
                    step = height - row;
                }
                // Each channel is interpolated from row 0 to height - 1, so the last band lands on
                // color2; a height of 1 divides by zero here when the colors differ.
                g.setColor(r1 + row * dr / (height - 1), g1 + row * dg / (height - 1), b1 + row * db / (height - 1));
                g.fillRect(x, y + row, width, step);
            }
        } else {
            g.setColor(color1);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Header layout: stores the icon width in slot 44, the header height in slot 42, the text
     * width in slot 43 and the title offset in slot 41; with no header only the height is cleared.
     */
    public static void computeLayout(Object[] state, boolean atMost) {
        if (((boolean[]) state[31])[6]) {
            int width = 0;
            int height = 0;

            if ((Image) state[26] != null) {
                width = ((Image) state[26]).getWidth() + 8;
                height = ((Image) state[26]).getHeight();
            }

            // An animated icon takes the place of the image when both are set.
            if ((AnimationPlayer) state[3] != null) {
                width = ((AnimationPlayer) state[3]).getWidth() + 8;
                height = ((AnimationPlayer) state[3]).getHeight();
            }

            ((int[]) state[17])[44] = width;

            // The header is at least as tall as the stored minimum or the icon, plus 6 pixels of
            // padding.
            int headerHeight = Math.max(((int[]) state[17])[11], height);
            headerHeight += 6;
            ((int[]) state[17])[42] = headerHeight;


            int x = width;

            int boxWidth = 0;
            if (((boolean[]) state[31])[2]) {
                boxWidth = ((int[]) state[17])[28];
            } else {
                boxWidth = ((int[]) state[17])[34];
            }

            // A single title string is wrapped into the line array so one path measures both
            // cases.
            if ((String) state[25] != null) {
                state[27] = new String[]{(String) state[25]};
            }

            int textWidth = 0;
            boolean absentText = true;

            if ((String[]) state[27] != null) {
                for (int j = 0; j < ((String[]) state[27]).length; ++j) {
                    textWidth = Math.max(textWidth, measureText((Object[]) state[20], ((String[]) state[27])[j]));
                }
                absentText = false;
                // Unless atMost is set, the single string is dropped after being copied into the
                // line array.
                if (!atMost) {
                    state[25] = null;
                }
            }

            if (absentText == false) {
                // Text is capped to the space left after the icon and 8 pixels of padding, then
                // the padding is added back.
                textWidth = Math.min(textWidth, boxWidth - x - 8) + 8;
                ((int[]) state[17])[43] = textWidth;
                x += ((int[]) state[17])[43];
            } else {
                ((int[]) state[17])[43] = 0;
            }

            ((int[]) state[17])[41] = 0;
            // Bit 1 centres the icon and text in the header and bit 4 right-aligns them; otherwise
            // they start at the left.
            if ((((int[]) state[17])[37] & 1) != 0) {
                // Center the two-pane
                ((int[]) state[17])[41] = (boxWidth - x) >> 1;
            } else if ((((int[]) state[17])[37] & 4) != 0) {
                // Align the two-pane to the right
                ((int[]) state[17])[41] = boxWidth - x;
            }
        } else {
            ((int[]) state[17])[42] = 0;
        }
    }

}
