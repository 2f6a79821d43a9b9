import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
    implements PlayerListener, Runnable, CommandListener
{

	public int offsetX;
	public int offsetY;

	long lastFrameTime;
	long lastTick;

	private InputStream[] resourceStreams;
	private boolean[] keyHeld;

	public int[] currentRecord;

	static final Image[] iconImages;

	static final int[] boardIndexTable;

	static char[][] textLines;

	static int[][] layoutRows;

	static int currentLevel;

	static boolean busy;
	static long elapsedMillis;
	static long bonusTimer;

	static int phase;
	static int baseIndex;
	static int frameCounter2;
	static int coins;
	static int cameraX;
	static int boardTop;
	static int currentIndex;
	static int panelSize;
	static int itemWidth;
	static int boardLimit;
	static int level;

	static final int[] bitMasks;

	static final char[] charBuffer;

	static final char[] glyphs;
	static int[] boardCells2;
	static final int[] cameraFlags;
	static final int[] angleTable;
	static final int[] backupState;
	static final int[] activeBlock;
	static int[] enemies;
	public static int[] activeSprites;
	public static int[] cellSizes;
	static int[] altColors;
	static int[] labelWidths;
	static int[][] edgeTable;
	static final Image[] frameImages;
	public static Image  iconImages2[];
	public static int[] palette;
	static int[] decayTimers;
	static int[] bonusTable;
	public static int[] boxes;
	public static int[] boardCells;
	public static int[] stateFlags;
	public static int[] bossSlots;
	public static int[] ballCells;
	public static int[] barTable;
	public static int[] blockedAreas;
	public static int[] effects;
	public static int[] effectPool;
	public static int[] bonusData;
	public static int[][] tileFlags;
	static Graphics screenGraphics;
	public static byte[] byteBuffer;

	static byte bitsA;

	private void renderFrame(Graphics g)
	{
		// This is true for 8 of every 16 values of frameCounter2. Anything flagged 2 is skipped
		// while it is false, which makes it flash.
		boolean blink = (frameCounter2 & 8) != 0;  // blink phase
		boolean hasConfig = (stateFlags[0] & 0x800) != 0;
		int fontH = getFontHeight();
		screenGraphics = g;
		// This counter rises once per render and drives the sheet animation and the
		// every-8th-frame effect steps below.
		coins++;
		g.setClip(0, 0, 176, 220);

		// Clearing bit 0 lets each odd phase draw exactly like the even one below it (3 as 2, 17
		// as 16). Bit 0 still matters further down, where only even phases advance effect frames.
		switch (phase & 0xFFFFFFFE)
		{
			case 2:
			case 4:
				cameraX = 0;
				for (int i = 0; i < ballCells.length; i += 9)
				{
					if ((ballCells[i + 0] & 1) != 0 && (ballCells[i + 0] & 0x100) == 0)
					{
						drawBlock(g, ballCells, i, barTable);
						// setColor ignores the top byte, so -16777216 (0xFF000000) draws black,
						// and -65536 below draws red.
						g.setColor(-16777216);
						drawBlockOutline(g, ballCells, i, barTable);
						// Bit 0x100 marks a cell as drawn, so later frames in this phase skip it.
						// Nothing here clears the bit.
						ballCells[i + 0] |= 0x100;
					}
				}
				break;

			case 8: // '\b'
			case 16: // '\020'
			case 32: // ' '
			case 64: // '@'
			case 128: // '\200'
			case 256: // 'Ā'
			case 512:
			case 1024:
			case 2048:
			{
				// cameraX keeps 8 fraction bits, and this drops 3 more, so 204800 gives waterY =
				// 100.
				int waterY = cameraX >> 11;
				waterY += 0;
				if (waterY < 220)
				{
					g.setClip(0, waterY, 176, 220 - waterY);
					// Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT, 17 is TOP|HCENTER and 3 is
					// HCENTER|VCENTER.
					g.drawImage(iconImages2[22],
						176 - iconImages2[22].getWidth() >> 1,
						waterY, 20);
					g.setClip(0, 0, 176, 220);
				}
				// The clamp keeps the fill below inside the 220 px screen.
				if (waterY > 220)
					waterY = 220;
				// Levels 0 to 49 take their colour from currentLevel / 10 (indices 0 to 4). From
				// level 50 on, the colour comes from stateFlags[1].
				if (currentLevel >= 50)
					g.setColor(palette[stateFlags[1]]);
				else
					g.setColor(palette[currentLevel / 10]);
				g.fillRect(0, 0, 176, waterY);
				g.setClip(0, 0, 176, 220);
				for (int i = 0; i < boardCells.length; i += 4)
				{
					if ((boardCells[i + 0] & 1) == 0)
						continue;
					if ((boardCells[i + 0] & 2) != 0 && !blink)
						continue;
					int loc;
					int gx = screenRowOf(loc = gridIndex(boardCells[i + 2], boardCells[i + 1]));
					int gy = screenYOf(loc);
					g.drawImage(iconImages2[20],
						gx, gy + 6, 3);
				}
				// Board rows are 12 px tall with 14 cells each (x = 4..160 in 12 px steps). For
				// example, if (cameraX - boardLimit) >> 8 is 30, rows start at y = 218 + 6 = 224
				// and rowIndex = 2 * 14 - 14 = 14, so one extra row is drawn below the screen
				// edge. Rows are then drawn upward.
				int rowPixels = 220 - 2 + (cameraX - boardLimit >> 8) % 12;
				int rowIndex = ((cameraX - boardLimit >> 8) / 12 * 14) - 14;//places a row above
				for (; rowPixels > -12; rowPixels -= 12)
				{
					for (int x = 4; x < 172; x += 12, rowIndex++)
					{
						if (rowIndex >= 0 && boardCells2[rowIndex] != 0)
							drawCell(g, -1, barTable, boardCells2[rowIndex], x, rowPixels, 2);
					}
				}
				g.setColor(-16777216);
				// Both values are recomputed because the fill loop above used them up, and the
				// edge pass has to start from the same row.
				rowPixels = 220 - 2 + (cameraX - boardLimit >> 8) % 12;
				rowIndex = ((cameraX - boardLimit >> 8) / 12 * 14) - 14;
				drawTileEdges(g, boardCells2, rowIndex, 14, rowPixels, -12, -12, 4, 172, 12);
				for(int i=0;i<blockedAreas.length;i+=8)
				{
				  if((blockedAreas[i+0]&1)==0)
				   continue;
				  int x = toScreenRow(blockedAreas[i+1]);
				  int y = toScreenX(blockedAreas[i+2]);
				  if((blockedAreas[i+0]&4)!=0)
				   x+=(((65536-blockedAreas[i+7])*176)>>16)*(x<=88 ? -1:1);
				  if((blockedAreas[i+0]&2)!=0&&(!blink))
				   continue;
				  int tiles = blockedAreas[i+5], txi=x;
				  // iconImages2[13] is cut into slices through clip windows. It is drawn right to
				  // left: the right cap, then tiles - 2 middle pieces, then the left cap. With two
				  // tiles, no middle pieces are drawn and the left cap lands at x - 2.
				  if((blockedAreas[i+0]&8)!=0)
				   {
				     if(tiles==1)
				     {
				     g.setClip(x-2, y, 17, 13);
	                 g.drawImage(iconImages2[13], x-2, y, 20);
				     }
				     else
				     {
				     g.setClip(x+(tiles-1)*12, y, 17, 13);
	                 g.drawImage(iconImages2[13], x+(tiles-1)*12-2, y, 20);
				    txi = x + (tiles-1)*12 - 12;
				    for(int ti=0;ti<tiles-2;ti++)
				    {
				     g.setClip(txi, y, 12, 13);
	                 g.drawImage(iconImages2[13], txi-2, y, 20);
					 txi-=12;
					} 
					g.setClip(txi-2, y, 14, 13);
	                g.drawImage(iconImages2[13], txi-2, y, 20);
				   }
					  continue;
					}
				  else
				   {
				       // iconImages2[14] is used as three 12 px segments (left, middle, right),
				       // picked by drawing the image 0, 12 or 24 px left of the clip window. A
				       // single tile instead shows its left 6 px plus its right 7 px, anchored
				       // TOP|RIGHT at x + 13.
				       if(tiles==1)
				        {
				         g.setClip(x, y, 6, 12);
	                     g.drawImage(iconImages2[14], x, y, 20);
						 g.setClip(x+6, y, 7, 12);
	                     g.drawImage(iconImages2[14], x+6+6+1, y, 24);
					    }  
					  else
					    {
					     g.setClip(x, y, 12, 12);
                         g.drawImage(iconImages2[14], x, y, 20);
				         txi = x + 12;
				         for(int ti=0;ti<tiles-2;ti++)
				          {
				           g.setClip(txi, y, 12, 12);
	                       g.drawImage(iconImages2[14], txi-12, y, 20);
						   txi+=12;
					      } 
					      g.setClip(txi, y, 12, 12);
	                      g.drawImage(iconImages2[14], txi-12*2, y, 20);
					    }
					}
				}
				for (int i = 0; i < boardCells.length; i += 4)
				{
					if ((boardCells[i + 0] & 1) == 0)
						continue;
					int gx = toScreenRow(boardCells[i + 1]);
					int gy = toScreenX(boardCells[i + 2]);
					int anim = boardCells[i + 3];
					if ((boardCells[i + 0] & 2) != 0 && !blink)
						continue;
					drawSprite(g, decayTimers, 0, gx, gy, anim);
					// This gives 3,2,1,0,1,2 as frameCounter2 rises, so the side arrows sway back
					// and forth by up to 3 px.
					int jitter = absolute((frameCounter2 >> 1) % 6 - 3);
					if((boardCells[i+0]&0x20)!=0)
					{
					// The image is drawn 7 px left of its clip, so this shows the second 7 px
					// frame of iconImages2[21]. The right arrow below shows the first frame.
					g.setClip(gx+jitter-12-7-4, gy+2, 7, 8);
					g.drawImage(iconImages2[21], gx+jitter-12-7-4-7, gy+2, 20);
					}
					if((boardCells[i+0]&0x40)!=0)
					{
					g.setClip(gx-jitter+12+5, gy+2, 7, 8);
					g.drawImage(iconImages2[21], gx-jitter+12+5, gy+2, 20);
					}
					if((boardCells[i+0]&0x10)!=0)
					{
                    drawSpriteFrame(g, decayTimers, 11, gx+11, gy-28);
					}
					// This draws a marker for flagged objects whose board y lies beyond cameraX
					// plus (220 - half the sprite height), in 8 fraction bit units.
					if((boardCells[i+0]&8)!=0&&boardCells[i+2]>=cameraX+((220-(getSpriteHeight(decayTimers, 0)>>1))<<8))
					{
					 g.setClip(0, 0, 176, 220);
					 int ryi = isSpriteVisible(decayTimers, 0, gx, gy) ? gy+12+34 : 34;
					 g.drawImage(iconImages2[0], gx, ryi, 17);
					}
				}
				if (phase != 16)
				{
				g.setClip(0, 0, 176, 220);
				Image flag = frameImages[0];
                // In this HUD, an element whose bit is set in bonusData[currentIndex] is drawn
                // only in the blink phase, so it flashes. All other elements are drawn every
                // frame.
                boolean drawHP = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x80000) != 0;
  				if(!drawHP||(drawHP&&blink))
				{
				 g.drawImage(flag, 1, 2, 20);
				 if((angleTable[0]&1)!=0)
				 {
				  int j = lookupFrame(angleTable, 0, barTable);
				  if(hasSprite(angleTable[7], barTable))
				   {
				    g.setClip(0+5, 6, 12, 12);
                    g.drawImage(iconImages2[19], 5-getObjectKind(angleTable[7], barTable)*12, 6, 20);
				    g.setClip(0,0,176,220);
				   }
				  else 
				   {
				   drawBlockLayer(g, angleTable, 0, barTable, j, 5+(j==1?cellSizes[1]>>1:0), 6+(j==1?cellSizes[1]>>1:0), 1);
				   }
				 }
				}
				Image weapon = frameImages[4];
                boolean drawWeapon = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x100000) != 0;
				if(!drawWeapon||(drawWeapon&&blink))
				{
  				 g.drawImage(weapon, 23, 2, 20);
				 // This marker appears 4 frames out of 8, only while bossSlots[2] is above
				 // boardTop - 1536.
				 if((bossSlots[0]&1)!=0&&bossSlots[2]>(boardTop-1536)&&(frameCounter2&7)>3)
				 g.drawImage(frameImages[9], 23+30-frameImages[9].getWidth()-2, 2+(16-frameImages[9].getHeight()>>1), 20);
				}
				if(!drawWeapon||(drawWeapon&&blink))
				{
				  // frameImages[12] is a sheet of 18 px frames, 8 across and 2 down. For cs = 11,
				  // the sheet shifts 3 * 18 = 54 px left and 18 px up.
				  g.setClip(25, 2+(16-(frameImages[12].getHeight()>>1)>>1), 18, 18);
				  int cs = 0;
				  if(bossSlots!=null)
				  if((bossSlots[0]&0x10)!=0)
				  cs=(coins>>3)&15;
				  g.drawImage(frameImages[12], 25-(cs&7)*18, 2+(16-(frameImages[12].getHeight()>>1)>>1)-((cs>>3)&1)*18, 20);
				  g.setClip(0, 0, 176, 220);
				}
				int pig = isFlagSet() ? 2:3;
				Image pigs = frameImages[pig];
                boolean drawPig = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x200000) != 0;
  				if(!drawPig||(drawPig&&blink))
				{
				 g.drawImage(pigs, 55, 2, 20);
				 int live = 0;
				 for(int i=0;i<boxes.length;i+=22)
				  if((boxes[i+0]&1)!=0) live++;
				 // The count is written as one character, so it reads as a digit only for 0 to 9
				 // live boxes.
				 charBuffer[0] = (char)('0' + live);
				 drawCharsAligned(g, charBuffer, 0, 1, 51+30, 1+(pigs.getHeight()>>1)-(fontH>>1), 24);
				}
				
				boolean drawLevel = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x400000) != 0;
  				if(!drawLevel||(drawLevel&&blink))
				{
				 g.drawImage(frameImages[1], 111, 2, 20);
				 formatScore(stateFlags[10]);
				 // The shift binds after the subtraction, so the text is centred in the 64 px slot
				 // that starts at x = 111.
				 drawCharsAligned(g, charBuffer, 0, 7, 111+(64-measureChars(charBuffer, 0, 7)>>1), 11-(fontH>>1), 20);
				}
				}
				else
				{
					g.setClip(0, 0, 176, 220);
					g.drawImage(iconImages2[6], 175, 2, 24);
				}
				if(phase!=16)
				{
				g.setClip(0,0,176, 220);
				int exit_x =129-bitMasks[2];
				boolean drawExit = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x2000000) != 0;
  				if(!drawExit||(drawExit&&blink))
				{
				 g.drawImage(frameImages[5], exit_x, 24, 20);
				 int indexf = formatTime((int)elapsedMillis/1000);	
				 drawCharsAligned(g, glyphs, 0, indexf, exit_x+23, 33-(fontH>>1), 17);
				}
				if (hasConfig)
				{
					int fire_x = 1 + bitMasks[4];
					boolean drawFire = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x4000000) != 0;
  					if(!drawFire||(drawFire&&blink))
					{
					 g.drawImage(frameImages[6], fire_x, 24, 20);

					 // The level shows as two digits. Every level of 10 or more displays as "10".
					 if (level < 10)
					 { charBuffer[0] = '0'; charBuffer[1] = (char)('0'+level);}
					 else
					 { charBuffer[0] = '1'; charBuffer[1] = '0';}

 					
					 drawCharsAligned(g, charBuffer, 0, 2, fire_x+38-4, 33-(fontH>>1), 24);
					}
				}
				}
				if ((cameraFlags[0] & 1) != 0)
				{
					// The outline is drawn only when there is no config or the level is below 5.
					if ((!hasConfig || level < 5) && (backupState[0] & 1) != 0 && !isAirborne(cameraFlags, 0))
					{
						if (getObjectKind(backupState[7], barTable) != 0)
						{
							g.setColor(altColors[stateFlags[1]]);
							drawBlockOutline(g, backupState, 0, barTable);
						}
					}
					boolean drawPlayer = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x800000) != 0;
  					if(!drawPlayer||(drawPlayer&&blink))
					{
					 drawBlock(g, cameraFlags, 0, barTable);

						if (getObjectKind(cameraFlags[7], barTable) != 0)
						{
							g.setColor(-16777216);
							drawBlockOutline(g, cameraFlags, 0, barTable);
						}
					}
				}

				if ((activeBlock[0] & 1) != 0)
				{
					drawBlock(g, activeBlock, 0, enemies);
					g.setColor(-16777216);
					drawBlockOutline(g, activeBlock, 0, enemies);
				}

				for (int i = 0; i < effectPool.length; i += 6)
				{
					if ((effectPool[i + 0] & 1) == 0)
						continue;
					int ex = toScreenRow(effectPool[i + 1]);
					int ey = toScreenX(effectPool[i + 2]);
					if ((effectPool[i + 0] & 2) != 0 && !blink)
						continue;
					drawSpriteFrame(g, decayTimers, 22, ex, ey);
				}

				g.setClip(0, 0, 176, 220);
				// holds the last screen y drawn below; the results panel is placed by it
				int lastY = toScreenX(0) + 1;
					if (lastY < 220)
					{
						g.setColor(-12303309);
						g.fillRect(0, lastY, 176, 220 - lastY);
						g.setColor(-16777216);
						g.drawLine(0, lastY, 176, lastY);
					}
					for (int k = 0, i = 0; i < boxes.length; i += 22, k++)
					{
						if ((boxes[i + 0] & 1) == 0)
							continue;
						int s = AssetLoader.getType(boxes, i);
						if (s != 8 && s != 9 && s != 11 && s != 10)
							continue;
						int pathSide = 0;
						int s4 = -1;
						int path = gridIndex(boxes[i + 2], boxes[i + 1]) + 14;
						int path2 = edgeTable[k][0];
						// edgeTable[k] is a list of grid indices ending in -1. The first segment
						// runs from the cell 14 indices past the box's own cell to
						// edgeTable[k][0]. A list that starts with -1 draws no path.
						for (; edgeTable[k][s4 + 1] != -1; s4++, path = edgeTable[k][s4], path2 = edgeTable[k][s4 + 1])
						{
							int x1 = screenRowOf(path);
							int y = lastY = screenYOf(path);
							int x2 = screenRowOf(path2);
							int y2 = screenYOf(path2);
							// pathSide records the direction of this segment: 1 or 2 for vertical,
							// 4 or 8 for horizontal. cutSide holds the previous segment's
							// direction, which decides whether the joint gets a straight piece
							// from iconImages2[5] or a corner from iconImages2[4]. The corner
							// comes from the upper or lower 7 px row of that image.
							int cutSide = pathSide;
							if (x1 == x2)
							{
								g.setColor(-65536);
								g.drawLine(x1, y, x2, y2);
								g.setColor(-16777216);
								g.drawLine(x1 + 1, y, x2 + 1, y2);
								
								if (y > y2)
									pathSide = 2;
								else
									pathSide = 1;
							}
							else
							{
								g.setColor(-65536);
								g.drawLine(x1 - 1, y, x2, y2);
								g.setColor(-16777216);
								g.drawLine(x1, y + 1, x2, y2 + 1);
								if (x1 < x2)
									pathSide = 8;
								else
									pathSide = 4;
							}
							if ((cutSide == 0 || (cutSide & 3) != 0) && (pathSide & 3) != 0)
							{
							 g.setClip(x1-2, y, 5, 5);
							 g.drawImage(iconImages2[5], x1-2, y-5, 20);
							}
							else
							 {
							 if ((cutSide == 0 || (cutSide & 0xc) != 0) && (pathSide & 0xc) != 0)
							 {
							  g.setClip(x1, y-2, 5, 5);
							  g.drawImage(iconImages2[5], x1, y-2, 20);
				             }
							 else if ((cutSide == 1 && pathSide == 8) || (cutSide == 4 && pathSide == 2))
							 {	 
								g.setClip(x1-3, y-3, 7, 7);
								g.drawImage(iconImages2[4], x1-3, y-3-7, 20);
							 }
							 else if ((cutSide == 1 && pathSide == 4) || (cutSide == 8 && pathSide == 2))
							 {
								g.setClip(x1-3, y-3, 7, 7);
								 g.drawImage(iconImages2[4], x1-3, y-3, 20);
							 }
							 else if ((cutSide == 2 && pathSide == 8) || (cutSide == 4 && pathSide == 1))
							 {
								g.setClip(x1-3, y-3, 7, 7);
								g.drawImage(iconImages2[4], x1-3, y-3, 20);
							 }
							 else if ((cutSide == 2 && pathSide == 4) || (cutSide == 8 && pathSide == 1))
							 {
								g.setClip(x1-3, y-3, 7, 7);
								g.drawImage(iconImages2[4], x1-3, y-3-7, 20);
							 }
							}
							g.setClip(0, 0, 176, 220);
						}
					}
					
				for (int i = 0; i < boxes.length; i += 22)
				{
					if ((boxes[i + 0] & 1) == 0)
						continue;
					if ((boxes[i + 0] & 2) != 0 && !blink)
						continue;
					AssetLoader.drawObject(boxes[i + 4], (boxes[i + 5] >> 8) - 1, boxes[i + 1], boxes[i + 2]);
				}

				for (int _i = 0; _i < effects.length; _i += 16)
				{
					if ((effects[_i+0] & 1) == 0)
						continue;
					int a = toScreenRow(effects[_i+1]);
					int b = lastY = toScreenX(effects[_i+2]);
					if ((effects[_i+0] & 2) != 0 && !blink)
						continue;
					drawSpriteFrame(g, effects, _i, a, b);
					// An effect whose field 11 is 1 advances one frame every 8th render, and only
					// on even phases.
					if ((phase & 1) == 0 && effects[_i+11] == 1 && (coins & 7) == 0)
						advanceFrame(effects, _i);
				}


				drawEffect(g);
				drawScore(g);

				if (bossSlots.length != 0)
					if ((bossSlots[0]&2) == 0 || (blink))
					{
						int blockY = lastY = toScreenX(bossSlots[2]);

						if (currentLevel >= 50)
							drawBottomBar(g, blockY, stateFlags[1]);
						else
							drawBottomBar(g, blockY, currentLevel/10);
					}

			// This block sits inside the case 8..2048 arm, so it runs for phases 32 and 33 only.
			if (phase == 32) {
					for (int i = 0; i < bonusData.length; i += 7)
					{
						if ((bonusData[i + 0] & 1) == 0)
							continue;

						int w = itemWidth;
						int h = panelSize;
						int margin = arrowReserve(0, h - 6, false);
						int _scl = bitMasks[1];
						int _mask = 0x7800;

						// Flag 0x10 runs the scale backwards and swaps to the upper set of slide
						// bits (0x78000 instead of 0x7800).
						if ((bonusData[i + 0] & 0x10) != 0)
						{
							_scl = 65536 - bitMasks[1];
							_mask = 0x78000;
						}

						if ((bonusData[i + 0] & 0x400) != 0)
						{
							w = (w * _scl) >> 16;
							h = (h * _scl) >> 16;
						}

						int blockX;
						int blockY;
						if ((bonusData[i + 0] & 0x10000000) != 0) {

							int off = sumBlockSizes(bonusData[i + 6]);
							if (tileFlags[((bonusData[i + 6] >> 16) & (0xFFFF))][off + 1] < 0x5400)
								blockX = 4;
							else
								blockX = 176 - w - 4;
							blockY = toScreenX(tileFlags[((bonusData[i + 6] >> 16) & (0xFFFF))][off + 2]) -
									 32;
						} else {

							blockX = (176 - w) >> 1;
							if ((bonusData[i + 0] & 0x100) != 0)
							{
								blockY = 24 + (panelSize >> 1) - (h >> 1);
							}
							else
							{
								blockY = 220 - (panelSize >> 1) - (h >> 1) - 2;
							}
						}

						// The slide offset is 176 * (65535 - _scl) >> 16. At _scl = 0 it is 175
						// px, and it shrinks to about 1 px as _scl reaches 65536.
						if ((bonusData[i + 0] & _mask & 0x8800) != 0)
							blockX -= (176 * (65536 - _scl - 1)) >> 16;
						else if ((bonusData[i + 0] & _mask & 0x11000) != 0)
							blockX += (176 * (65536 - _scl - 1)) >> 16;

						if ((bonusData[i + 0] & _mask & 0x22000) != 0)
							blockY -= (220 * (65536 - _scl - 1)) >> 16;
						else if ((bonusData[i + 0] & _mask & 0x44000) != 0)
							blockY += (220 * (65536 - _scl - 1)) >> 16;

						if ((bonusData[i + 0] & 0x38) != 0)
						{

							drawBevelButton(g, blockX, blockY, w, h, 1, 0xFF456BBE);

							if ((bonusData[i + 0] & 0x20) != 0)
							{
								drawTextBox(0, g, blockX + 4, blockY + margin + 2, h - (margin << 1) - 6, 1, false);
							}
						}
					}
				}

				if ((phase & 0x40) != 0)
				{
					int _scl = bitMasks[1];

					if (baseIndex >= 2)
						_scl = 65536;

					if ((baseIndex & 0x100) != 0)
						_scl = 65536 - bitMasks[1];

					int fullH = (fontH * 6) + 16 + 4 + 2 + 2;
					int w = (160 * _scl) >> 16;
					int h = (fullH * _scl) >> 16;
					int y;

					// At full scale (h == fullH), the second formula gives y = 133 - 87 = 46, so a
					// fitting box keeps its top edge at 46.
					if (46+fullH > 220)
						y = (220 - h) >> 1;
					else
						y = 133 - (h >> 1) - (87 - (fullH >> 1));

					drawBevelButton(g, (176 - w) >> 1, y, w, h, 0, 0xFF3B5193);

					h = (8 + fontH * 3);
					h = (h * _scl) >> 16;
					w = (144 * _scl) >> 16;
					int xin = (176 - w) >> 1;

					drawBevelButton(g, xin, y+=2, w, h, 1, 0xFF456BBE);

					if ((baseIndex & 0xFE) != 0)
					{
						g.setClip(0,0,176,220);
						int tot = layoutRows[1].length+layoutRows[2].length;
						// Height is split between the two text blocks in proportion to their line
						// counts, dividing before multiplying. For example, 50 px over 4 lines
						// gives 12 px per line.
						int perc = (h-8)/tot*layoutRows[1].length;
						int perc1 = (h-8)/tot*layoutRows[2].length;
						drawTextBox(1, g, xin + 4, y + 4, perc, 3, false);
						drawTextBox(2, g, xin+4, y+4+perc, perc1, 3, false);
					}

					w = (152 * _scl) >> 16;
					y += h+4;
					h = (8 + fontH * 3);
					h = (h * _scl) >> 16;

					if ((baseIndex & 0x90) != 0)
						xin = (xin - ((176 * (65536 - bitMasks[1] - 1)) >> 16));
					else if ((baseIndex & 0x48) != 0)
						xin = (xin + ((176 * (65536 - (65536 - bitMasks[1]) - 1)) >> 16));
					else
						xin = (176 - w) >> 1;

					drawBevelButton(g, xin, y, w, h, 1, 0xFF456BBE);

					if ((baseIndex & 0x8C) != 0)
					{
						if (hasConfig)
						{ xin += (w - boardIndexTable[3]) >> 1; drawTextBox(3, g, xin, y, h, 1, false); }
						else
							drawGauge(g, xin, y, w, h, 3, bonusTable.length / 22, 1, bonusTable);
					}

					if ((baseIndex & 0x70) != 0)
					{
						drawTextBox(4, g, xin + ((w - boardIndexTable[4]) >> 1), y, h, 1, false);
					}
				}

				if ((phase & 0x0E00) != 0)
				{
					int _scl = bitMasks[1];

					if ((phase & 0x400) != 0)
						_scl = 65536;

					if ((phase & 0x800) != 0)
						_scl = 65536 - bitMasks[1];

					// This is nine text rows plus 4 px of padding, plus 8 px for each of the four
					// gaps.
					int h = fontH * 9 + 2 + 2;
					h += 8;
					h += 8;
					h += 8;
					h += 8;
					int scaledH = (h * _scl) >> 16;
					int y;

					if(lastY+h>220) y = (220-scaledH)>>1;
					else
					y = 240 - scaledH >> 1;

					int w = (160 * _scl) >> 16;
					drawBevelButton(g, (176 - w) >> 1, y, w, scaledH, 0, 0xFF3B5193);
					y += 2;
					y+= drawRow(g, y, 144, 3, fontH, 0, _scl) + 4;
					y+=drawRow(g, y, 152, 3, fontH, 1, _scl) + 4;
					drawRow(g, y, 152, 3, fontH, 2, _scl);
				}

				break;
			}

			default:
				break;
		}

		if (isPaused())
		{
			g.setClip(0, 0, 176, 220);
			int h = getFontHeight() * layoutRows[14].length + 8;
			int y = 220 - h - 2;
			drawBevelButton(g, 8, y, 160, h, 1, 0xFF456BBE);
			g.setClip(0, 0, 176, 220);
			y += 4;
			h -= 8;

			// Once bonusTimer reaches 20000, the text switches from layout 14 to layout 15.
			if (bonusTimer < 20000L)
				drawTextBox(14, g, 12, y, h, 3, false);
			else
				drawTextBox(15, g, 12, y, h, 3, false);
		}
	}

}
