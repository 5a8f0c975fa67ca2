import javax.microedition.lcdui.Image;

// Animation player. The static methods work on layout state arrays: os[17] holds the
// integer settings, os[31] the flags and os[2] the child layouts of a tabbed layout.
public final class AnimationPlayer {
	private Object[][] childLayouts;
	public Object[] state;
	private int child;
	private boolean dirty;
	private static boolean busy;
	public static int[][] emptyIndexTable;
	public static int[] cellSizes;
	public static AnimationPlayer upArrow;
	public static AnimationPlayer downArrow;
	// Set while a child layout of a tabbed layout is updated, so the shared arrows advance only once
	public static boolean nestedUpdate;
	public static AnimationPlayer leftArrow;
	public static AnimationPlayer rightArrow;
	public static int tabArrowWidth;
	public static int tabArrowSpacing;
	public static Object[] activeState;

	public static final void setStyle(Object[] os, int style) {
		switch (style) {
			case 1:
				((boolean[]) os[31])[0] = true;
				((int[]) os[17])[20] = 16777215;
				((int[]) os[17])[21] = 16777215;
				((boolean[]) os[31])[2] = false;
				((boolean[]) os[31])[3] = false;
				((boolean[]) os[31])[1] = false;
				((boolean[]) os[31])[4] = true;
				break;
			case 2:
			case 8:
			case 9:
				((boolean[]) os[31])[0] = false;
				((boolean[]) os[31])[2] = true;
				((boolean[]) os[31])[1] = false;
				((boolean[]) os[31])[4] = true;
				break;
			case 3:
				((boolean[]) os[31])[0] = true;
				((int[]) os[17])[20] = 13434828;
				((int[]) os[17])[21] = 10092441;
				((boolean[]) os[31])[2] = false;
				((boolean[]) os[31])[3] = true;
				((int[]) os[17])[22] = 13421823;
				((int[]) os[17])[23] = 10066431;
				((boolean[]) os[31])[1] = false;
				((boolean[]) os[31])[4] = true;
				break;
			case 4:
				((boolean[]) os[31])[0] = true;
				((int[]) os[17])[20] = 13434828;
				((int[]) os[17])[21] = 10092441;
				((boolean[]) os[31])[2] = true;
				((boolean[]) os[31])[3] = true;
				((int[]) os[17])[22] = 13421823;
				((int[]) os[17])[23] = 10066431;
				((boolean[]) os[31])[1] = true;
				((boolean[]) os[31])[4] = false;
				break;
			case 5:
				((boolean[]) os[31])[0] = true;
				((int[]) os[17])[20] = 13434828;
				((int[]) os[17])[21] = 10092441;
				((boolean[]) os[31])[2] = false;
				((boolean[]) os[31])[3] = true;
				((boolean[]) os[31])[1] = true;
				((boolean[]) os[31])[4] = false;
				break;
			case 6:
				((boolean[]) os[31])[0] = false;
				((boolean[]) os[31])[2] = false;
				((boolean[]) os[31])[3] = true;
				((int[]) os[17])[22] = 13421823;
				((int[]) os[17])[23] = 10066431;
				((boolean[]) os[31])[1] = false;
				((boolean[]) os[31])[4] = false;
				break;
			case 7:
				((boolean[]) os[31])[0] = false;
				((boolean[]) os[31])[2] = false;
				((boolean[]) os[31])[3] = true;
				((int[]) os[17])[22] = 13421823;
				((int[]) os[17])[23] = 10066431;
				((boolean[]) os[31])[1] = true;
				((boolean[]) os[31])[4] = false;
				break;
			default:
				break;
		}
		// The border flag picks the padding: 1 pixel with a border, 4 without. Styles not listed
		// leave the flags unchanged but still apply this rule.
		if (((boolean[]) os[31])[1]) {
			((int[]) os[17])[24] = 1;
			((int[]) os[17])[25] = 1;
		} else {
			((int[]) os[17])[24] = 4;
			((int[]) os[17])[25] = 4;
		}
		((int[]) os[17])[19] = style;
	}

	public static final void setTitle(Object[] os, String text, Image image, int align) {
		((boolean[]) os[31])[6] = text != null || image != null;
		os[25] = text;
		os[26] = image;
		((int[]) os[17])[37] = align;
	}

