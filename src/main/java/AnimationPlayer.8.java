import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders list items and their icons, labels, item content and selection arrows, all read from a
 * shared Object[] state array indexed by slot number.
 */
public final class AnimationPlayer {

	private static boolean						busy;

	public static Hashtable						cache;

	public Object[]								state;

	private int									count;

	private boolean								dirty;

	private Object[][] childLayouts;

	public static int							globalOffset, globalCounter;

	public static int[][]						emptyIndexTable;

	public static int[]							emptyInts;

	public static int[]							itemOffsets;

	public static int[]							cellSizes;

	public static int[]							frameDurations;

	public static AnimationPlayer				leftArrow, rightArrow;

	public static Object[]						activeState;

	public static void drawItem(Object[] state, Graphics g, int index, int left, int top, int width, int cellHeight, int originX) {
		int wx = ((int[]) state[9])[index];
		int wy = ((int[]) state[10])[index];

		// In mode 1 an item with a label width has no label offset, because the text wraps beside
		// the icon inside the label itself.
		if (((int[]) state[17])[31] == 1 && wx > 0) {
			wy = 0;
		} else if (((int[]) state[17])[31] == 0 && index == ((int[]) state[17])[50]) {
			AnimationPlayer left2 = getResource(sharedStateInstance(), 393226);
			AnimationPlayer mid = getResource(sharedStateInstance(), 393228);
			AnimationPlayer right2 = getResource(sharedStateInstance(), 393227);

			left2.paint(g, originX + ((int[]) state[17])[45] + left2.getAnchorX(), top + (cellHeight >> 1));
			right2.paint(g, originX + ((int[]) state[17])[45] + ((int[]) state[17])[47] - left2.getAnchorX(), top + (cellHeight >> 1));

			int clipw = g.getClipWidth();
			int cliph = g.getClipHeight();
			int clipx = g.getClipX();
			int clipy = g.getClipY();

			g.setClip(originX + ((int[]) state[17])[45] + left2.getAnchorX(), top, ((int[]) state[17])[47] - left2.getAnchorX() - right2.getAnchorX(), cellHeight);
			for (int i = originX + ((int[]) state[17])[45] + left2.getAnchorX(); i <= originX + ((int[]) state[17])[45] + ((int[]) state[17])[47] - left2.getAnchorX(); i += mid.getAnchorX()) {
				mid.paint(g, i, top + (cellHeight >> 1));
			}
			// Restores the caller's clip once the tiling is done.
			g.setClip(clipx, clipy, clipw, cliph);
		}

		// Items in an odd phase of their timing sequence are not drawn at all, which makes them
		// blink.
		if (rollChance(state, index)) {
			return;
		}

		int iconX = left;
		int labelX = left + wy;

		if ((getAlignment(state) & 4) != 0) {
			if (((int[]) state[17])[31] == 0) {
				labelX = left + width - wx - wy;
				iconX = labelX + wx;
			} else {
				labelX = left;
				iconX = left + width - ((int[]) state[10])[index];
			}
		}

		drawIcon(state, g, index, iconX, top, ((int[]) state[10])[index], cellHeight);

		// For kind 5 items in styles 8 and 9, the label is drawn by drawItemContent instead.
		if ((((int[]) state[17])[19] != 8 && ((int[]) state[17])[19] != 9) || ((int[]) state[6])[index] != 5) {
			drawLabel(state, g, index, labelX, top + 1, wx, cellHeight);
		}
		if (((int[]) state[6])[index] == 5) {
			drawItemContent(state, g, index, left, top, width, cellHeight);
		}
	}

