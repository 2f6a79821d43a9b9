import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
		implements PlayerListener, Runnable, CommandListener {

	// ========================================================================
	// Fields
	// ========================================================================

	public GameUtil levelData;
	public int offsetX, offsetY;
	int depth, state;

	private Thread gameThread;
	protected long animTime;

	private int animStep;
	private int animFrame;
	private int animTick;
	public int score;
	protected int level2;
	private int cursor;
	private int flagsHigh;
	private int volume;
	private int lastKey;
	public int[] currentRecord;
	public int currentId;
	public int selectedIndex;
	public int[] cellFlags;
	public int historySize;

	// ========================================================================
	// Static fields
	// ========================================================================

	static int currentLevel;
	static long bonusTimer;
	static int phase;
	static int baseIndex;
	static int frameCounter2;
	static int activeCount;
	static int bestLevel;
	static int menuIndex;
	static int scrollOffset;
	static int mode;
	static int slotIndex;

	static final int[] bitMasks;

	static int[][] flagGrid;

	public static int[] bonusData;
	public static int[][] tileFlags;
	public static Image[] blockImages;
	public static boolean inputLocked;

	static Image[] uiImages;
	static byte[] barHeights;
	static int indicatorA;
	static int indicatorB;
	static int cursorValue;
	static byte frameCounter;
	static int progress;
	static byte bitsA;
	static int pendingCommand;
	static int nextAction;
	static int doneMaskLow;
	static int doneMaskHigh;
	static int effectState;
	static int[] frameIndexes;
	static byte[] cellValues;
	static byte[] cellCodes;
	static int[] renderedTiles;
	static int[] menuData;
	static byte bitsB;
	static byte changeFlags;
	static byte[] bestBytes;
	static byte[] slotBufferB;
	private void handleInput(int cmd) {
		int screenType = currentRecord[1] & 0xFF;
		inputLocked = false;

		if (!isAtBottom()) {
			return;
		}
		// Commands are routed by their bits. A value whose bits above the low 12 equal exactly
		// 262144 carries a code in its low 12 bits, as built by queueCommand. 524288 starts the
		// back transition at once. Values without bit 30 run directly. Values with bit 30 fall
		// through to the switch below.
		if ((cmd & 0xFFFFF000) == 262144) {
			// A queued code is only accepted while idle (bitsA 0), so a second press during the
			// delay is dropped.
			if (screenType != 16 && bitsA == 0) {
				animTime = 0L;
				pendingCommand = cmd;
				bitsA = 1;
			}
		} else if (cmd == 524288) {
			animTime = 0L;
			pendingCommand = cmd;
			bitsA = 2;
			resetScroll();
		} else if ((cmd & 0x40000000) == 0) {
			executeOp(cmd);
		}
		switch (cmd) {
		case 1073741825:
		case 1073741842:
			if (hasSaveData()) {
				queueCommand(12);
				return;
			}
			if ((effectState & 0xFFFF) == 0) {
				setState(12288);
				return;
			}
			return;
		case 1073741827:
			levelData.setOption(0, 1 - levelData.getOption(0));
			return;
		case 1073741828:
			levelData.setOption(1, 1 - levelData.getOption(1));
			return;
		case 1073741830:
			levelData.setOption(5, 1 - levelData.getOption(5));
			return;
		case 1073741831:
			resetGame();
			deleteSave();
			queueCommand(20);
			return;
		case 1073741832:
			nextAction = hasSaveData() ? 4 : 3;
			resetHistory();
			queueCommand(140);
			return;
		case 1073741833:
			nextAction = 3;
			resetHistory();
			queueCommand(168);
			return;
		case 1073741834:
			nextAction = 0;
			resetHistory();
			queueCommand(140);
			return;
		case 1073741835:
			nextAction = hasSaveData() ? 1 : 0;
			resetHistory();
			queueCommand(140);
			return;
		case 1073741836:
			handleSelect();
			return;
		case 1073741837:
			advanceBits();
			return;
		case 1073741838:
			int base = currentLevel * 6;
			bitsB--;
			cursorValue = cellCodes[base + bitsB] != -1 ? cellCodes[base + bitsB] - 24
					: 33;
			return;
		case 1073741839:
			copyCellBytes();
			return;
		case 1073741840:
			setState(12288);
			return;
		case 1073741841:
			deleteSave();
			setState(12288);
			return;
		case 1073741843:
			sendCommand(selectedIndex);
			if (historySize - 1 <= 0) {
				callSubroutine(56);
				return;
			} else {
				animTime = 0L;
				pendingCommand = 524288;
				bitsA = 2;
				resetScroll();
			}
			return;
		case 1073741844:
			levelData.setOption(1, 1);
			setState(4098);
			return;
		case 1073741845:
			levelData.setOption(1, 0);
			levelData.setOption(0, 0);
			setState(4098);
			return;
		case 1073741846:
			nextAction = 0;
			resetHistory();
			setLowBits(9);
			return;
		case 1073741847:
			queueCommand(28);
			return;
		default:
			return;
		}
	}


	/**
	 * Bit 0 of changeFlags copies codes 0-2 into bestBytes. Bit 1 copies codes 3-5 into
	 * slotBufferB.
	 */
	private void copyCellBytes() {
		int cellOffset = currentLevel * 6;

		if ((changeFlags & 1) != 0) {
			bestBytes[0] = cellCodes[cellOffset + 0];
			bestBytes[1] = cellCodes[cellOffset + 1];
			bestBytes[2] = cellCodes[cellOffset + 2];
		}

		if ((changeFlags & 2) != 0) {
			slotBufferB[0] = cellCodes[cellOffset + 3];
			slotBufferB[1] = cellCodes[cellOffset + 4];
			slotBufferB[2] = cellCodes[cellOffset + 5];
		}

		setLowBits(10);
	}

	private void queueCommand(int code) {
		animTime = 0L;
		pendingCommand = code | 262144;
		bitsA = 2;
		resetScroll();
	}

	/**
	 * A value of 0 means "leave this slot as it is", so a tick that sets nothing never redraws. -1
	 * clears the slot. Only a changed value triggers a refresh, so changing just the command id
	 * with the same value is not picked up.
	 */
	private void applyIndicators(int slotA, int valueA, int slotB, int valueB) {
		if ((valueA != 0 && valueA != indicatorA)
				|| (valueB != 0 && valueB != indicatorB)) {
			clearIndicators();

			if (valueA != -1) {
				recordEvent(slotA, 1, 0, valueA);
			}

			if (valueB != -1) {
				recordEvent(slotB, 2, 0, valueB);
			}

			indicatorA = valueA;
			indicatorB = valueB;
		}
	}

	private void clearIndicators() {
		indicatorB = -1;
		indicatorA = -1;
		clearCounters();
	}

	private void updateCommands() {
		int screenType = currentRecord[1] & 0xFF;
		int cmd1 = -1;
		int arg1 = -1;
		int cmd2 = -1;
		int arg2 = -1;

		if ((currentRecord[1] & 256) != 0) {
			cmd1 = 1029;
			arg1 = 1048576;

			if (historySize > 1) {
				cmd2 = 1027;
				arg2 = 524288;
			}
		}

		if (screenType == 18) {
			int resId;

			// With no save and six entries, the record is shifted down by four ints from index 8,
			// dropping the entry at 4-7. The count in [2] is decremented, and the array length
			// stays the same.
			if (!hasSaveData() && (resId = currentRecord[2]) == 6) {
				int src = 8;
				while (src < currentRecord.length) {
					currentRecord[src - 4] = currentRecord[src];
					src++;
				}
				currentRecord[2] = resId - 1;
			}
		} else if (screenType == 20) {
			selectedIndex = readCommand();
			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
		} else if (screenType == 3) {
			if (currentId == 132) {
				cmd1 = 1028;
				arg1 = 1073741847;
				String message;
				// Both names cycle through nine texts, for example level 8 gives 1015 and 1007.
				// From level 49 on, a fixed text is used.
				if (currentLevel < 49) {
					String template = getText(1013);
					String text = replaceToken(template, "%A",
							getText(1007 + currentLevel % 9));
					text = replaceToken(text, "%B",
							getText(1007 + (currentLevel + 1) % 9));
					message = text;
				} else {
					message = getText(1015);
				}

				layoutText(0, message, 0x9a);
			} else {
				int textFlags;
				if (((textFlags = currentRecord[5]) & 1) != 0) {
					setTextFromId(0, currentRecord[4], 0x9a);
				}
			}

			if (currentId == 92) {
				cmd1 = 1028;
				arg1 = 262244;
				cmd2 = 1027;
				arg2 = 524288;
			} else if (currentId == 100) {
				cmd1 = 1028;
				arg1 = 262252;
				cmd2 = 1027;
				arg2 = 524288;
			} else if (currentId == 108) {
				cmd1 = 1028;
				arg1 = 262260;
				cmd2 = 1027;
				arg2 = 524288;
			} else if (currentId == 116) {
				arg1 = 1073741832;
				for (int k = 0; k < historySize; k++) {
					if (cellFlags[k] == 168) {
						arg1 = 1073741833;
						break;
					}
				}

				cmd1 = 1028;
				cmd2 = 1027;
				arg2 = 524288;
			} else if (currentId == 124) {
				cmd1 = 1037;
				arg1 = 8388608;
				cmd2 = 1038;
				arg2 = 524288;
			} else if (currentId == 12) {
				cmd1 = 1037;
				arg1 = 1073741841;
				cmd2 = 1038;
				arg2 = 524288;
			} else if (currentId == 0) {
				cmd1 = 1037;
				arg1 = 1073741831;
				cmd2 = 1038;
				arg2 = 524288;
			} else if (currentId == 20) {
				cmd1 = 1030;
				arg1 = 1073741834;
			} else if (currentId == 84) {
				cmd2 = 1027;
				arg2 = 524288;
			} else if (currentId == 56) {
				cmd1 = 1037;
				arg1 = 1073741844;
				cmd2 = 1038;
				arg2 = 1073741845;
			}
		} else if (screenType == 17) {
			// Each level owns six code bytes at currentLevel * 6; -1 marks an empty slot. Shown
			// values are the code minus 24, and an empty slot shows as 33.
			int base = currentLevel * 6;
			bitsB = 2;
			if ((changeFlags & 2) != 0) {
				bitsB = 5;
			}

			// skip back over empty code slots
			while (bitsB > firstCodeIndex() && cellCodes[base + bitsB] == -1) {
				bitsB--;
			}

			cursorValue = cellCodes[base + bitsB] != -1 ? cellCodes[base
					+ bitsB] - 24 : 33;
			if (bitsB == lastCodeIndex()) {
				cmd1 = 1030;
				arg1 = 1073741839;
			} else {
				cmd1 = 1029;
				arg1 = 1073741837;
			}

			if (bitsB != firstCodeIndex()) {
				cmd2 = 1027;
				arg2 = 1073741838;
			}
		} else if (screenType == 16) {
			bitsB = -1;
		}

		if (nextAction != -1) {
			selectedIndex = nextAction;
			nextAction = -1;
		}

		renderedTiles = new int[5];

		int slot = 0;
		while (slot < 5) {
			renderedTiles[slot] = -1;
			slot++;
		}

		applyIndicators(cmd1, arg1, cmd2, arg2);
	}

	/**
	 * The start index is 3 only when changeFlags is exactly 2. With both bits set, editing starts
	 * at code 0.
	 */
	private static byte firstCodeIndex() {
		int index = 0;
		if(changeFlags == 2){
			index = 3;
		}
		return (byte) index;
	}

	private static byte lastCodeIndex() {
		int index = 2;
		if ((changeFlags & 2) != 0) {
			index = 5;
		}
		return (byte) index;
	}

	/**
	 * A move starts a slide: progress goes to 256 or -256 and moves 64 toward zero per call, so
	 * input is ignored for four calls. Each direction mask tests two key bits. Fire returns -1 and
	 * is only read from pressedKeys, and only when no direction key is held.
	 */
	private int updateDirection(int index,
			int count, long repeatedKeys, long pressedKeys) {
		if (frameCounter < 0) {
			progress -= 64;
			if (progress == 0) {
				frameCounter = 0;
			}
		} else if (frameCounter > 0) {
			progress += 64;
			if (progress == 0) {
				frameCounter = 0;
			}
		}

		if (frameCounter == 0) {
			if ((pressedKeys & 65552L) == 0L && (repeatedKeys & 65552L) == 0L) {
				if ((pressedKeys & 131136L) == 0L && (repeatedKeys & 131136L) == 0L) {
					if ((pressedKeys & 1048608L) != 0L) {
						return -1;
					}

				} else {
					index = wrapIndex(index, 1, count);
					progress = -256;
					frameCounter = 1;
				}
			} else {
				index = wrapIndex(index, -1, count);
				progress = 256;
				frameCounter = -1;
			}
		}
		return index;
	}

	/**
	 * With both code groups active, stepping into an empty slot 3 while bestBytes[0] is -1 copies
	 * codes 0-2 into 3-5 and jumps to slot 5.
	 */
	private static void advanceBits() {
		bitsB++;
		int pos = currentLevel * 6 + bitsB;
		if (changeFlags == 3 && bitsB == 3 && cellCodes[pos] == -1
				&& bestBytes[0] == -1) {
			cellCodes[pos] = cellCodes[pos - 3];
			cellCodes[pos + 1] = cellCodes[pos - 2];
			cellCodes[pos + 2] = cellCodes[pos - 1];
			pos += 2;
			bitsB += 2;
		}

		if (cellCodes[pos] != -1) {
			cursorValue = cellCodes[pos] - 24;
			cellCodes[pos] = (byte) (cursorValue + 24);
		}
	}

	private void tick(long time, int step, long repeatedKeys, long pressedKeys) {
		int cmd1 = 0;
		int arg1 = 0;
		int cmd2 = 0;
		int arg2 = 0;
		// bitsA: 1 = command queued, 2 = transition running
		if (bitsA == 1) {
			if (animTime > 100L) {
				if (pendingCommand == 1073741827
						|| pendingCommand == 1073741828
						|| pendingCommand == 1073741830) {
					bitsA = 0;
					return;
				}
				bitsA = 2;
				resetScroll();
				return;
			}
		} else if (bitsA == 2) {
			if (stepScroll()) {
				setScrollStep(0);
				executeOp(pendingCommand);
				bitsA = 0;
				return;
			}
		} else {

			if (!isAtBottom()) {
				stepScroll();
			}

			switch (currentRecord[1] & 0xFF) {
			case 3:
				handleScrollKeys(0, repeatedKeys);
				break;
			case 16:
				// The low 16 bits of effectState count down. When they reach 0 and the high 16
				// bits equal currentLevel + 1, the selection slides one level forward. Writing
				// -65536 leaves a high half that no level + 1 below 56 can match.
				if ((effectState & 65535) != 0) {
					effectState--;
					if ((effectState & 65535) == 0) {
						if (((currentLevel + 1) << 16) == (effectState & -65536)) {
							currentLevel = wrapIndex(currentLevel, 1, 56);
							progress = -256;
							frameCounter = 1;
						}
						effectState = -65536;
					}
				} else {
					int next;
					if ((next = updateDirection(currentLevel, 56, repeatedKeys,
							pressedKeys)) == -1) {
						if (!isTileFlagged(currentLevel)) {
							handleInput(1073741825);
							return;
						}
					} else {
						currentLevel = next;
					}
				}

				// Bit 8 of score marks every level done, saves, and clears score.
				if ((score & 256) != 0) {
					doneMaskLow = -1;
					doneMaskHigh = -1;
					saveGame();
					score = 0;
				}

				if (!isTileFlagged(currentLevel)) {
					cmd1 = 1020;
					arg1 = 1073741825;
				} else {
					cmd1 = -1;
					arg1 = -1;
				}

				cmd2 = 1027;
				arg2 = 1073741835;
				break;
			case 17:
				int next = updateDirection(cursorValue, 34, repeatedKeys, pressedKeys);
				int pos = currentLevel * 6 + bitsB;
				if (next == -1) {
					if (bitsB == lastCodeIndex()) {
						copyCellBytes();
					} else {
						advanceBits();
					}
				} else {
					cursorValue = next;
					cellCodes[pos] = (byte) (cursorValue + 24);
				}

				if (bitsB == lastCodeIndex()) {
					cmd1 = 1030;
					arg1 = 1073741839;
				} else {
					cmd1 = 1029;
					arg1 = 1073741837;
				}

				if (bitsB != firstCodeIndex()) {
					cmd2 = 1027;
					arg2 = 1073741838;
				} else {
					cmd2 = -1;
					arg2 = -1;
				}
				break;
			default:
				if (!moveSelectionByKey(pressedKeys)) {
					selectOnFire(pressedKeys);
				}
			}

		}

		applyIndicators(cmd1, arg1, cmd2, arg2);
	}

	private boolean moveSelectionByKey(long keys) {
		boolean moved = false;
		// Selection wraps through currentRecord[2] entries. If that count is 0, moving up leaves
		// selectedIndex at -1.
		if ((keys & 262148L) != 0L) {
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				selectedIndex = currentRecord[2] - 1;
			}

			moved = true;
		} else if ((keys & 524544L) != 0L) {
			if (selectedIndex + 1 >= currentRecord[2]) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}

			moved = true;
		}

		return moved;
	}

	private boolean selectOnFire(long keys) {
		boolean selected = false;
		if ((keys & 1048608L) != 0L) {
			jumpToEntry(selectedIndex);
			selected = true;
		}

		return selected;
	}

	private int getTileLevel(int tile, int[] offsets, byte[] data) {
		// offsets holds two ints per tile. The level is tile / 10 unless the tile has data and the
		// level is above 4 or the screen type is 17; then the byte at offset + 15 is used.
		int offset = offsets[tile << 1];
		int level = tile / 10;
		if (offset != -1) {
			if (level > 4 || (currentRecord[1] & 0xFF) == 17) {
				level = data[offset + 4 + 4 + 4 + 3];
			}
		}

		return level;
	}

	private Image getTileImage(int tile, int[] offsets, byte[] data) {
		return uiImages[16 + getTileLevel(tile, offsets, data)];
	}

	private Image renderTile(int tile,
			int[] offsets, byte[] data) {
		// Tiles share four or five cached images chosen by tile modulo the slot count. A tile
		// evicts whichever other tile last used its slot. updateCommands fills renderedTiles with
		// -1 to force a redraw.
		int slot = tile % (currentId == 28 ? 4 : 5);
		Image image = uiImages[33 + slot];
		// each slot caches the last tile drawn into it
		if (renderedTiles[slot] != tile) {
			Graphics graphics;
			(graphics = image.getGraphics()).drawImage(getTileImage(tile, offsets, data), 0, 0, 20);
			startLevel(1);
			loadLayers(cellValues, data, offsets[tile << 1],
					offsets[(tile << 1) + 1], true);
			drawSprites(graphics, uiImages[14], uiImages[15]);
			renderedTiles[slot] = tile;
		}
		return image;
	}

	/**
	 * doneMaskLow holds indexes 0-31 and doneMaskHigh holds 32 and up. A true result means the
	 * level cannot be chosen, so no select command is offered.
	 */
	private static boolean isTileFlagged(int index) {
		int flags = doneMaskLow;
		if (index > 31) {
			flags = doneMaskHigh;
			index -= 32;
		}
		boolean workingTile = ((flags >> index) & 1) == 0;
		boolean missingTile = frameIndexes[index << 1] == -1;
		return workingTile || missingTile;
	}

	private static void setDoneFlag(int tileIndex) {
		if (tileIndex < 32)
			doneMaskLow |= (1 << tileIndex);
		else
			doneMaskHigh |= (1 << (tileIndex - 32));
	}

	private void paintBackdrop(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xFF1B2F56);
		g.fillRect(0, 0, 176, 220);
		g.setClip(4, 2, 169, 217);
		// Anchor 20 is TOP|LEFT. The tiled fallback resets the clip to the full 176x220 screen
		// first.
		if (uiImages[3] != null) {
			g.drawImage(uiImages[3], 0, 0, 20);
		} else if (uiImages[31] != null) {
			g.setClip(0, 0, 176, 220);
			paintTiledBorder(g);
		}
	}

	private static void paintTiledBorder(Graphics g) {
		int y = 0;

		for (int x = 0; x < 176; x += uiImages[31].getWidth()) {
			for (y = uiImages[32].getHeight() - 1; y < 220; y += uiImages[31]
					.getHeight()) {
				g.drawImage(uiImages[31], x, y, 20);
			}
		}

		// The strip is drawn bottom-anchored (36) upward from y 27, with rows overlapping by one
		// pixel. An image one pixel high would never leave this loop.
		for (y = 27; y > 0; y -= uiImages[32].getHeight() - 1) {
			for (int x = 0; x < 176; x += uiImages[32].getWidth()) {
				g.drawImage(uiImages[32], x, y, 36);
			}
		}

	}

}