	public static final void setTitle(Object[] os, String text, AnimationPlayer animation, int align) {
		// Flag 6 is taken from the text first and then ORed with the animation, so an animation
		// alone still shows a title.
		setTitle(os, text, (Image) null, align);
		boolean hasTitle = ((boolean[]) os[31])[6] || animation != null;
		((boolean[]) os[31])[6] = hasTitle;
		os[3] = animation;
	}

	public static final void setItem(Object[] os, int index, int type, String text, Image[] images, int flags) {
		// A used slot is cleared first, so images, animations and child layouts of the old item
		// are released before they are replaced.
		if (((int[]) os[6])[index] != -1) {
			removeItem(os, index);
		}
		((int[]) os[6])[index] = type;
		((int[]) os[12])[index] = flags;
		((Image[][]) os[0])[index] = images;
		((String[]) os[28])[index] = text;
	}

	public static final void setItem(Object[] os, int index, int type, String text, AnimationPlayer animation,
			int flags) {
		setItem(os, index, type, text, (Image[]) null, flags);
		((AnimationPlayer[]) os[29])[index] = animation;
	}

	public static final void setChoiceItem(Object[] os, int index, String text, Image[] images, String[] options,
			Image[] optionImages, int flags) {
		setItem(os, index, 5, text, images, flags);
		if ((int[]) os[15] == null) {
			// The per-item choice arrays are allocated on first use, sized to the item capacity in
			// os[17][36].
			os[15] = new int[((int[]) os[17])[36]];
			os[16] = new int[((int[]) os[17])[36]];
		}
		((int[]) os[15])[index] = 0;
		((int[]) os[16])[index] = options != null ? options.length : 0;
		if ((String[][]) os[19] == null) {
			os[19] = new String[((int[]) os[17])[36]][];
		}
		((String[][]) os[19])[index] = options;
		((int[]) os[16])[index] = Math.max(((int[]) os[16])[index], optionImages != null ? optionImages.length : 0);
		if ((Image[][]) os[1] == null) {
			os[1] = new Image[((int[]) os[17])[36]][];
		}
		((Image[][]) os[1])[index] = optionImages;
		if ((AnimationPlayer[]) os[30] == null) {
			os[30] = new AnimationPlayer[((int[]) os[17])[36]];
		}
	}

	public static final void setChoiceItem(Object[] os, int index, String text, AnimationPlayer animation,
			String[] options, AnimationPlayer optionAnimation, int flags) {
		setChoiceItem(os, index, text, (Image[]) null, options, (Image[]) null, flags);
		((int[]) os[16])[index] = Math.max(((int[]) os[16])[index],
				optionAnimation != null ? optionAnimation.getFrameCount() : 0);
		((AnimationPlayer[]) os[29])[index] = animation;
		((AnimationPlayer[]) os[30])[index] = optionAnimation;
	}

	public static void removeItem(Object[] os, int index) {
		// Move the selection away from the removed item
		if (((int[]) os[6])[index] != -1 && ((int[]) os[17])[50] == index) {
			((int[]) os[17])[50] = nextSelectable(os, index);
			if (((int[]) os[17])[50] < index) {
				((int[]) os[17])[50] = previousSelectable(os, index);
			}
		}
		if ((Image[][]) os[0] != null) {
			((Image[][]) os[0])[index] = null;
		}
		if ((Image[][]) os[1] != null) {
			((Image[][]) os[1])[index] = null;
		}
		if ((AnimationPlayer[]) os[29] != null && ((AnimationPlayer[]) os[29])[index] != null) {
			((AnimationPlayer[]) os[29])[index].release();
			((AnimationPlayer[]) os[29])[index] = null;
		}
		if ((AnimationPlayer[]) os[30] != null && ((AnimationPlayer[]) os[30])[index] != null) {
			((AnimationPlayer[]) os[30])[index].release();
			((AnimationPlayer[]) os[30])[index] = null;
		}
		((String[]) os[28])[index] = null;
		((String[][]) os[18])[index] = null;
		((int[]) os[6])[index] = -1;
		if ((String[][]) os[19] != null) {
			((String[][]) os[19])[index] = null;
		}
		if ((Object[][]) os[2] != null && ((Object[][]) os[2])[index] != null) {
			destroy(((Object[][]) os[2])[index]);
			((Object[][]) os[2])[index] = null;
		}
	}

	public static void setMargins(Object[] os, int marginLeft, int marginTop, int marginRight, int marginBottom,
			int itemSpacing) {
		((int[]) os[17])[26] = marginLeft;
		((int[]) os[17])[27] = marginTop;
		((int[]) os[17])[28] = marginRight;
		((int[]) os[17])[29] = marginBottom;
		((int[]) os[17])[30] = itemSpacing;
	}

