import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	public GameUtil levelData;
	public int offsetX;
	public int offsetY;
	public int eventFlags;
	protected int level2;
	
	int flags;
	int depth;
	private int cursor;
	private int volume;
	public int selectedIndex;
	public int historySize;
	
	private Thread gameThread;
	private long lastTime;
	protected long animTime;
	boolean dirty;
	private int animStep;
	private int animFrame;
	private int animTick;
	
	private int lastKey;
	public int[] keyBuffer;
	
	static long bonusTimer;
	static int frameCounter2;
	static int activeCount;
	static int delayCounter;
	public static final String[] helpTexts;
	
	static long elapsedMillis;
	static int bestLevel;
	static char[][] textLines;
	static int fontBaseline;
	static int currentLevel;
	static int baseIndex;
	static int ammo;
	static int cameraY;
	static int boardTop;
	static int fadeLevel;
	static int currentIndex;
	static final int[] bitMasks;
	static int[] boardCells2;
	static int[][] frameTable; 
	static int[][] flagGrid; 
	static final Image[] frameImages;
	public static final int[] colorTable;
	public static int[] effectPool;
	public static int[] listTable;
	public static int[] bonusData;
	public static int[][] tileFlags;
	public static int[] groupSizes;
	public static int[] endTable;
	static final int[] directionTable;
	public static int[] conditionResults;
	public static int[] scoreTable;
	public static Image[] blockImages;  //图片
	public static String message; 
	public static byte[] byteBuffer;
	public static boolean gameOver; 
	public static boolean inputLocked;
	public static int inputAccumulator;
	public static int inputMaskLow;
	public static int inputMaskHigh;
	
	static Image[] uiImages;
	static int[] barColors;
	static byte[] barHeights;
	static int[] frameIndexes;
	
	public static int[] extraInts;
	static byte[] frameFlags;
	static byte[] cellValues; 
	static byte[] cellCodes;
	static int[] pageValues;
	static int[] menuData;
	static byte[] cellStates;
  
	
	static boolean showingBars;
	static byte bitsB;
	static char[] charBuffer2;
	static int scrollOffset;
	static int scrollSpeed;
	static int scrollLimit;
	static int doneMaskLow;
	static int doneMaskHigh;
	static int effectState;
	static byte changeFlags;
	static byte[] bestBytes;
	static byte[] slotBufferB;
	
	/**
	 * Records the result of the level just played: the quick-save is deleted first, then
	 * pageValues holds two ints per level (best level value, then time in seconds) and cellCodes
	 * six bytes per level (3 for the best value, 3 for the time), so 56 levels fill 112 ints and
	 * 336 bytes.
	 */
	private void finishLevel(boolean won)
	{
		deleteSave();
		int oldLevel = pageValues[(currentLevel << 1)];
		int oldTime = pageValues[(currentLevel << 1) + 1];
		int base = currentLevel * 6;
		changeFlags = 0;
		if (won)
		{
			if (bestLevel > oldLevel)
			{
				pageValues[(currentLevel << 1)] = bestLevel;
				changeFlags |= 1;
				if (bestBytes[0] != -1)
				{
					cellCodes[base + 0] = bestBytes[0];
					cellCodes[base + 1] = bestBytes[1];
					cellCodes[base + 2] = bestBytes[2];
				}
			}

			// The cast applies to elapsedMillis before the division, so 125400 ms becomes 125 s.
			int seconds = (int) elapsedMillis / 1000;
			// Levels 51 to 55 rank a longer time as better; all others a shorter one. An old time
			// of 0 means no time is stored yet, so any result replaces it.
			boolean reverse = (currentLevel >= 51 && currentLevel <= 55);
			if (oldTime == 0 || (reverse && seconds > oldTime) || (!reverse && seconds < oldTime))
			{
				pageValues[(currentLevel << 1) + 1] = seconds;
				changeFlags |= 2;
				if (slotBufferB[0] != -1)
				{
					cellCodes[base + 3] = slotBufferB[0];
					cellCodes[base + 4] = slotBufferB[1];
					cellCodes[base + 5] = slotBufferB[2];
				}
			}

			int index;
			if (isTileFlagged(index = wrapIndex(currentLevel, 1, 56)))
			{
				setFlagBit(index);
				// High 16 bits hold the index and low 16 bits hold 20; handleState case 5 only
				// tests that the low half is non-zero.
				effectState = (index << 16) | 20;
				if (index % 10 == 0)
				{
					// Index 10 sets bit 54 and index 50 sets bit 50.
					setFlagBit(55 - index / 10);
				}
			}
		}

		resetHistory();

		// Bit 1 of changeFlags means a new best value and bit 2 a new best time; either one
		// selects subroutine 8.
		if (changeFlags != 0)
		{
			callSubroutine(8);
		} 
		else 
		{
			callSubroutine(28);
		}
	}
	
	private String levelTitle()
	{
		return getText(1103 + currentLevel);
	}

	private String levelLabel()
	{
		// Shows the level 1-based, so currentLevel 0 replaces %N with "1".
		return replaceToken(getText(1055), "%N", new StringBuffer().append("").append(currentLevel + 1).toString());
	}

	private boolean isStoreOpen()
	{
		return levelData.getSetting(5) != 0;
	}

	private void sendCommand(int i)
	{
		levelData.select(helpTexts[i]);
		byte[] bs;
		(bs = new byte[1])[0] = (byte) i;
		levelData.writeRecord(2, bs, false);
	}

	private int readCommand()
	{
		byte[] bs;
		if ((bs = levelData.readRecord(2)) == null)
		{
			return -1;
		}
		return bs[0];
	}

	private void readState(GameUtil source) throws IOException
	{
		loadData(source);
	}

	private static void loadFontImages() throws IOException
	{
		uiImages[4] = GameUtil.loadImage(174);
		uiImages[5] = GameUtil.loadImage(175);
		uiImages[9] = GameUtil.loadImage(177);
		uiImages[10] = GameUtil.loadImage(176);
		uiImages[11] = GameUtil.loadImage(178);
		uiImages[31] = GameUtil.loadImage(179);
		uiImages[32] = GameUtil.loadImage(180);
	}

	private void loadSpriteImages() throws IOException
	{
		uiImages[7] = GameUtil.loadImage(181);
		uiImages[8] = GameUtil.loadImage(182);
		level2++;
		uiImages[12] = GameUtil.loadImage(185);
		uiImages[13] = GameUtil.loadImage(184);
		level2++;
		frameImages[7] = loadTileImage(183);
		uiImages[14] = GameUtil.loadImage(186);
		level2++;
		uiImages[15] = GameUtil.loadImage(187);
		level2++;
		uiImages[16] = GameUtil.loadImage(188);
		level2++;
		uiImages[17] = GameUtil.loadImage(189);
		level2++;
		uiImages[18] = GameUtil.loadImage(190);
		level2++;
		uiImages[19] = GameUtil.loadImage(191);
		level2++;
		uiImages[20] = GameUtil.loadImage(192);
		level2++;

		for (int i = 0; i < 5; i++)
		{
			uiImages[33 + i] = createSolidImage(42, 42, 0);
			level2++;
		}

		prepareImages();
		level2++;
		menuData = GameUtil.loadInts(209);
		cellStates = GameUtil.loadBytes(208);
		level2++;
	}
	
	private void handleState(int state) throws IOException
	{
		switch (state)
		{
			case -1:
				level2 = 0;
				levelData.init();
				message = "RSGAME";
				// level2 is the loading progress drawn by drawMenu, on a scale of 0 to 320.
				level2 += 80;
				initGame();
				level2 += 80;
				checkSave();
				loadFont(224);
				level2 += 80;
				loadFontImages();
				setArrowImages(uiImages[9], uiImages[10], uiImages[11]);
				level2 = 320;
				sleepMillis(20L);
				return;

			case 1:
				showingBars = true;
				level2 = 0;
				barColors = GameUtil.loadInts(220);
				barHeights = GameUtil.loadBytes(221);
				loadSpriteImages();
				uiImages[1] = GameUtil.loadImage(134);
				level2++;
				uiImages[2] = GameUtil.loadImage(135);
				level2++;
				uiImages[0] = uiImages[1];
				// scrollOffset is fixed point with 16 fractional bits. This centres the image
				// vertically on the 220-pixel screen.
				scrollOffset = ((220 - uiImages[0].getHeight()) >> 1) << 16;
				uiImages[3] = createSolidImage(176, 220, -1);
				level2++;
				// Anchor 17 is HCENTER|TOP, so x 88 centres the image on the 176-pixel width.
				uiImages[3].getGraphics().drawImage(uiImages[2], 88, (220 - uiImages[2].getHeight()) >> 1, 17);
				level2++;
				level2++;
				loadResources(2);
				byte[] layerA = GameUtil.loadBytes(210);
				level2++;
				byte[] layerB = GameUtil.loadBytes(211);
				level2++;
				loadLayers(layerA, layerB, 0, layerB.length, false);
				level2++;
				sortCards();
				level2++;
				frameIndexes = GameUtil.loadInts(214);
				cellValues = GameUtil.loadBytes(212);
				level2++;
				frameFlags = GameUtil.loadBytes(213);
				level2++;
				GameUtil.finishLoading();
				loadGame();
				animTime = 0L;
				return;

			case 2:
				level2 = 0;
				// frameIndexes holds an (offset, length) pair per level into cellValues and
				// frameFlags.
				loadLayers(cellValues, frameFlags, frameIndexes[(currentLevel << 1)], frameIndexes[(currentLevel << 1) + 1], false);
				return;

			case 3:
				clearTextSlots();
				restoreGame();
				return;

			case 4:
				flushSave();
				queueTransition(140);
				return;

			case 5:
				saveGame();
				// After saving, levels 9, 19, 29 and so on with a pending effect go to transition
				// 132 instead of 28.
				if (currentLevel > 0 && currentLevel % 10 == 9 && (effectState & 0xffff) != 0x00)
				{
					queueTransition(132);
					return;
				}

				queueTransition(28);
				return;
		}
	}
	
	private void loadLayers(byte[] layerA, byte[] layerB, int offset, int length, boolean reset)
	{
		loadScript(layerA, 0, layerA.length);
		loadScript(layerB, offset, length);
		applyScripts(reset);
	}
	
	/**
	 * Big-endian, four bytes per int: 0x01020304 becomes 01 02 03 04.
	 */
	private static byte[] packInts(int[] values)
	{
		byte[] out = new byte[values.length << 2];
		int i = 0;
		for (int j = 0; i < values.length; j += 4)
		{
			out[j + 0] = (byte)((values[i] >> 24) & 0xff);
			out[j + 1] = (byte)((values[i] >> 16) & 0xff);
			out[j + 2] = (byte)((values[i] >> 8) & 0xff);
			out[j + 3] = (byte)(values[i] & 0xff);
			i++;
		}
		return out;
	}
	
	/**
	 * Reads values.length * 4 bytes starting at offset. A shorter array throws, and loadGame
	 * relies on that exception to reject a truncated record.
	 */
	private static int[] unpackInts(int[] values, byte[] bytes, int offset)
	{
		int k = 0;
		int j = 0;
		for (k = 0; k < values.length; k++)
		{
			values[k] =	((bytes[offset + j + 0] & 0xff) << 24) | ((bytes[offset + j + 1] & 0xff) << 16) | ((bytes[offset + j + 2] & 0xff) << 8) |
						((bytes[offset + j + 3] & 0xff));
			j = j + 4;
		}
		return values;
	}
	
	/**
	 * Record layout: tag 0x79, three ints, 336 cell bytes, 448 bytes of page ints, then 3 + 3 slot
	 * bytes, 803 bytes in all. loadGame reads the same fields in the same order, so both methods
	 * must change together. Write failures are ignored.
	 */
	private void saveGame()
	{
		try
		{
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(0x79);
			writeInt(stream, currentLevel);
			writeInt(stream, doneMaskLow);
			writeInt(stream, doneMaskHigh);
			stream.write(cellCodes, 0, cellCodes.length);
			byte[] pack = packInts(pageValues);
			stream.write(pack, 0, pack.length);
			stream.write(bestBytes, 0, bestBytes.length);
			stream.write(slotBufferB, 0, slotBufferB.length);
			stream.close();
			byte[] saveBytes = stream.toByteArray();
			levelData.writeRecord(0, saveBytes, true);
		} 
		catch (Exception e)
		{
		}
	}
	
	private static void writeInt(OutputStream stream, int value) throws IOException
	{
		stream.write(value >> 24 & 0xff);
		stream.write(value >> 16 & 0xff);
		stream.write(value >> 8 & 0xff);
		stream.write(value & 0xff);
	}
	
	private static int readInt2(byte[] bytes, int offset)
	{
		// Plain addition gives the same result as OR here because the shifted bytes never overlap.
		return ((bytes[offset++] & 0xff) << 24) + ((bytes[offset++] & 0xff) << 16) + ((bytes[offset++] & 0xff) << 8) + (bytes[offset] & 0xff);
	}
	
	private void loadGame()
	{
		bestBytes = new byte[3];
		slotBufferB = new byte[3];
		cellCodes = new byte[336];
		pageValues = new int[112];
		int loaded = 0;
		byte[] saved = levelData.readRecord(0);
		int kind; 
		level2++;
		// If the tag is wrong or the record is too short, loaded stays 0 and resetGame overwrites
		// any fields already read.
		if (saved != null)
		{
			try
			{
				int offset = 0;
				if ((kind = saved[offset++] & 0xff) == 0x79)
				{
					currentLevel = readInt2(saved, offset);
					offset += 4;
					doneMaskLow = readInt2(saved, offset);
					offset += 4;
					doneMaskHigh = readInt2(saved, offset);
					offset += 4;
					level2++;
					System.arraycopy(saved, offset, cellCodes, 0, cellCodes.length);
					offset += cellCodes.length;
					level2++;
					unpackInts(pageValues, saved, offset);
					offset += pageValues.length << 2;
					level2++;
					System.arraycopy(saved, offset, bestBytes, 0, 3);
					offset += 3;
					level2++;
					System.arraycopy(saved, offset, slotBufferB, 0, 3);
					level2++;
					loaded = 1;
				}
			}
			catch (Exception e)
			{
			}
		}
		if (loaded == 0)
		{
			resetGame();
		}
	}
	
	private void checkSave()
	{
		byteBuffer = GameUtil.readStore(message);
		int tag;
		// A quick-save whose first byte is not the 0x79 tag is discarded at startup.
		if (byteBuffer != null && (tag = byteBuffer[0] & 0xff) != 0x79)
		{
			deleteSave();
		}
	}
	
	private void flushSave()
	{
		if (byteBuffer != null)
		{
			levelData.writeStore(message, byteBuffer);
		}
	}
	
	private void restoreGame()
	{
		boolean success = false;
		try
		{
			if (byteBuffer != null)
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(byteBuffer);
				DataInputStream stream1;
				(stream1 = new DataInputStream(stream)).read();
				currentLevel = stream1.readInt();
				setViewSize(8);
				loadLayers(cellValues, frameFlags, frameIndexes[(currentLevel << 1)], frameIndexes[(currentLevel << 1) + 1], false);
				loadState(stream1);
				stream1.close();
				success = true;
			}
		} 
		catch (Exception e)
		{
		}

		// On any failure the quick-save is deleted, so hasSaveData returns false from then on.
		if (!success)
		{
			setViewSize(8);
			deleteSave();
		}
	}
	
	private void writeSaveData()
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).write(0x79);
			stream1.writeInt(currentLevel);
			saveState(stream1);
			stream.close();
			byteBuffer = stream.toByteArray();
		} 
		catch (Exception e)
		{
		}
	}
	
	private static void deleteSave()
	{
		byteBuffer = null;
		try
		{
			// Exceptions are swallowed, so deleting a store that does not exist has no effect.
			RecordStore.deleteRecordStore(message);
		} 
		catch (Exception e)
		{
		}
	}
	
	private void resetGame()
	{
		for (int idx = 0; idx < cellCodes.length; idx++)
		{
			cellCodes[idx] = -1;
		}
		for (int idx = 0; idx < 3; idx++)
		{
			byte[] bestRef = bestBytes;
			slotBufferB[idx] = -1;
			bestRef[idx] = -1;
		}

		for (int idx = 0; idx < pageValues.length; idx++)
		{
			pageValues[idx] = 0;
		}

		currentLevel = 0;
		// Starting values for the done masks; saveGame writes both, and loadGame restores them.
		doneMaskLow = 0x01;
		doneMaskHigh = 0x800000;
		// 0xFFFF0000 leaves the low 16 bits zero, so no effect is pending.
		effectState = -65536;
		levelData.writeRecord(0, null, true);
	}
	
	private static boolean hasSaveData()
	{
		if (byteBuffer != null)
		{
			return true;
		}
		return false;
	}
	
	private void handleSelect()
	{
		int kind = flags & 0xf000;
		resetHistory();
		if (kind == 12288) 
		{
			if (!isPaused()) 
			{
				showPauseText();
				writeSaveData();
				callSubroutine(168);
			}

		} 
		else 
		{
			callSubroutine(140);
		}
	}
	
	private boolean handleBack()
	{
		// During phase 0x10000000 (loading) the key is not consumed.
		if ((flags & 0xf0000000) == 268435456)
		{
			return false;
		}
		if ((flags & 0xf000) == 12288)
		{
			showPauseText();
			writeSaveData();
			callSubroutine(168);
		}
		clearKeys();
		return true;
	}
	
	private void drawMenu(Graphics graphics, int state, int width)
	{
		int pad = 0;
		int textY = 93;
		if (showingBars)
		{
			graphics.setClip(43, 93, 89, 34);
			textY += 33;

			int bx = 55;
			//画背景
			for (int col = 0; col < 16; col++)
			{
				graphics.setColor(-1973791);
				graphics.fillRect(bx, 94, 3, 32);
				bx += 4;
			}

			if (barHeights == null)
			{
				return;
			}
			// Progress 0 to 320 maps to frames 0 to 79. Each frame is 48 bytes (3 channels of 16
			// bars), so 160 gives frame 39 at offset 1872 and barHeights needs 3840 bytes.
			int frame = width * 79 / 320;
			int channel = 0;
			int offset = frame * 48;
			while (channel < 3)
			{
				int x = 55;
				for (int bar = 0; bar < 16; bar++)
				{
					int h = 32 - barHeights[bar + offset];
					graphics.setColor(barColors[(channel << 1)]);
					graphics.fillRect(x, 126 - h, 3, h);
					graphics.setColor(barColors[(channel << 1) + 1]);
					graphics.fillRect(x, 126 - h - 1, 3, 1);
					x += 4;
				}

				channel++;
				offset += 16;
			}
		} 
		else 
		{
			drawProgress(graphics, width);
		}

		String label = getText(state >= 9 ? 1001 : 1000);
		int textWidth = measureString(label) + 12;
		textY += 8;

		fillBorderBox(graphics, (176 - textWidth) >> 1, textY, textWidth, getFontHeight() + 8, -12889709);
		textY += 4;
		graphics.setClip(0, 0, 176, 220);
		drawString(graphics, label, 88, textY, 17);
	}

	private static void drawProgress(Graphics graphics, int progress)
	{
		if (progress > 0)
		{
			graphics.setColor(-15757835);
			// Bar width is capped at 60, so progress 320 gives 59 px inside the 60-px outline.
			graphics.fillRect(58, 200, min(60, (progress - 1) * 60 / 320), 6);
			graphics.setColor(0);
			graphics.drawRect(58, 200, 59, 5);
		}
	}

	private static void clearScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(-1);
		graphics.fillRect(0, 0, 176, 220);
	}

	private synchronized void paintState(Graphics graphics, int code)
	{
		// Action codes use the top nibble for the phase (0, 0x10000000, 0x20000000), bits 12 to 15
		// for the screen type (0x1000, 0x2000, 0x3000) and the low 12 bits for the sub-state.
		switch (code & 0xf000f000)
		{
			case 4096:
				return;
			case 268439552:
			case 268447744:
				clearScreen(graphics);
				drawMenu(graphics, code & 0xfff, level2);
				return;
			case 268443648:
				return;
			case 536875008:
				clearScreen(graphics);
				if (uiImages[0] != null)
				{
					if ((code & 0xfff) == 8)
					{
						renderFrame(uiImages[3].getGraphics());
						graphics.drawImage(uiImages[3], 0, 0, 20);
						drawBottomBar(graphics, scrollOffset >> 16, 0);
						return;
					} 
					else 
					{
						graphics.drawImage(uiImages[0], 88, scrollOffset >> 16, 17);
						return;
					}
				}
				break;
			case 536879104:
				drawPage(graphics);
				return;
			case 536883200:
				renderFrame(graphics);
				return;
		}
	}
	
	/**
	 * Runs the game in fixed 50 ms steps. Keys seen between steps are OR-ed together so short
	 * presses are not lost. Each call runs at most two updates, the second only while inputLocked
	 * is still set, and the leftover time is kept. For example, 170 ms runs three loop passes,
	 * makes at most two updates and keeps 20 ms.
	 */
	private synchronized void tickInput(long elapsed, int mask, long keys, long keysPressed)
	{
		inputAccumulator = (int)(inputAccumulator + elapsed);
		if (inputAccumulator < 50)
		{
			inputMaskLow = (int)(inputMaskLow | keys);
			inputMaskHigh = (int)(inputMaskHigh | keysPressed);
			return;
		}

		long combinedLow = keys | inputMaskLow;
		long combinedHigh = keysPressed | inputMaskHigh;
		inputMaskLow = 0;
		inputMaskHigh = 0;
		int count = 0;
		inputLocked = true;
		do
		{
			inputAccumulator -= 50;
			if (count == 0 || (inputLocked && count < 2))
			{
				update(50L, mask, combinedLow, combinedHigh);
				// Pressed edges reach only the first update so a press is not handled twice.
				combinedHigh = 0L;
			}
			count++;
		} 
		while (inputAccumulator >= 50);
	}
	
	private void update(long elapsed, int action, long keys, long keysPressed)
	{
		if (!isPaused())
		{
			frameCounter2++;
		}

		int typeBits = action & 0xf0000000;
		int typeCode = action & 0xf000;
		int code = action & 0xfff;
		if ((eventFlags & 0x200) != 0)
		{
			gameOver = !gameOver;
			eventFlags = 0;
		}

		if (gameOver && (keysPressed & 0x400L) != 0L)
		{
			// With no stored command readCommand gives -1, so the first press selects index 0.
			sendCommand((readCommand() + 1) % helpTexts.length);
			if (typeCode == 8192)
			{
				refreshSoftKeys();
			}
		}

		if (typeCode == 12288)
		{
			switch (code | typeBits)
			{
				case 0:
					eventFlags = 0;
					level2 = 0;
					resetSlots();
					if (hasSaveData())
					{
						startLoadThread(3);
						return;
					} 
					else
					{
						clearTextSlots();
						setViewSize(8);
						startLoadThread(2);
					}

					return;

				case 268435456:
					level2++;
					return;

				case 536870912:
					if (eventFlags != 0)
					{
						applyEvents(eventFlags, true);
						eventFlags = 0;
					}
					advance(elapsed, keys, keysPressed);
					break;
			}
		} 
		else
		{
			if (typeCode == 4096)
			{
				switch (code | typeBits)
				{
					case 0:
						startLoadThread(-1);
						return;

					case 2:
						level2 = 0;
						startLoadThread(1);
						return;

					case 4:
						uiImages[0] = uiImages[2];
						// The image starts just above the screen and falls to the centred
						// position.
						scrollOffset = -uiImages[0].getHeight() << 16;
						scrollLimit = ((220 - uiImages[0].getHeight()) >> 1) << 16;
						scrollSpeed = 65536;
						animTime = 0L;
						resetState2();
						return;

					case 8:
						resetScroll();
						resetState2();
						return;

					case 536870912:
						int commandIndex;
						if ((commandIndex = readCommand()) >= 0)
						{
							sendCommand(commandIndex);
							callSubroutine(56);

						} 
						else 
						{
							callSubroutine(32);
						}
						break;

					case 536870914:
						// The screen is held for 3 seconds or until any key is pressed.
						if (animTime > 3000L || keysPressed != 0L)
						{
							animTime = 0L;
							setLowBits(4);
						}
						return;

					case 536870916:
						scrollSpeed += 2048;
						scrollOffset += scrollSpeed * 50;
						if (scrollOffset > scrollLimit)
						{
							int oldSpeed = scrollSpeed;
							// On impact the speed reverses and is scaled by 71/256; once a step
							// moves less than one pixel (65536) the bounce stops.
							scrollSpeed = -(scrollSpeed * 71 >> 8);
							scrollOffset = scrollLimit;
							if (oldSpeed != 0 && scrollSpeed == 0)
							{
								animTime = 0L;
							}

							if (absolute(scrollSpeed * 50) < 65536)
							{
								scrollSpeed = 0;
								scrollOffset = scrollLimit;
								if (animTime > 3000L || keysPressed != 0L)
								{
									animTime = 0L;
									setLowBits(8);
								}
							}
						}
						break;

					case 536870920:
						advance(elapsed, keys, keysPressed);
						stepScroll();
						int idle = 0;
						boolean onBottom;
						if ((onBottom = isAtBottom()) && getMode() == 4)
						{
							renderFrame(uiImages[3].getGraphics());
							handleSelect();
						}
						return;

					default:
						onEvent(elapsed, action, keys, keysPressed);
						break;
				}
			} 
			else if (typeCode == 8192)
			{
				switch (typeBits)
				{
					case 0:
						stopSounds();
						if (code == 9)
						{
							startLoadThread(4);
							return;
						} 
						else if (code == 10)
						{
							startLoadThread(5);
							return;
						} 
						else
						{
							uiImages[0] = null;
							uiImages[1] = null;
							uiImages[2] = null;
							refreshSoftKeys();
							resetState2();
							break;
						}

					case 268435456:
						level2++;
						return;

					case 536870912:
						if ((keys & 16L) != 0L)
						{
							keys |= 65536L;
						}
						if ((keys & 64L) != 0L)
						{
							keys |= 131072L;
						}
						processInput(elapsed, action, keys, keysPressed);
						break;
				}
			}
		}
	}
	
	private static void resetScroll()
	{
		scrollSpeed = 0;
		// 220 << 16, the bottom edge of the screen, which isAtBottom treats as reached.
		scrollOffset = 14417920;
	}
	
	private static boolean isAtBottom()
	{
		if (scrollOffset >> 16 >= 220)
		{
			return true;
		}
		return false;
	}
	
	private static boolean stepScroll()
	{
		// Speeds up by 4096 per step in its current direction. The offset moves up, and at 0 it
		// bounces back with 70/256 of the speed.
		scrollSpeed += (scrollSpeed < 0 ? -4096 : 4096);
		scrollOffset -= scrollSpeed * 80;
		if (scrollOffset < 0)
		{
			scrollSpeed = -(scrollSpeed * 70 >> 8);
			scrollOffset = 0;
			return true;
		}
		return false;
	}
	
	private void onCommand(int slot, int command)
	{
		// Clears the flag so tickInput skips the catch-up update after a command changes state.
		inputLocked = false;
		if (command == 536883200)
		{
			if (hasSaveData())
			{
				syncFlags();
			} 
			else 
			{
				resetState();
			}
			playSoundWithVolume(0, colorTable[getLevelIndex(currentLevel, frameIndexes, frameFlags)], -1, false);
		}
		setActiveFlag(command);
	}
}
