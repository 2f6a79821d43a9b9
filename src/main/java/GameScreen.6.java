import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int mState;
    int mSubState;
    long mStartTime;
    long mLastTime;
    boolean mRunning;
    private short[] mShortValues;
    public int[] mIntValues;
    public int[] mCounters;
    public int[] mBuffer;
    static final Image[] mImages;
    static final int[] mCharWidths;
    static int[][] mMenuLabels;
    static int mMenuBase;
    static int mAnimTick2;
    static int mQuestCount;
    static final int[] mTweenValues;
    static final char[] mDigitChars;
    static int[] mRowValues;
    static int[] mColumnValues;
    public static int[] mStagger;
    static final Image[] mHudImages;
    static int[] mMapState;
    static int[] mFlipBits;
    static int[] mMenuRowFlags;
    public static int[] mShopItems;
    public static int[] mCells1;
    public static int[] mStats;
    public static int[] mBlocks1;
    public static int[] mBlockTable;
    public static int[] mBlocks3;

    // ---------------------------------------------------------------------------
    // Rendering helpers
    // ---------------------------------------------------------------------------

    private int drawRow(Graphics g, int y, int w, int textH, int lines, int rowIdx, int progressPct) {
        // progressPct is 16.16 fixed point, with 0x10000 as full size. For example, w = 160 at
        // 0x8000 gives drawW = 80, and drawX = (176 - 80) >> 1 = 48 centers it on the 176 px
        // screen.
        int drawW = w * progressPct >> 16;
        // Center the row horizontally
        int drawX = 176 - drawW >> 1;
        // The 8 is 4 px of padding above and below the text, which drawFlagEffect undoes with y +
        // 4 and h - 8. For example, 3 lines of 12 px give 44 at full size and 22 at half.
        int drawH = (8 + lines * textH) * progressPct >> 16;

        // Rows with the 0x800 or 0x400 flag keep their full size and move instead
        if ((mMenuRowFlags[mMenuBase + rowIdx] & 0x800) != 0) {
            // + binds tighter than >>, so the whole sum, w included, is shifted. The row keeps its
            // full size and only its x follows mTweenValues[1].
            drawX = w + 176 * (0x10000 - (0x10000 - mTweenValues[1]) - 1) >> 16;
            drawH = 8 + lines * textH;
            drawW = w;
        }
        if ((mMenuRowFlags[mMenuBase + rowIdx] & 0x400) != 0) {
            drawX = w - 176 * (0x10000 - mTweenValues[1] - 1) >> 16;
            drawH = 8 + lines * textH;
            drawW = w;
        }

        // Draw the row background and its content
        if (mMenuRowFlags[mMenuBase + rowIdx] != 0) {
            drawBevelButton(g, drawX, y, drawW, drawH, 1, 0xFF456BBE);
            drawFlagEffect(g, drawX, y, drawW, drawH, lines, rowIdx);
        }

        return drawH;
    }

    private void drawFlagEffect(Graphics g, int x, int y, int w, int h, int totalLines, int rowIdx) {
        // If more than one low flag bit is set, no case matches and only the background is drawn.
        switch (mMenuRowFlags[mMenuBase + rowIdx] & ~0xC00) {  // mask off the 0x400/0x800 flags
            case 0x001: { // two text blocks
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = mMenuLabels[5].length + mMenuLabels[6].length;
                // Height is split in proportion to line counts. Dividing before multiplying drops
                // the remainder: h = 44 with 2 and 1 lines gives 36 / 3 = 12, so the blocks are 24
                // and 12. Labels 5 and 6 must not both be empty, or this divides by zero.
                int half1 = (h - 8) / total * mMenuLabels[5].length;
                int half2 = (h - 8) / total * mMenuLabels[6].length;
                drawTextBox(5, g, x + 4, y + 4, half1, 3, false);
                drawTextBox(6, g, x + 4, y + 4 + half1, half2, 3, false);
                break;
            }
            case 0x002:
            case 0x004: { // gauge
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                drawGauge(g, x, y, w, h, 7, 5, 1, mFlipBits);
                break;
            }
            case 0x008: { // text or gauge
                if ((mStats[0] & 0x800) != 0) {
                    int fg = 1;
                    drawTextBox(8, g, x, y, h, fg, false);
                } else {
                    drawGauge(g, x, y, w, h, 8, mMapState.length / 22, 1, mMapState);
                }
                break;
            }
            case 0x010: { // gauge
                drawGauge(g, x, y, w, h, 9, mStats[9], 4, mShopItems);
                break;
            }
            case 0x020: { // label with animated icon and count
                int towers = countTowers();
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = mMenuLabels[10].length + 1;
                int labelH = (h - 8) / total * mMenuLabels[10].length;
                int imgH = (h - 8) / total * 1;
                drawTextBox(10, g, x + 4, y + 4, labelH, 3, false);

                if (towers == 0) {
                    String zero = "0";
                    drawString(g, zero, x + (w >> 1), y + 4 + labelH + (imgH >> 1), 3);
                } else {
                    // mHudImages[13] holds 6 frames side by side. The clip shows one frame, and
                    // the image is shifted left by frameIndex * frameW. The frame advances every 4
                    // ticks, e.g. tick 9 shows frame 2.
                    int frameW = mHudImages[13].getWidth() / 6;
                    int frameH = mHudImages[13].getHeight();
                    int cy = y + 4 + labelH + (imgH >> 1);
                    int cx = x + (w >> 1) - (w >> 2) - (frameW >> 1);

                    g.setClip(cx, cy - (frameH >> 1), frameW, frameH);
                    // Anchor 6 is VCENTER | LEFT, which matches the clip starting frameH / 2 above
                    // cy.
                    g.drawImage(mHudImages[13], cx - (mAnimTick2 >> 2) % 6 * frameW, cy, 6);
                    g.setClip(0, 0, 176, 220);
                    drawString(g, "" + towers, x + (w >> 1) + (w >> 2), cy, 3);
                }
                break;
            }
            case 0x040: { // label with a seven-digit number
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = mMenuLabels[11].length + 1;
                int labelH = (h - 8) / total * mMenuLabels[11].length;
                int imgH = (h - 8) / total;
                drawTextBox(11, g, x + 4, y + 4, labelH, 3, false);
                int centerX = x + (w >> 1);
                int centerY = y + 4 + labelH + (imgH >> 1);
                drawCharsAligned(g, toDigits(mQuestCount), 0, 7, centerX, centerY, 3);
                break;
            }
            case 0x080: { // label with a seven-digit number
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = mMenuLabels[12].length + 1;
                int labelH = (h - 8) / total * mMenuLabels[12].length;
                int imgH = (h - 8) / total;
                drawTextBox(12, g, x + 4, y + 4, labelH, 3, false);
                int centerX = x + (w >> 1);
                int centerY = y + 4 + labelH + (imgH >> 1);
                drawCharsAligned(g, toDigits(mStats[11]), 0, 7, centerX, centerY, 3);
                break;
            }
            case 0x100: { // centered text
                drawTextBox(13, g, x + ((w - mCharWidths[13]) >> 1), y + 4, h - 8, 1, false);
                break;
            }
        }
    }

    /**
     * Entity records are 22 ints each, and slot 0 holds flags tested against filterBit. Drawing
     * overwrites slots 1 and 2 of every matching record with the icon position, so this changes
     * the shared array.
     */
    private void drawGauge(Graphics g, int x, int y, int w, int h,
                           int labelIdx, int value, int filterBit, int[] entities) {
        int cx = x + (w >> 1);
        g.setColor(0xFFFFFFFF);
        g.setClip(0, 0, 176, 220);
        int total = mMenuLabels[labelIdx].length + 1;
        int labelH = (h - 8) / total * mMenuLabels[labelIdx].length;
        int imgH = (h - 8) / total * 1;
        drawTextBox(labelIdx, g, x + 4, y + 4, labelH, 3, false);

        if (value == 0) {
            drawString(g, "0", cx, y + 4 + labelH + (imgH >> 1), 3);
            return;
        }
        if (value <= 5) {
            // Show icons spread across the row
            int spacing = w / (value + 1);
            int iconX = x + spacing;
            // Icons sit on the bottom padding, 8 px above the row's bottom edge.
            int iconY = y + h - 4 - 4;
            for (int i = 0; i < entities.length; i += 22) {
                if ((entities[i + 0] & filterBit) != 0) {
                    entities[i + 1] = fromScreenRow(iconX);
                    entities[i + 2] = fromScreenX(iconY);
                    AssetLoader.drawSprite(entities[i + 4], (entities[i + 5] >> 8) - 1,
                            entities[i + 1], entities[i + 2]);
                    iconX += spacing;
                }
            }
        } else {
            // Show "x N" count next to one icon
            String countStr = "x " + value;
            drawString(g, countStr, cx + (w >> 2), y + 4 + labelH + (imgH >> 1), 3);
            int iconX = cx - (w >> 2);
            int iconY = y + h - 4 - 4;
            // Only the first flagged record is drawn, in the left quarter, with the "x N" count in
            // the right quarter.
            for (int i = 0; i < entities.length; i += 22) {
                if ((entities[i + 0] & filterBit) != 0) {
                    entities[i + 1] = fromScreenRow(iconX);
                    entities[i + 2] = fromScreenX(iconY);
                    AssetLoader.drawSprite(entities[i + 4], (entities[i + 5] >> 8) - 1,
                            entities[i + 1], entities[i + 2]);
                    break;
                }
            }
        }
    }

    /**
     * Fills the shared mDigitChars with exactly seven digits, zero-padded (4205 becomes
     * "0004205"), so each call overwrites the last result. Only 0 to 9,999,999 yield digits. A
     * larger value makes the first quotient 10 or more, which gives a char past '9'.
     */
    private static char[] toDigits(int value) {
        int div = 1000000;
        for (int i = 0; i < 7; i++) {
            int digit = value / div;
            mDigitChars[i] = (char) ('0' + digit);
            value -= digit * div;
            div /= 10;
        }
        return mDigitChars;
    }

    /**
     * Draws into a 42 x 42 area, with world coordinates scaled by / 12 * 3 >> 8. For example, x =
     * 25600 gives 24. y is measured down from mStats[6] and offset by 42. Later groups are drawn
     * over earlier ones.
     */
    private void drawSprites(Graphics g, Image imgTower, Image imgNpc) {
        int ry = mStats[6];
        int cell = 3;
        int shift = 8;
        int ofs = 42;
        // Draw blocks
        for (int i = 0; i < mBlocks1.length; i += 9) {
            if ((mBlocks1[i + 0] & 1) != 0) {
                g.setColor(lookupFrame2(mBlocks1, i, mBlockTable));
                int size = lookupFrame(mBlocks1, i, mBlockTable);
                int px = (mBlocks1[i + 1] / 12 * cell) >> shift;
                // The block extends upward by size cells of 3 px from its base.
                int py = ((ry - mBlocks1[i + 2]) / 12 * cell >> shift) + ofs - (size * cell);
                // Resetting the clip gives 0, 0, 42, 42, not the full screen, so the caller's clip
                // is not restored.
                boolean needClip = (mBlockTable[mBlocks1[i + 7] + 0] & 0x1E) != 0;
                if (needClip) {
                    g.setClip(px, py, 6, 6);
                }
                drawBlockLayer(g, mBlocks1, i, mBlockTable, size, px, py, 0);
                if (needClip) {
                    g.setClip(0, 0, 42, 42);
                }
                g.setColor(0xFF000000);
                drawBlockOutlineLayer(g, mBlocks1, i, mBlockTable, size, px, py, 3);
            }
        }

        // Draw active entries as images
        for (int i = 0; i < mShopItems.length; i += 22) {
            if ((mShopItems[i + 0] & 1) != 0) {
                int px = (mShopItems[i + 1] / 12 * cell) >> shift;
                int py = ((ry - mShopItems[i + 2]) / 12 * cell >> shift) + ofs + 1;
                // Anchor 33 is BOTTOM | HCENTER, so the image stands on its point.
                g.drawImage(imgTower, px, py, 33);
            }
        }

        for (int i = 0; i < mCells1.length; i += 4) {
            if ((mCells1[i + 0] & 1) != 0) {
                int px = (mCells1[i + 1] / 12 * cell) >> shift;
                int py = ((ry - mCells1[i + 2]) / 12 * cell >> shift) + ofs + 1;
                g.drawImage(imgNpc, px, py, 33);
            }
        }

        // Draw two-tone horizontal bars
        for (int i = 0; i < mBlocks3.length; i += 8) {
            if ((mBlocks3[i + 0] & 1) != 0) {
                int px = (mBlocks3[i + 1] / 12 * cell) >> shift;
                int py = ((ry - mBlocks3[i + 2]) / 12 * cell >> shift) + ofs;
                int length = mBlocks3[i + 5];
                if ((mBlocks3[i + 0] & 8) != 0) {
                    g.setColor(0xFFB33A0F);
                } else {
                    g.setColor(0xFF878766);
                }
                // Each bar is length * 3 px wide: a colored line with a black line one pixel above
                // it.
                g.drawLine(px, py + 1, px + length * 3, py + 1);
                g.setColor(0xFF000000);
                g.drawLine(px, py + 0, px + length * 3, py + 0);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Block rendering
    // ---------------------------------------------------------------------------

    private void drawBlock(Graphics g, int[] entity, int base, int[] data) {
        int size = lookupFrame(entity, base, data);
        drawBlockLayer(g, entity, base, data, size,
                toScreenRow(entity[base + 1]), toScreenX(entity[base + 2]) - size * 12, 2);
    }

    private void drawBlockLayer(Graphics g, int[] entity, int base, int[] data,
                                int size, int startX, int startY, int staggerBase) {
        int dataIdx = 0;
        int colorBase = entity[base + 7];
        // data holds the record's table from colorBase. The size * size cell grids start 24 ints
        // in, and entity[base + 8] picks one. For example, size 3 and frame 2 start at colorBase +
        // 42. Cells are row-major, and only positive cells are drawn.
        int neighborBase = colorBase + 24 + entity[base + 8] * size * size;
        int px = startX, py = startY;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (data[neighborBase + dataIdx] > 0) {
                    drawCell(g, colorBase, data, data[neighborBase + dataIdx], px, py, staggerBase);
                }
                px += mStagger[staggerBase];
                dataIdx++;
            }
            py += mStagger[staggerBase];
            px = startX;
        }
    }

    private static void drawTileGridOutline(Graphics g, int[] tiles, int startIdx, int columns,
                                            int startY, int endY, int stepY,
                                            int startX, int endX, int size) {
        g.setColor(0xFF000000);

        // Diagonals of sloped tiles
        int diagIdx = startIdx;
        // Rows continue while y > endY, so stepY must be negative and each later row is drawn
        // higher. Each row takes one index per size step of x, which should equal columns.
        for (int y = startY; y > endY; y += stepY) {
            int x = startX;
            while (x < endX) {
                int tile;
                if (diagIdx >= 0 && (tile = tiles[diagIdx]) != 0) {
                    if ((tile >> 24 & 0xFF) != (tile >> 16 & 0xFF)) {
                        // Tile bits: the low nibble is shape A, bits 4-7 are shape B (16/32/48/64
                        // are shapes 1-4 shifted), bits 24-31 are A's color and bits 16-23 B's
                        // color. A diagonal is drawn only when the two colors differ. Shapes 1 and
                        // 3 run top-left to bottom-right; 2 and 4 run the other way.
                        if ((tile & 0xF) != 1 && (tile & 0xF) != 3 && (tile & 0xF0) != 16 && (tile & 0xF0) != 48) {
                            g.drawLine(x, y + size, x + size, y);
                        } else {
                            g.drawLine(x, y, x + size, y + size);
                        }
                    }
                    int shape;
                    // Masking only bits 8-15 keeps both color bytes, so this only matches a tile
                    // whose colors are both 0 and which has just one shape nibble set, e.g. tile
                    // 0x00000001 or 0x00000010.
                    if ((shape = tile & ~0xFF00) != 1 && shape != 16 && shape != 3 && shape != 48) {
                        if (shape == 2 || shape == 32 || shape == 4 || shape == 64) {
                            g.drawLine(x, y + size, x + size, y);
                        }
                    } else {
                        g.drawLine(x, y, x + size, y + size);
                    }
                }
                x += size;
                diagIdx++;
            }
        }

        // Horizontal edges where a tile and the one a row before it differ in color
        int edgeIdx = startIdx;
        for (int y = startY; y > endY; y += stepY) {
            int run = 0;
            int x = startX;
            while (x < endX) {
                if (edgeIdx >= 0) {
                    int tile = tiles[edgeIdx];
                    // Index minus columns is the row drawn just below, so the line at y + size is
                    // the boundary with it. Shapes 1 and 4 have a bottom side, and the lower
                    // tile's shapes 2 and 3 have a top side. -1 means no side, so an empty side
                    // next to a filled one still gets a line.
                    int prevRow = edgeIdx - columns >= 0 ? tiles[edgeIdx - columns] : 0;
                    int ownColor = -1;
                    int otherColor = -1;
                    if ((tile & 0xF) == 1 || (tile & 0xF) == 4) {
                        ownColor = tile >> 24 & 0xFF;
                    }
                    if ((tile & 0xF0) == 16 || (tile & 0xF0) == 64) {
                        ownColor = tile >> 16 & 0xFF;
                    }
                    if ((prevRow & 0xF) == 2 || (prevRow & 0xF) == 3) {
                        otherColor = prevRow >> 24 & 0xFF;
                    }
                    if ((prevRow & 0xF0) == 32 || (prevRow & 0xF0) == 48) {
                        otherColor = prevRow >> 16 & 0xFF;
                    }
                    // Adjacent differing spans are merged into one line, e.g. three mismatches at
                    // size 12 give a single 36 px line. The run is flushed at the first match or
                    // at the end of the row.
                    if (ownColor != otherColor) {
                        run += size;
                    } else if (run != 0) {
                        g.drawLine(x - run, y + size, x, y + size);
                        run = 0;
                    }
                }
                x += size;
                edgeIdx++;
            }
            if (run != 0) {
                g.drawLine(x - run, y + size, x, y + size);
            }
        }

        // Vertical edges where a tile and its left neighbor differ in color
        int col = 0;
        int x = startX;
        while (x < endX) {
            int run = 0;
            int colIdx = startIdx + col;
            int y = startY;
            while (y > endY) {
                if (colIdx >= 0) {
                    int tile = tiles[colIdx];
                    // The first column has no left neighbor. Shapes 1 and 2 fill their left side,
                    // and the neighbor's shapes 3 and 4 fill its right side.
                    int left = colIdx - 1 >= 0 && x != startX ? tiles[colIdx - 1] : 0;
                    int ownColor = -1;
                    int otherColor = -1;
                    if ((tile & 0xF) == 1 || (tile & 0xF) == 2) {
                        ownColor = tile >> 24 & 0xFF;
                    }
                    if ((tile & 0xF0) == 16 || (tile & 0xF0) == 32) {
                        ownColor = tile >> 16 & 0xFF;
                    }
                    if ((left & 0xF) == 3 || (left & 0xF) == 4) {
                        otherColor = left >> 24 & 0xFF;
                    }
                    if ((left & 0xF0) == 48 || (left & 0xF0) == 64) {
                        otherColor = left >> 16 & 0xFF;
                    }
                    if (ownColor != otherColor) {
                        run += size;
                    } else if (run != 0) {
                        // y is already the matching tile's row, so the run covers the tiles drawn
                        // below it, from y + size down.
                        g.drawLine(x, y + size, x, y + run + size);
                        run = 0;
                    }
                    // Right border of the last column
                    if (x + size - startX >= columns * size
                            && ((tile & 0xF) == 3 || (tile & 0xF) == 4 || (tile & 0xF0) == 48 || (tile & 0xF0) == 64)) {
                        g.drawLine(x + size, y, x + size, y + size);
                    }
                }
                y += stepY;
                colIdx += columns;
            }
            if (run != 0) {
                g.drawLine(x, y + size, x, y + run + size);
            }
            x += size;
            col++;
        }
    }

    private void drawBlockOutline(Graphics g, int[] entity, int base, int[] data) {
        int size = lookupFrame(entity, base, data);
        // Cells are 12 px, and the start is raised by size * 12 so the block grows upward from its
        // base.
        drawBlockOutlineLayer(g, entity, base, data, size,
                toScreenRow(entity[base + 1]), toScreenX(entity[base + 2]) - size * 12, 12);
    }

    private void drawBlockOutlineLayer(Graphics g, int[] entity, int base, int[] data,
                                       int size, int startX, int startY, int stagger) {
        int dataIdx = 0;
        int colorBase = entity[base + 7];
        int neighborBase = colorBase + 24 + entity[base + 8] * size * size;
        int px = startX, py = startY;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int top = 0, bottom = 0, left = 0, right = 0;

                // Neighbors outside the grid count as 0, so outer sides always get their edge
                // line.
                if (row > 0) {
                    top = data[neighborBase + (dataIdx - size)];
                }
                if (row < size - 1) {
                    bottom = data[neighborBase + (dataIdx + size)];
                }
                if (col > 0) {
                    left = data[neighborBase + (dataIdx - 1)];
                }
                if (col < size - 1) {
                    right = data[neighborBase + (dataIdx + 1)];
                }

                drawTile(g, data[neighborBase + dataIdx], px, py, stagger,
                        top, bottom, left, right);

                px += stagger;
                dataIdx++;
            }
            py += stagger;
            px = startX;
        }
    }

    private void drawTile(Graphics g, int tileData, int x, int y, int size,
                          int nTop, int nBottom, int nLeft, int nRight) {
        int rawA = tileData & 0xF;
        int rawB = (tileData >> 4) & 0xF;
        int colorA = (tileData >> 24) & 0xFF;
        int colorB = (tileData >> 16) & 0xFF;

        // Single-component tile
        if ((rawA != 0 && rawB == 0) || (rawA == 0 && rawB != 0)) {
            int shapeType = rawA != 0 ? rawA : rawB;
            int color = rawA != 0 ? colorA : colorB;
            drawTileLine(g, shapeType, x, y, size, nTop, nBottom, nLeft, nRight, color);
            return;
        }

        // Both components present
        if (rawA != 0 && rawA != 0) {
            if (colorA == colorB) {
                // Outline the sides not joined to a matching neighbor
                if (!hasNorthEdge(nTop, colorA)) {
                    g.drawLine(x, y, x + size, y);
                }
                if (!hasSouthEdge(nBottom, colorA)) {
                    g.drawLine(x, y + size, x + size, y + size);
                }
                if (!hasEastEdge(nRight, colorA)) {
                    g.drawLine(x + size, y, x + size, y + size);
                }
                if (!hasWestEdge(nLeft, colorA)) {
                    g.drawLine(x, y, x, y + size);
                }
            } else {
                // Draw each component separately
                drawTileLine(g, rawA, x, y, size, nTop, nBottom, nLeft, nRight, colorA);
                drawTileLine(g, rawB, x, y, size, nTop, nBottom, nLeft, nRight, colorB);
            }
        }
    }

    /**
     * Shape 1 is the bottom-left triangle, 2 top-left, 3 top-right and 4 bottom-right. Each draws
     * its diagonal plus the two square sides unless the neighbor across that side closes them in
     * the same color. Other values draw nothing.
     */
    private void drawTileLine(Graphics g, int shapeType, int x, int y, int size,
                              int nTop, int nBottom, int nLeft, int nRight, int color) {
        if (shapeType == 1) {
            g.drawLine(x, y, x + size, y + size);
            if (!hasWestEdge(nLeft, color)) {
                g.drawLine(x, y, x, y + size);
            }
            if (!hasSouthEdge(nBottom, color)) {
                g.drawLine(x, y + size, x + size, y + size);
            }
        } else if (shapeType == 2) {
            g.drawLine(x, y + size, x + size, y);
            if (!hasWestEdge(nLeft, color)) {
                g.drawLine(x, y, x, y + size);
            }
            if (!hasNorthEdge(nTop, color)) {
                g.drawLine(x, y, x + size, y);
            }
        } else if (shapeType == 3) {
            g.drawLine(x, y, x + size, y + size);
            if (!hasEastEdge(nRight, color)) {
                g.drawLine(x + size, y, x + size, y + size);
            }
            if (!hasNorthEdge(nTop, color)) {
                g.drawLine(x, y, x + size, y);
            }
        } else if (shapeType == 4) {
            g.drawLine(x, y + size, x + size, y);
            if (!hasEastEdge(nRight, color)) {
                g.drawLine(x + size, y, x + size, y + size);
            }
            if (!hasSouthEdge(nBottom, color)) {
                g.drawLine(x, y + size, x + size, y + size);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Edge check helpers: does a neighbor have the matching shape+color on a specific edge?
    // ---------------------------------------------------------------------------

    private static boolean hasTileType(int tileData, int shapeType, int color) {
        if (((tileData & 0xF) == shapeType && ((tileData >> 24) & 0xFF) == color) ||
                (((tileData >> 4) & 0xF) == shapeType && ((tileData >> 16) & 0xFF) == color)) {
            return true;
        }
        return false;
    }

    // Shapes 2 and 3
    private boolean hasSouthEdge(int tileData, int color) {
        return hasTileType(tileData, 2, color) || hasTileType(tileData, 3, color);
    }

    // Shapes 1 and 2
    private boolean hasEastEdge(int tileData, int color) {
        return hasTileType(tileData, 1, color) || hasTileType(tileData, 2, color);
    }

    // Shapes 3 and 4
    private boolean hasWestEdge(int tileData, int color) {
        return hasTileType(tileData, 3, color) || hasTileType(tileData, 4, color);
    }

    // Shapes 1 and 4
    private boolean hasNorthEdge(int tileData, int color) {
        return hasTileType(tileData, 1, color) || hasTileType(tileData, 4, color);
    }

}