	public static final void setFonts(Object[] os, Object[] titleFont, Object[] itemFont, Object[] detailFont) {
		if (titleFont != null) {
			os[20] = titleFont;
			((int[]) os[17])[11] = getFontHeight(titleFont);
		}
		if (itemFont != null) {
			os[21] = itemFont;
			((int[]) os[17])[12] = getFontHeight(itemFont);
		}
		if (detailFont != null) {
			os[22] = detailFont;
			((int[]) os[17])[13] = getFontHeight(detailFont);
		}
	}

	public static final int getPreferredWidth(Object[] os, int maxWidth) {
		// Measuring runs with an unlimited height and does not change the selection or scrolling.
		layout(os, maxWidth, Integer.MAX_VALUE, true);
		int headerWidth = 0;
		if (!((boolean[]) os[31])[2]) {
			headerWidth = Math.max(0, ((int[]) os[17])[43] + ((int[]) os[17])[44]);
		}
		int width;
		if (((int[]) os[17])[31] == 3) {
			if (((boolean[]) os[31])[1]) {
				// The border takes 4 pixels on each side, which is removed here and added back at
				// the end.
				maxWidth -= 8;
			}
			// The chrome width is the tab arrows, if more than one tab exists, plus padding on
			// both sides.
			int chromeWidth = (((boolean[]) os[31])[7] ? tabArrowWidth + tabArrowSpacing : 0)
					+ (((int[]) os[17])[24] << 1);
			int childWidth = 0;
			for (int index = 0; index < ((int[]) os[17])[36]; index++) {
				Object[] childLayout;
				if ((childLayout = ((Object[][]) os[2])[index]) != null) {
					childWidth = Math.max(childWidth, getPreferredWidth(childLayout, maxWidth - chromeWidth));
				}
			}
			width = Math.max(headerWidth, childWidth + chromeWidth);
		} else {
			int widestItem = 0;
			for (int index = 0; index < ((int[]) os[17])[36]; index++) {
				widestItem = Math.max(widestItem, ((int[]) os[7])[index * 4 + 2]);
			}
			// The width is the laid-out width minus the unused part of the content area, so the
			// widest item sets the result.
			width = Math.max(headerWidth, ((int[]) os[17])[34] - (((int[]) os[17])[47] - widestItem));
		}
		if (((boolean[]) os[31])[1]) {
			width += 8;
		}
		return width;
	}

	public static final int getPreferredHeight(Object[] os, int width, int maxHeight) {
		layout(os, width, maxHeight, true);
		int height;
		if (((int[]) os[17])[31] == 3) {
			if (((boolean[]) os[31])[1]) {
				width -= 8;
				maxHeight -= 8;
			}
			int arrowsWidth = ((boolean[]) os[31])[7] ? tabArrowWidth + tabArrowSpacing : 0;
			int chromeWidth = arrowsWidth + (((int[]) os[17])[24] << 1);
			int tabBarHeight = ((int[]) os[17])[42];
			int childHeight = 0;
			for (int index = 0; index < ((int[]) os[17])[36]; index++) {
				Object[] childLayout;
				if ((childLayout = ((Object[][]) os[2])[index]) != null) {
					childHeight = Math.max(childHeight,
							getPreferredHeight(childLayout, width - chromeWidth, maxHeight - tabBarHeight));
				}
			}
			height = childHeight + tabBarHeight;
		} else {
			int visibleHeight = Math.min(((int[]) os[17])[48], ((int[]) os[17])[3]);
			if (((int[]) os[17])[31] == 1) {
				int hasDetails = 0;
				int index = ((int[]) os[17])[36];
				while (--index >= 0) {
					// This stays 1 once any item has detail text.
					hasDetails = hasDetails == 0 && ((String[][]) os[18])[index] == null ? 0 : 1;
				}
				if (hasDetails != 0) {
					// Round up to whole lines
					int lineHeight = ((int[]) os[17])[12] + 1;
					int rounded;
					// Example: with a visible height of 50 and a line height of 16, 50/16*16 = 48,
					// which rounds up to 64.
					if ((rounded = visibleHeight / lineHeight * lineHeight) < visibleHeight) {
						rounded += lineHeight;
					}
					visibleHeight = rounded;
				}
			} else if (((int[]) os[17])[31] == 0) {
				int rowHeight = ((int[]) os[17])[52];
				// Grid layouts are truncated down to whole rows.
				visibleHeight = visibleHeight / rowHeight * rowHeight;
			}
			height = ((int[]) os[17])[35] - (((int[]) os[17])[48] - visibleHeight);
		}
		if (((boolean[]) os[31])[1]) {
			height += 8;
		}
		return height;
	}