	public static void drawIcon(Object[] sa, Graphics g, int i, int x, int y, int width, int height) {
		// An index of -2 selects the header entry, which reads its icon and label from the fixed
		// state slots instead of the per-item arrays, and draws with the clip widened to the full
		// screen.
		boolean special = (i == -2);
		int clipx = 0, clipy = 0, clipw = 0, cliph = 0;
		if (special) {
			clipx = g.getClipX();
			clipy = g.getClipY();
			clipw = g.getClipWidth();
			cliph = g.getClipHeight();
			g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
		}

		int frame = 0;
		if (!special && ((int[]) sa[17])[31] != 1) {
			if (((int[]) sa[11])[i] == 0) {
				// The frame is 1 when the item is selected, 2 for flagged items, and 3 for kind 5
				// items whose content frame is 0.
				frame = (((int[]) sa[17])[50] == i ? 1 : 0);
			} else {
				frame = 2;
			}
			if (((int[]) sa[6])[i] == 5 && ((int[]) sa[15])[i] == 0) {
				frame = 3;
			}
		}

		Image icon = null;

		if (special) {
			icon = (Image) sa[26];
		} else {
			if (((Image[][]) sa[0])[i] != null) {
				icon = ((Image[][]) sa[0])[i][frame];
			}
		}

		if (icon != null) {
			int iconX = x + ((width - icon.getWidth()) >> 1);
			int iconY = y;
			if (!special && ((int[]) sa[17])[31] != 0) {
				if (((String[][]) sa[18])[i] != null && ((String[][]) sa[18])[i].length > ((int[]) sa[8])[i]) {
					// In the wrapped modes the icon is centered over the lines it shares, with
					// each line taking the font height plus 1. For example, 2 lines at a font
					// height of 10 give 21 pixels.
					int picsize = (((int[]) sa[17])[12] + 1) * ((int[]) sa[8])[i] - 1;
					if (icon.getHeight() > picsize) {
						// An odd extra pixel is added when the icon is taller than the block, so
						// that the rounding stays consistent.
						picsize++;
					}
					iconY += (picsize - icon.getHeight()) >> 1;
				}
			} else {
				iconY += (height - icon.getHeight()) >> 1;
			}
			g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		}

		AnimationPlayer adraw = null;

		if (special) {
			adraw = (AnimationPlayer) sa[3];
		} else {
			adraw = ((AnimationPlayer[]) sa[29])[i];
		}
		if (adraw != null) {
			if (frame != adraw.getCurrentFrameIndex()) {
				adraw.setFrameAt(frame, -2, true);
			}
			int drawX = x + ((width - adraw.getAnchorX()) >> 1);
			int drawY = y;
			if (!special && ((int[]) sa[17])[31] != 0) {
				if (((String[][]) sa[18])[i] != null && ((String[][]) sa[18])[i].length > ((int[]) sa[8])[i]) {
					int picsize = (((int[]) sa[17])[12] + 1) * ((int[]) sa[8])[i] - 1;
					if (adraw.getAnchorY() > picsize) {
						picsize++;
					}
					drawY += (picsize - adraw.getAnchorY()) >> 1;
				}
			} else {
				drawY += (height - adraw.getAnchorY()) >> 1;
			}
			adraw.paint(g, drawX + adraw.getWidth2(), drawY + adraw.getHeight2());
		}

		if (special) {
			g.setClip(clipx, clipy, clipw, cliph);
		}
	}