	public static final void setSize(Object[] os, int width, int height) {
		layout(os, width, height, false);
	}

	public static void layout(Object[] os, int width, int height, boolean measureOnly) {
		// Both sizes shrink by the 8 pixel border before they are stored, so os[17][34] and [35]
		// hold the inner size.
		if (((boolean[]) os[31])[1]) {
			width -= 8;
			height -= 8;
		}
		((int[]) os[17])[34] = width;
		((int[]) os[17])[35] = height;
		if (((int[]) os[17])[31] == 3) {
			int tabCount = 0;
			for (int index = 0; index < ((Object[][]) os[2]).length; index++) {
				tabCount += ((Object[][]) os[2])[index] != null ? 1 : 0;
			}
			((boolean[]) os[31])[7] = tabCount > 1;
		}
		((int[]) os[17])[45] = ((int[]) os[17])[24];
		((int[]) os[17])[47] = width - (((int[]) os[17])[24] << 1);
		if (((int[]) os[17])[31] == 3 && ((boolean[]) os[31])[7]) {
			// Leave room for the tab arrows
			((int[]) os[17])[47] = ((int[]) os[17])[47] - (tabArrowWidth + tabArrowSpacing);
			((int[]) os[17])[45] = ((int[]) os[17])[45] + tabArrowWidth;
		}
		measureItems(os, measureOnly);
		arrangeItems(os, measureOnly);
		if (measureOnly) {
			return;
		}
		if (((int[]) os[17])[31] == 0) {
			((int[]) os[17])[51] = ((int[]) os[17])[48] / ((int[]) os[17])[52];
			if (((int[]) os[17])[48] < ((int[]) os[17])[3]) {
				((int[]) os[17])[46] = ((int[]) os[17])[46]
						+ (((int[]) os[17])[48] - ((int[]) os[17])[51] * ((int[]) os[17])[52] >> 1);
			}
		}
		// The selection is normalised to the first selectable item at or after the old one, then
		// to the nearest selectable item at or before that.
		if (((int[]) os[17])[50] == -1) {
			((int[]) os[17])[50] = 0;
		}
		((int[]) os[17])[50] = nextSelectable(os, ((int[]) os[17])[50]);
		if (((int[]) os[17])[50] != -1) {
			((int[]) os[17])[50] = previousSelectable(os, ((int[]) os[17])[50]);
		}
		((int[]) os[17])[1] = 0;
		if (((int[]) os[17])[50] != -1) {
			scrollToItem(os, ((int[]) os[17])[50]);
		}
	}

	public static final void setBounds(Object[] os, int x, int y, int width, int height) {
		((int[]) os[17])[32] = 0;
		((int[]) os[17])[33] = 0;
		setSize(os, width, height);
		((int[]) os[17])[32] = x;
		((int[]) os[17])[33] = y;
	}

	public static final void reset(Object[] os) {
		removeAllItems(os);
		((int[]) os[17])[0] = 0;
		((int[]) os[17])[40] = 0;
		((int[]) os[17])[38] = 0;
		((int[]) os[17])[56] = 0;
		// The shared arrows go back to sequence 0 for every reset layout.
		upArrow.setSequence(0, -1, true);
		downArrow.setSequence(0, -1, true);
	}

	public static final int[] update(Object[] os, int elapsed) {
		// These counters are masked to 28 bits so they wrap and never turn negative.
		if (((int[]) os[17])[19] == 9) {
			((int[]) os[17])[14] = ((int[]) os[17])[14] + elapsed;
			((int[]) os[17])[14] = ((int[]) os[17])[14] & 0xfffffff;
		}
		if (((int[]) os[17])[19] == 8) {
			((int[]) os[17])[15] = ((int[]) os[17])[15] + elapsed;
			((int[]) os[17])[15] = ((int[]) os[17])[15] & 0xfffffff;
		}
		((int[]) os[17])[56] = ((int[]) os[17])[56] + elapsed;
		((int[]) os[17])[56] = ((int[]) os[17])[56] & 0xfffffff;
		if (((int[]) os[17])[0] != 0 && ((int[]) os[17])[3] > ((int[]) os[17])[48]) {
			// Scroll by whole pixels and keep the remaining time for the next update
			((int[]) os[17])[2] = ((int[]) os[17])[2] + elapsed;
			// Scroll speed is one item-font line height (os[17][12] plus one) per 300 ms. With a
			// 14 pixel font and 100 ms elapsed, distance is 100*15/300 = 5 pixels.
			int distance = ((int[]) os[17])[2] * (((int[]) os[17])[12] + 1) / 300;
			((int[]) os[17])[2] = ((int[]) os[17])[2] - distance * 300 / (((int[]) os[17])[12] + 1);
			if (((int[]) os[17])[0] == 2) {
				((int[]) os[17])[1] = ((int[]) os[17])[1] - distance;
			} else if (((int[]) os[17])[0] == 1) {
				((int[]) os[17])[1] = ((int[]) os[17])[1] + distance;
			}
			// When os[17][7] is 2 the scroll stops after this step; any other value is set to 1.
			if (((int[]) os[17])[7] == 2) {
				((int[]) os[17])[0] = 0;
			} else {
				((int[]) os[17])[7] = 1;
			}
			((int[]) os[17])[1] = Math.max(((int[]) os[17])[1], 0);
			((int[]) os[17])[1] = Math.min(((int[]) os[17])[1], ((int[]) os[17])[3] - ((int[]) os[17])[48]);
		}
		if (((boolean[]) os[31])[6]) {
			updateTitle(os, elapsed);
		}
		for (int index = 0; index < ((int[]) os[17])[36]; index++) {
			updateItem(os, index, elapsed);
		}
		if (!nestedUpdate) {
			upArrow.advance(elapsed);
			downArrow.advance(elapsed);
		}
		if (((int[]) os[17])[31] == 1) {
			int upSequence;
			// In list layouts the arrows play sequence 2 while scrolling that way and 0 otherwise.
			// Other layouts force them back to 0.
			if ((upSequence = ((int[]) os[17])[0] == 2 ? 2 : 0) != upArrow.getSequence()) {
				upArrow.setSequence(upSequence, -1, true);
			}
			int downSequence;
			if ((downSequence = ((int[]) os[17])[0] == 1 ? 2 : 0) != downArrow.getSequence()) {
				downArrow.setSequence(downSequence, -1, true);
			}
		} else {
			if (upArrow.isActive()) {
				upArrow.setSequence(0, -1, true);
			}
			if (downArrow.isActive()) {
				downArrow.setSequence(0, -1, true);
			}
		}
		if (((int[]) os[17])[31] == 3 && ((boolean[]) os[31])[7] && leftArrow != null) {
			if (!nestedUpdate) {
				leftArrow.advance(elapsed);
				rightArrow.advance(elapsed);
			}
			if (leftArrow.isActive()) {
				leftArrow.setSequence(0, -1, true);
			}
			if (rightArrow.isActive()) {
				rightArrow.setSequence(0, -1, true);
			}
		}
		// For a tabbed layout the result comes from the selected child layout, so this layout's
		// own os[4] result is not returned in that case.
		if (((int[]) os[17])[31] == 3 && ((int[]) os[17])[50] != -1) {
			Object[] selectedTab = ((Object[][]) os[2])[((int[]) os[17])[50]];
			// The flag is set around the nested call so the child does not advance the shared
			// arrows a second time in this frame.
			nestedUpdate = true;
			int[] result = update(selectedTab, elapsed);
			nestedUpdate = false;
			return result;
		}
		// The os[4] result is returned once per raise of flag 5, because the flag is cleared
		// before returning.
		if (((boolean[]) os[31])[5]) {
			((boolean[]) os[31])[5] = false;
			return (int[]) os[4];
		}
		return null;
	}

	public static boolean canScrollUp(Object[] os) {
		if (((int[]) os[17])[3] > ((int[]) os[17])[48]) {
			// Scrolling is allowed at the edge while the arrow plays sequence 1.
			if (((int[]) os[17])[1] <= 0 && upArrow.getSequence() != 1) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static boolean canScrollDown(Object[] os) {
		if (((int[]) os[17])[3] > ((int[]) os[17])[48]) {
			if (((int[]) os[17])[1] + ((int[]) os[17])[48] >= ((int[]) os[17])[3]
					&& downArrow.getSequence() != 1) {
				return false;
			}
			return true;
		}
		return false;
	}
}