	public static void drawLabel(Object[] sa, Graphics g, int i, int x, int y, int width, int height) {
		boolean special = (i == -2);
		int labelLeft = 4;
		String[] strs;
		if (special) {
			strs = (String[]) sa[27];
		} else {
			labelLeft = getPadding();
			strs = ((String[][]) sa[18])[i];
		}
		if (strs != null) {
			x += labelLeft;
			int fontheight = ((int[]) sa[17])[12];
			Object[] font = (Object[]) sa[21];
			if (special) {
				fontheight = ((int[]) sa[17])[11];
				font = (Object[]) sa[20];
			} else {
				if (((int[]) sa[17])[31] == 0) {
					font = getRow(sa, i);
					fontheight = getFontHeight(font);
				}
			}
			if (!special && ((int[]) sa[17])[31] == 1) {
				int charHeight = fontheight + 1;
				int rh = y;
				int clipy = g.getClipY();
				int cliph = g.getClipHeight();
				// only the lines inside the current clip are drawn
				int startChar = 0;
				if (rh < clipy) {
					// Lines above the clip are skipped. For example, with a line height of 11 and
					// a clip starting 25 pixels below y, drawing starts at line 2.
					startChar = (clipy - rh) / charHeight;
				}
				int nRect = 0;
				int niy = clipy + cliph - (rh + startChar * charHeight);
				int endChar;
				if (niy == 0) {
					nRect = 0;
				} else {
					// This is a ceiling division, so a partly visible last line is still drawn.
					nRect = (niy - 1) / charHeight + 1;
				}
				endChar = Math.min(startChar + nRect, ((String[][]) sa[18])[i].length);

				int iconWidth = 0;
				int iconsperline = 0;
				if (((int[]) sa[17])[31] == 1) {
					iconWidth = ((int[]) sa[10])[i];
					iconsperline = ((int[]) sa[8])[i];
				}

				int sep = getAlignment(sa);

				for (int j = startChar; j < endChar; j++) {
					String str = ((String[][]) sa[18])[i][j];
					int dx = x;
					int dy = rh + charHeight * j;
					// The first lines share their row with the icon and are shifted past it, or
					// pushed left of it when the right-align bit 4 is set.
					if (j < iconsperline) {
						if ((sep & 4) != 0) {
							dx += width - measureText(font, str) - labelLeft - iconWidth;
						} else {
							dx += iconWidth;
						}
					} else {
						if ((sep & Graphics.HCENTER) != 0) {
							dx += ((width - measureText(font, str)) >> 1) - labelLeft;
						} else if ((sep & 4) != 0) {
							dx += width - measureText(font, str) - labelLeft;
						}
					}
					drawText(font, g, str, dx, dy, Graphics.TOP | Graphics.LEFT);
				}

			} else {
				int textY = y + ((height - fontheight) >> 1);
				int textWidth = measureText(font, strs[0]);
				// A true value here means the text fits within the padded label, so no narrowed
				// clip or scrolling is needed.
				boolean clip = textWidth <= width - (labelLeft << 1);

				int clipx = g.getClipX();
				int clipy = g.getClipY();
				int clipw = g.getClipWidth();
				int cliph = g.getClipHeight();

				if (!clip) {
					int r = clipx + clipw;
					int b = clipy + cliph;
					int x_ = Math.max(clipx, x);
					int y_ = Math.max(clipy, y);
					// The clip is intersected with the current one and each size is kept at zero
					// or more, so the text never paints outside the previous clip.
					g.setClip(x_, y_, Math.max(x_, Math.min(r, x + (width - (labelLeft << 1)))) - x_, Math.max(y_, Math.min(b, y + height)) - y_);
					// text wider than the label is scrolled by the stored offset
					if (special) {
						if (((int[]) sa[17])[38] >= 0) {
							// The scroll offset is capped so the end of the text never moves past
							// the right edge of the label.
							x -= Math.min(textWidth - (((int[]) sa[17])[43] - (labelLeft << 1)), ((int[]) sa[17])[38]);
						}
					} else {
						if (i == ((int[]) sa[17])[50]) {
							if (((int[]) sa[17])[53] >= 0) {
								x -= Math.min(textWidth - (((int[]) sa[9])[i] - (labelLeft << 1)), ((int[]) sa[17])[53]);
							}
						}
					}
				}

				drawText(font, g, strs[0], x, textY, Graphics.TOP | Graphics.LEFT);

				g.setClip(clipx, clipy, clipw, cliph);
			}
		}
	}

	public static int getPadding() {
		return 4;
	}

	public static void drawItemContent(Object[] sa, Graphics g, int i, int x, int y, int width, int height) {
		int padding = getPadding();

		int contentwidth = ((int[]) sa[13])[i];
		int iconwidth = ((int[]) sa[14])[i];

		int left = x + width - contentwidth - iconwidth;

		// Right alignment mirrors the layout, so the content moves to the left edge.
		if ((getAlignment(sa) & 4) != 0) {
			left = x;
		}

		int frame = ((int[]) sa[15])[i];
		if (((Image[][]) sa[1])[i] != null) {
			Image icon;
			if ((icon = ((Image[][]) sa[1])[i][frame]) != null) {
				g.drawImage(icon, left + (iconwidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (((AnimationPlayer[]) sa[30])[i] != null) {
			AnimationPlayer adraw = ((AnimationPlayer[]) sa[30])[i];
			if (frame != adraw.getCurrentFrameIndex()) {
				adraw.setFrameAt(frame, -2, true);
			}
			adraw.paint(g, left + adraw.getWidth2() + ((iconwidth - adraw.getAnchorX()) >> 1), y + adraw.getHeight2() + ((height - adraw.getAnchorY()) >> 1));
		}

		if (((String[][]) sa[19])[i] != null) {

			Object[] font = getRow(sa, i);
			int fontheight = getFontHeight(font);
			String strs;

			if ((strs = ((String[][]) sa[19])[i][frame]) != null) {
				if (((int[]) sa[17])[19] == 8) {
					int clipx = g.getClipX();
					int clipy = g.getClipY();
					int clipw = g.getClipWidth();
					int cliph = g.getClipHeight();
					AnimationPlayer left2 = getResource(sharedStateInstance(), 393225);
					AnimationPlayer right2 = getResource(sharedStateInstance(), 393230);
					int x1 = x + left2.getAnchorX();
					int x2 = x + width - left2.getAnchorX();
					// Note that x1 already includes x, and the clip x3 below adds x once more.
					int width2 = width - (x1 << 1);
					int x3 = x + x1;
					g.setClip(x3, y, width2, height);
					int ry = y + ((height - fontheight) >> 1);
					if (measureText(font, strs) > width2) {
						int diff = measureText(font, strs) - width2;
						// scroll state: -1 back, 0 pause, 1 forward
						switch (((int[]) sa[17])[18]) {
							case -1:
								if (((int[]) sa[17])[16] == 0) {
									((int[]) sa[17])[18] = 0;
								} else if (((int[]) sa[17])[15] > ((int[]) sa[17])[17] + 40) {
									++((int[]) sa[17])[16];
									((int[]) sa[17])[17] = ((int[]) sa[17])[15];
								}
								break;
							case 0:
								if (((int[]) sa[17])[15] > ((int[]) sa[17])[17] + 2000) {
									if (((int[]) sa[17])[16] == 0) {
										((int[]) sa[17])[18] = 1;
									} else if (((int[]) sa[17])[16] == -diff) {
										((int[]) sa[17])[18] = -1;
									}
									((int[]) sa[17])[17] = ((int[]) sa[17])[15];
								}
								break;
							case 1:
								if (((int[]) sa[17])[16] == -diff) {
									((int[]) sa[17])[18] = 0;
								} else if (((int[]) sa[17])[15] > ((int[]) sa[17])[17] + 40) {
									--((int[]) sa[17])[16];
									((int[]) sa[17])[17] = ((int[]) sa[17])[15];
								}
								break;
						}

						drawText(font, g, strs, x3 + ((int[]) sa[17])[16], ry, Graphics.TOP | Graphics.LEFT);
					} else {
						drawText(font, g, strs, x + (width >> 1), ry + 1, Graphics.TOP | Graphics.HCENTER);
					}
					g.setClip(clipx, clipy, clipw, cliph);
					left2.paint(g, x1, y + (height >> 1));
					right2.paint(g, x2, y + (height >> 1));
				} else if (((int[]) sa[17])[19] == 9) {
					if (((int[]) sa[15])[i] == 0) {
						drawText(font, g, strs, x + (width >> 1), y + ((height - fontheight) >> 1), Graphics.TOP | Graphics.HCENTER);
					} else {
						AnimationPlayer adraw = null;
						switch (((int[]) sa[15])[i]) {
							case 1:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 2:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 3:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 4:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 5:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 6:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 7:
								adraw = getResource(sharedStateInstance(), -1);
								break;
							case 8:
								adraw = getResource(sharedStateInstance(), -1);
								break;
						}

						// Every case of the switch assigns a value, so adraw is only null for
						// frames outside 1 to 8.
						adraw.seekTo(((int[]) sa[17])[14]);

						adraw.paint(g, x + (width >> 1) + adraw.getFrameData(5)[2], y + (height >> 1));
						drawText(font, g, strs, x + (width >> 1) - adraw.getFrameData(5)[2],
								y + ((height - fontheight) >> 1), Graphics.TOP | Graphics.HCENTER);

						AnimationPlayer left2 = getResource(sharedStateInstance(), 393225);
						AnimationPlayer right2 = getResource(sharedStateInstance(), 393230);

						left2.paint(g, x + left2.getAnchorX(), y + (height >> 1));
						right2.paint(g, x + width - left2.getAnchorX(), y + (height >> 1));
					}
				} else {
					drawText(font, g, strs, left + iconwidth + padding, y + ((height - fontheight) >> 1), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public static void drawSelection(Object[] sa, Graphics g, int x, int y) {
		if (((int[]) sa[17])[50] != -1) {
			Object[] st = ((Object[][]) sa[2])[((int[]) sa[17])[50]];
			// The selection frame is clipped to the selection rectangle stored in 17[45] to
			// 17[48].
			g.setClip(x + ((int[]) sa[17])[45], y + ((int[]) sa[17])[46], ((int[]) sa[17])[47], ((int[]) sa[17])[48]);
			drawSelectedFrame(st, g, x + ((int[]) sa[17])[45], y + ((int[]) sa[17])[46]);
		}
		if (((boolean[]) sa[31])[7]) {
			// The clip is widened by globalOffset on the left and globalCounter on the right, so
			// the arrows outside the rectangle are still visible.
			g.setClip(x + ((int[]) sa[17])[45] - globalOffset, y + ((int[]) sa[17])[46], ((int[]) sa[17])[47] + globalOffset + globalCounter,
					((int[]) sa[17])[48]);
			int lx = x + ((int[]) sa[17])[45] - globalOffset + (globalOffset >> 1);
			int rx = x + ((int[]) sa[17])[45] + ((int[]) sa[17])[47] + globalCounter - globalOffset + (globalOffset >> 1);
			int cy = y + ((int[]) sa[17])[46] + (((int[]) sa[17])[48] >> 1);
			lx = lx - (leftArrow.getAnchorX() >> 1);
			int ly = cy - (leftArrow.getAnchorY() >> 1);
			leftArrow.paint(g, lx + leftArrow.getWidth2(), ly + leftArrow.getHeight2());
			rx = rx - (rightArrow.getAnchorX() >> 1);
			int ry = cy - (rightArrow.getAnchorY() >> 1);
			rightArrow.paint(g, rx + rightArrow.getWidth2(), ry + rightArrow.getHeight2());
		}
	}

	public static void resetState(Object[] sa) {
		MainCanvas.resetKeyRepeat();
		// Mode 3 resets only the selected child state, while the other modes clear the linked
		// values in slots 5[0] and 5[1].
		if (((int[]) sa[17])[31] == 3) {
			if (((int[]) sa[17])[50] != -1) {
				reset(((Object[][]) sa[2])[((int[]) sa[17])[50]]);
			}
		} else {
			boolean sameitemreplace = false;
			if (((int[]) sa[11]) != null) {
				if (((int[]) sa[17])[50] < ((int[]) sa[11]).length && ((int[]) sa[17])[50] != -1) {
					sameitemreplace = ((int[]) sa[11])[((int[]) sa[17])[50]] == 1;
				}
			}

			if (((int[]) sa[5])[0] != -1) {
				// Slot 5[0] is kept when the selected item is flagged in slot 11.
				if (!sameitemreplace) {
					MainCanvas.setValue(((int[]) sa[5])[0], 0);
				}
			}
			if (((int[]) sa[5])[1] != -1) {
				MainCanvas.setValue(((int[]) sa[5])[1], 0);
			}
			if (((int[]) sa[17])[31] == 1) {
				((int[]) sa[17])[1] = 0;
			}
			((int[]) sa[17])[55] = 0;
		}
		if (((int[]) sa[17])[31] == 3) {
			if (((boolean[]) sa[31])[7]) {
				leftArrow.setFrameAt(0, -1, true);
				rightArrow.setFrameAt(0, -1, true);
			}
		}
	}

	public static int nextSelectable(Object[] sa, int index) {
		if (((int[]) sa[17])[36] == 0) {
			return -1;
		}
		int i = ((int[]) sa[17])[36];
		// Tries each of the 17[36] items once, starting after index and wrapping around, so the
		// loop ends even when nothing can be selected.
		while (i-- > 0) {
			index = (index + 1) % ((int[]) sa[17])[36];
			if (isSelectable(sa, index)) {
				return index;
			}
		}
		return -1;
	}

	public static int previousSelectable(Object[] sa, int index) {
		if (((int[]) sa[17])[36] == 0) {
			return -1;
		}
		// A missing selection of -1 is treated as 0, so the search starts from the last item.
		if (index == -1) {
			index = 0;
		}
		int i = ((int[]) sa[17])[36];
		while (i-- > 0) {
			// Adding the count before subtracting 1 keeps the modulo result non-negative, so 0
			// steps back to count - 1.
			index = (index + ((int[]) sa[17])[36] - 1) % ((int[]) sa[17])[36];
			if (isSelectable(sa, index)) {
				return index;
			}
		}
		return -1;
	}

	public static boolean isSelectable(Object[] sa, int i) {
		if (((int[]) sa[6])[i] != 0 && ((int[]) sa[6])[i] != 5
				&& ((int[]) sa[6])[i] != 7) {
			return false;
		}
		return true;
	}

	public static String[] wrapText(String str, int width, int iconWidth, int breakLimit) {
		char[] breakChar = { '.', '/' };
		// The available width is taken from activeState, and activeState is cleared before
		// returning, so it has to be set again before every call.
		width -= getAvailableWidth(activeState);
		int processedChars = 0;
		int lastWordEnd = 0;
		int strLen = str.length();
		Vector strList = new Vector();
		int noOfLines = 0;
		// An empty string still yields a single empty line, so callers always get at least one
		// element.
		if (str.length() == 0) {
			strList.addElement(str);
		}
		while (lastWordEnd < strLen) {
			// The break marker is the two-character text backslash-n, not a newline character,
			// which is why 2 is added to skip it further down.
			lastWordEnd = str.indexOf("\\n", processedChars);
			if (lastWordEnd == -1) {
				lastWordEnd = strLen;
			}
			boolean bNewLine = false;
			while (bNewLine == false) {
				char ch;
				int curLen = 0;
				int i = processedChars;
				int lastSpacePos = -1;
				int maxStrWidth = width;
				// the first breakLimit lines leave room for an icon
				if (noOfLines < breakLimit) {
					maxStrWidth -= iconWidth;
				}

				// The loop stops on the first character that pushes the width past the limit, so i
				// then points one character beyond the fitting run.
				while (curLen <= maxStrWidth && i < lastWordEnd) {
					ch = str.charAt(i);
					curLen += charWidth(activeState, ch);
					i++;
					if (ch == ' ') {
						lastSpacePos = i;
					}
				}
				// The whole run up to the break marker fits, so this line closes the segment.
				if (i == lastWordEnd && curLen <= maxStrWidth) {
					bNewLine = true;
				} else if (lastSpacePos != -1) {
					// Cuts the line just before the last space, and the space is then skipped by
					// the i++ further down.
					i = lastSpacePos - 1;
				} else {
					// With no space or break character the line is cut before the overflowing
					// character.
					i = i - 1;
					boolean bFound = false;
					// no space: break after the last break character instead
					for (int j = i; j > processedChars && (bFound == false); j--) {
						ch = str.charAt(j);
						int k = breakChar.length;
						while (--k >= 0 && (bFound == false)) {
							if (ch == breakChar[k]) {
								i = j + 1;
								bFound = true;
								break;
							}
						}
					}
				}
				strList.addElement(str.substring(processedChars, i));
				noOfLines++;
				// Skips the two-character marker only when the segment actually ended at one
				// rather than at the end of the string.
				if (bNewLine == true && i < strLen) {
					i += 2;
				} else if (lastSpacePos != -1) {
					i++;
				}
				processedChars = i;
			}
		}
		String[] strArr = new String[strList.size()];
		for (int k = 0; k < strArr.length; k++) {
			strArr[k] = (String) strList.elementAt(k);
		}
		activeState = null;
		return strArr;
	}

	public final static void updateAll(Object[] state) {
		if (((int[]) state[6]) != null) {
			// Clears every item only when the kind array exists.
			for (int i = 0; i < ((int[]) state[17])[36]; i++) {
				clearItem(state, i);
			}
		}
		if (((AnimationPlayer) state[3]) != null) {
			((AnimationPlayer) state[3]).release();
		}
	}

	public final static void setSequence(Object[] state, int i, int[] seq) {
		// The sequence table is created lazily and sized to the item count.
		if (((int[][]) state[23]) == null) {
			state[23] = new int[((int[]) state[17])[36]][];
		}
		((int[][]) state[23])[i] = seq;
	}

	/**
	 * Returns true while the item is in an odd phase of its timing sequence.
	 */
	public static boolean rollChance(Object[] sa, int item) {
		int[] sequence;
		if (((int[][]) sa[23]) == null) {
			return false;
		} else if ((sequence = ((int[][]) sa[23])[item]) == null) {
			// With no sequence stored for this item it is never hidden.
			return false;
		}
		int bound = 0;
		for (int i = 0; i < sequence.length; i++) {
			bound += sequence[i];
		}
		// The counter in slot 17[56] is wrapped by the sum of the sequence, so a sequence of {3,
		// 2} gives a period of 5. Counter values 0 to 2 fall in entry 0 and return false, and
		// values 3 to 4 fall in entry 1 and return true. A sequence summing to zero throws an
		// ArithmeticException here.
		int state = ((int[]) sa[17])[56] % bound;
		int upper = 0;
		for (int i = 0; i < sequence.length; i++) {
			upper += sequence[i];
			if (state < upper) {
				// Odd entries of the sequence are the phases in which the item is skipped by
				// drawItem.
				if ((i & 1) == 1) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public final static void clearFlag(Object[] state) {
		((int[]) state[17])[0] = 0;
	}
}
