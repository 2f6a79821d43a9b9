import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas  implements PlayerListener, Runnable, CommandListener {

	public int screenWidth;
	public int screenHeight;
	int state;
	int subState;
	private long lastFrameTime;
	long frameStartTime;
	public int menuIndex;
	protected int levelId;
	static final String[] texts;
	private boolean[] keyStates;
	public int selectedItem;
	static final int[] configValues;
	static final int[] offsets;
	static boolean busy;
	static boolean gameOver2;
	static long tickCount;
	static int phase;
	static int activeCount;
	static int cameraX;
	static int cameraY;
	static int boardTop;
	static int fadeLevel;
	static int currentIndex;
	static int focusIndex;
	static int columnCount;
	static int boardLimit;
	static int dirtyFlags;
	static int pendingSpawns;
	static int[] boardCells2;
	static final int[] cameraFlags;
	static final int[] speeds;
	static int[] entityStates;
	static int[][] collisionGrid;
	static int[] labelWidths;
	static int[] health2;
	static int[][] frameTable;
	static int[][] layers;
	static int[] ammo2;
	static int[][] flagGrid;
	static int[] gridCells;
	static int[][] edgeTable;
	static final Image[] sprites;
	static byte[] resourceData;
	public static int[] boxes;
	public static int[] boardCells;
	public static int[] stateFlags;
	public static int[] bossSlots;
	public static int[] effectSlots;
	public static int[] bonusData;
	static final int[] directionTable;
	public static Image bufferImage;
	public static final String[] messages;
	public static String statusText;

	// returns 0 without overlap, otherwise 256 or 512 depending on the speed against the push-out distance
	private int checkCollision(int velX, int velY, int dirA, int ax, int ay, int dirB, int bx, int by) {
		// The high nibble of the direction wins when non-zero, and the chosen value is 1-based
		// into pairs of directionTable.
		int indexA = (dirA >> 4 & 0xf) != 0 ? dirA >> 4 & 0xf : dirA & 0xf;
		int stepAX = directionTable[indexA - 1 << 1];
		int stepAY = directionTable[(indexA - 1 << 1) + 1];
		int normalAX = stepAX * 182;
		int normalAY = stepAY * 182;
		int indexB = (dirB >> 4 & 0xf) != 0 ? dirB >> 4 & 0xf : dirB & 0xf;
		int stepBX = directionTable[indexB - 1 << 1];
		int stepBY = directionTable[(indexB - 1 << 1) + 1];
		int normalBX = stepBX * 182;
		int normalBY = stepBY * 182;
		int dx;
		int dy;
		// Opposite directions compare positions directly. Otherwise A's reference point is moved
		// back 1536 along its own step.
		if(stepBX == -stepAX && stepBY == -stepAY) {
			dx = bx - ax;
			dy = by - ay;
		}
		else {
			dx = bx - stepAX * 1536 - ax;
			dy = by - stepAY * 1536 - ay;
		}
		int depthA;
		if((depthA = multiplyFixed(dx, normalAX) + multiplyFixed(dy, normalAY)) < 0) {
			int backX;
			int backY;
			if(stepBX == -stepAX && stepBY == -stepAY) {
				backX = ax - bx;
				backY = ay - by;
			} else {
				backX = ax - stepBX * 1536 - bx;
				backY = ay - stepBY * 1536 - by;
			}
			int depthB;
			if((depthB = multiplyFixed(backX, normalBX) + multiplyFixed(backY, normalBY)) < 0) {
				int pushAX = multiplyFixed(normalAX, -depthA);
				int pushAY = multiplyFixed(normalAY, -depthA);
				int pushBX = multiplyFixed(normalBX, -depthB);
				int pushBY = multiplyFixed(normalBY, -depthB);
				int pushX;
				int pushY;
				// Keeps the smaller of the two push-outs, negating A's.
				if(multiplyFixed(pushAX, pushAX) + multiplyFixed(pushAY, pushAY) < multiplyFixed(pushBX, pushBX) + multiplyFixed(pushBY, pushBY)) {
					pushX = -pushAX;
					pushY = -pushAY;
				} else {
					pushX = pushBX;
					pushY = pushBY;
				}
				int pushSq = multiplyFixed(pushX, pushX) + multiplyFixed(pushY, pushY);
				int speedSq;
				if((speedSq = multiplyFixed(velX, velX) + multiplyFixed(velY, velY)) < pushSq) {
					return 256;
				}
				return 512;
			}
		}
		return 0;
	}
	/**
	 * For each of the 4 rotations, stores top, right gap, height and width at slot+8+rotation*4.
	 * For example, size 4 with top 1 and bottom gap 1 gives height 2.
	 */
	private void buildRotations(int[] block, int slot) {
		int rotation = 0;
		int top;
		int bottom;
		int left;
		int right;
		for(; rotation < 4; rotation++) {
			left = findLeftEdge(block, slot, rotation);
			right = findRightGap(block, slot, rotation);
			top = findTopEdge(block, slot, rotation);
			bottom = findBottomGap(block, slot, rotation);
			block[slot + (rotation << 2) + 8 + 0] = top;
			block[slot + (rotation << 2) + 8 + 1] = right;
			block[slot + (rotation << 2) + 8 + 2] = block[slot + 7] - (top + bottom);
			block[slot + (rotation << 2) + 8 + 3] = block[slot + 7] - (left + right);
		}

	}

	private static int getBlockTop(int[] block, int slot, int[] shapes)
	{ return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 0];
	}

	/**
	 * Returns entry 1 of the rotation record, which buildRotations fills with the right gap.
	 */
	private static int getBlockLeft(int[] block, int slot, int[] shapes)
	{  return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 1];
	}


	private static int getBlockBottom(int[] block, int slot, int[] shapes)
	{ return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 2];
	}
	private static int getBlockRight(int[] block, int slot, int[] shapes)
	{ return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 3];
	}
	
	/**
	 * Cells of each rotation start at slot+24, size*size apiece. An empty rotation returns size
	 * here and from each gap search.
	 */
	private static int findTopEdge(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = 0;
		for(; line < size; line++) {
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (pos * size + line)] != 0) {
					return line;
				}
			}

		}

		return line;
	}
	private static int findBottomGap(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = size - 1;
		search:
		do {
			if(line <= -1) {
				break;
			}
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (pos * size + line)] != 0) {
					break search;
				}
			}

			line--;
		} while(true);
		return size - line - 1;
	}
	private static int findRightGap(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = size - 1;
		search:
		do {
			if(line <= -1) {
				break;
			}
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (line * size + pos)] != 0) {
					break search;
				}
			}

			line--;
		} while(true);
		return size - line - 1;
	}
	private static int findLeftEdge(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = 0;
		for(; line < size; line++) {
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (line * size + pos)] != 0) {
					return line;
				}
			}

		}
		return line;
	}
	private void trackHeight(int[] block, int slot, int[] lineMap) {
		stampPiece(block, slot, lineMap);
		int col = gridIndexOf(block, slot);
		int row = col + (getBlockRight(block, slot, lineMap) - 1 + getBlockLeft(block, slot, lineMap)) * 14;
	    int offset;
		if((offset = cellPixelX(row)) > focusIndex) {
			focusIndex = offset;
		}
		// Only applies when bossSlots has entries, adding 12 for a cell more than 3072 behind
		// bossSlots[2].
		if(bossSlots != null && bossSlots.length > 0 && cellPixelX(row) < bossSlots[2] - 3072) {
			activeCount += 12;
		}
	}
	   /**
	    * Merges the piece's cells into boardCells2, 14 cells per row, from the bottom row upward.
	    * Each board cell has two 4-bit layers. The low nibble takes its colour in bits 24-31 and
	    * bits 4-7 take theirs in bits 16-23. A layer that is already set is never overwritten, and
	    * negative indices are skipped.
	    */
	   private static void stampPiece(int[] block, int slot, int[] lineMap) {
		int align = block[slot + 8];
		int offset = block[slot + 7];
		int alpha = block[slot + 6] & 0xffff;
		int lineSize = lineMap[offset + 7];
		int rowStart = offset + 24 + align * (lineSize * lineSize);
		int col = gridIndexOf(block, slot) + (lineSize - 1) * 14;
		boolean isBottomRight = (block[slot + 0] & 8) != 0;
		for(int y = 0; y < lineSize; y++) {
			for(int x = 0; x < lineSize; x++) {
				int posIdx = col - y * 14 + x;
				int cell = lineMap[rowStart + (x + y * lineSize)];
				if(posIdx < 0 || cell == 0)
					continue;
				if((cell & 0xf) != 0)
					if((boardCells2[posIdx] & 0xf) == 0) {
						boardCells2[posIdx] = boardCells2[posIdx] | cell & 0xf | (isBottomRight ? cell & 0xff000000 : alpha << 24);
					} else {
						if((boardCells2[posIdx] & 0xf0) == 0)
							boardCells2[posIdx] = boardCells2[posIdx] | (cell << 4) & 0xf0 | (isBottomRight ? (cell >> 8) & 0xff0000 : (alpha << 16));
					}
				if((cell & 0xf0) != 0)
					if((boardCells2[posIdx] & 0xf) == 0) {
						boardCells2[posIdx] = boardCells2[posIdx] | (((cell >> 4) & 0xf) | (isBottomRight ? (cell >> 8) & 0xff0000 : ((alpha << 24))));
					} else
					if((boardCells2[posIdx] & 0xf0) == 0)
						boardCells2[posIdx] = boardCells2[posIdx] | cell & 0xf0 | (isBottomRight ? cell & 0xff0000 : (alpha << 16));
			}

		}

		// Clears bits 0 and 3 of the piece flags once it is stamped.
		block[slot + 0] = block[slot + 0] & -9 & -2;
	}

	private static void updateBoardLimit() {
		if((stateFlags[0] & 0x800) != 0) {
			stateFlags[3] = 0x7fffffff;
			return;
		}
		int highest = 0;
		for(int i = 0; i < boardCells.length; i += 4)
			if(boardCells[i + 2] > highest)
				highest = boardCells[i + 2];

		// 0xdc00 is 56320, which updateViewport subtracts again, so outside scrolling levels the
		// camera limit equals the highest record's position.
		stateFlags[3] = highest + 0xdc00;
	}

	private void updateViewport(long buttonsOld) {
		int lastCameraX = cameraX;
		boolean slideFocusCamera = false;
		if((stateFlags[0] & 0x800) != 0 && boardLimit > 0) { // 0x0800 marks a scrolling level
			fadeLevel = boardLimit - 0x3c00;
		} else {
			fadeLevel = stateFlags[5];
		}
		if(phase == 16 || phase == 8) {
			if((buttonsOld & 0x40004L) != 0L)
				cameraX += 1536;
			if((buttonsOld & 0x80100L) != 0L)
				cameraX -= 1536;
		} else {
			int newX = 0;
			if((phase & 0x20) == 0 || bonusData[currentIndex + 1] != 0) {
				if((phase & 0x48) != 0 || (stateFlags[0] & 0x80) != 0) {
					newX = stateFlags[4];
				} else {
					boardTop = 0;
					if(boxes.length != 0) {
						if(boxes.length == 22 || (stateFlags[0] & 8) != 0) {
							boardTop = boxes[2];
						} else {
							boardTop = stateFlags[3];

							int i2 = 0;
							for(; i2 < boxes.length; i2 += 22)
								if((boxes[i2 + 0] & 1) != 0 && boxes[i2 + 4] != 21) {
									int l2;
									if((l2 = boxes[i2 + 2]) < boardTop)
										boardTop = l2;
								}
						}
					}
					int curOff = 0;
					for(int k = gridIndex(boardTop + 3072, 0); k >= 0; k--)
						if(k > boardCells2.length || k < 0) {
							curOff = cameraX;
							boardTop = cameraX;
							break;
						}
						else if(boardCells2[k] != 0 || isCellInRange(k)) {
							curOff = cellPixelX(k) + 3072;
							break;
						}
					int newCameraX = min(boardTop, curOff);
					int targetX = curOff;
					if((cameraFlags[0] & 1) != 0 && (targetX = cameraFlags[2]) < newCameraX)
						slideFocusCamera = true;
   					newCameraX = min(newCameraX, targetX);
					newX = newCameraX - 0x3020;
				}
			} else {
				newX = bonusData[currentIndex + 2];
			}
			if(gameOver2 || phase > 128) {
                // -1 means no fixed end position yet. It is taken once, 0x9000 behind boardTop.
                if(cameraY == -1) {
					cameraY = boardTop - 0x9000;
				}
				newX = cameraY;
			}
			// The camera snaps when within 1536. Otherwise it moves 1536 per call, or halfway when
			// sliding toward the focus. The >> applies to the sum, giving an average.
			if(absolute(newX - cameraX) < 1536)
				cameraX = newX;
			else
			if(slideFocusCamera)
				cameraX = cameraX + newX >> 1;
			else
			if(newX < cameraX)
				cameraX -= 1536;
			else
				cameraX += 1536;
		}
		if(phase == 16) {
			if(cameraX < min(fadeLevel, -512))
				cameraX = min(fadeLevel, -512);
		} else if(cameraX < fadeLevel)
			cameraX = fadeLevel;
		int finalCameraX;
		if((stateFlags[0] & 0x800) != 0) { // 0x0800 marks a scrolling level
			if(phase == 16)
				finalCameraX = columnCount;
			else
				finalCameraX = cameraX;
		} else {
			// limit taken from the furthest block of the level
			finalCameraX = (stateFlags != null && stateFlags.length > 0 ? stateFlags[3] : 0) - 56320;
		}
		// The upper limit is applied last, so it wins when it falls below fadeLevel.
		if(cameraX < fadeLevel)
			cameraX = fadeLevel;
		if(cameraX > finalCameraX)
			cameraX = finalCameraX;
		// Only one scroll step of 3072 happens per call, so a larger lead takes several frames.
		if((stateFlags[0] & 0x800) != 0 && cameraX > columnCount)
			scrollBoard();
		// busy is set only when the camera crosses a 512 boundary, for example 1000 to 1100 stays
		// 1, and 1000 to 1030 becomes 2.
		if(cameraX >> 9 != lastCameraX >> 9)
			busy = true;
		else
			busy = false;
	}

	/**
	 * Moves every cell one row of 14 toward index 0. The last 14 cells keep their old contents.
	 */
	private static void scrollBoard() {
		columnCount += 3072;
		boardLimit += 3072;
		for(int i = 14; i < boardCells2.length; i++)
			boardCells2[i - 14] = boardCells2[i];
		int limit = boardLimit + 0x8400;
		if(bossSlots[2] < limit)
			bossSlots[2] = limit;
	}

	/**
	 * Grid A* over a 14 by 20 cell window whose row 0 sits at board row dirtyFlags. It writes
	 * board cell indices from the first step after the start to the goal, and marks unused entries
	 * -1. If start equals goal, path is left untouched.
	 */
	private void findPath(int startX, int startY, int goalX, int goalY, int[] path) {
		int bestX = -1;
		int bestY = -1;
		int nodeCount = 0;
		int bestHeuristic = 0x40000000;
		if(startX == goalX && startY == goalY)
			return;
		if(goalY > 19)
			goalY = 19;
		if(goalY < 0)
			goalY = 0;
		// Cells are marked by generation rather than cleared on every call. Each call adds 2, so
		// marks from earlier searches never equal this call's openMark or closed mark. Past a
		// million, the grid is wiped once and counting restarts at 10.
		if(pendingSpawns > 1000000)
		{
			for(int x = 0; x < 14; x++)
			{
				for(int y = 0; y < 20; y++)
					collisionGrid[x][y] = 0;

			}

			pendingSpawns = 10;
		}
		pendingSpawns += 2;
		// cells marked with openMark are in the open list, cells marked with pendingSpawns are closed
		int openMark = pendingSpawns - 1;
		flagGrid[startX][startY] = 0;
		int openCount = 1;
		// The open list is a binary heap kept from index 1 in entityStates and ordered by ammo2,
		// which holds cost so far plus estimate.
		entityStates[1] = 1;
		labelWidths[1] = startX;
		health2[1] = startY;
		do
		{
			if(openCount == 0)
				break;
			int curX = labelWidths[entityStates[1]];
			int curY = health2[entityStates[1]];
			collisionGrid[curX][curY] = pendingSpawns;
			openCount--;
			entityStates[1] = entityStates[openCount + 1];
			// sift the new root down the binary heap
			int child = 1;
			do
			{
				int parent = child;
				if((child << 1) + 1 <= openCount)
				{
					if(ammo2[entityStates[parent]] >= ammo2[entityStates[parent << 1]])
						child = parent << 1;
					if(ammo2[entityStates[child]] >= ammo2[entityStates[(parent << 1) + 1]])
						child = (parent << 1) + 1;
				} else
				if(parent << 1 <= openCount && ammo2[entityStates[parent]] >= ammo2[entityStates[parent << 1]])
					child = parent << 1;
				if(parent == child)
					break;
				int swap = entityStates[parent];
				entityStates[parent] = entityStates[child];
				entityStates[child] = swap;
			} while(true);
			for(int nx = curX - 1; nx <= curX + 1; nx++)
			{
				for(int ny = curY - 1; ny <= curY + 1; ny++)
				{
					// The first test skips diagonal neighbours, so only the four orthogonal cells
					// are expanded. Only cells where isBlocked is true are entered, because isFree
					// returns 1 for the others.
					if(ny != curY && nx != curX || nx == -1 || ny == -1 || nx == 14 || ny == 20 || collisionGrid[nx][ny] == pendingSpawns || isFree(nx, ny) == 1)
						continue;
					if(collisionGrid[nx][ny] != openMark)
					{
						nodeCount++;
						int pos = openCount + 1;
						entityStates[pos] = nodeCount;
						labelWidths[nodeCount] = nx;
						health2[nodeCount] = ny;
						int stepCost;
						if(absolute(nx - curX) == 1 && absolute(ny - curY) == 1)
							stepCost = 14;
						else
							stepCost = 10;
						flagGrid[nx][ny] = flagGrid[curX][curY] + stepCost;
						// The estimate weighs rows 14 times as heavily as columns, for example 2
						// columns and 1 row away gives 8 + 56 = 64.
						gridCells[entityStates[pos]] = 4 * absolute(nx - goalX) + 56 * absolute(ny - goalY);
						ammo2[entityStates[pos]] = flagGrid[nx][ny] + gridCells[entityStates[pos]];
						frameTable[nx][ny] = curX;
						layers[nx][ny] = curY;
						if(gridCells[entityStates[pos]] < bestHeuristic)
						{
							bestHeuristic = gridCells[entityStates[pos]];
							bestX = nx;
							bestY = ny;
						}
						// sift the new node up the binary heap
						do
						{
							if(pos == 1 || ammo2[entityStates[pos]] > ammo2[entityStates[pos >> 1]])
								break;
							int swap = entityStates[pos >> 1];
							entityStates[pos >> 1] = entityStates[pos];
							entityStates[pos] = swap;
							pos >>= 1;
						} while(true);
						openCount++;
						collisionGrid[nx][ny] = openMark;
						continue;
					}
					int stepCost;
					if(absolute(nx - curX) == 1 && absolute(ny - curY) == 1)
						stepCost = 14;
					else
						stepCost = 10;
					int newCost;
					if((newCost = flagGrid[curX][curY] + stepCost) < flagGrid[nx][ny])
					{
						frameTable[nx][ny] = curX;
						layers[nx][ny] = curY;
						flagGrid[nx][ny] = newCost;
						for(int k = 1; k <= openCount; k++)
						{
							if(labelWidths[entityStates[k]] != nx || health2[entityStates[k]] != ny)
								continue;
							ammo2[entityStates[k]] = flagGrid[nx][ny] + gridCells[entityStates[k]];
							int pos = k;
							do
							{
								if(pos == 1 || ammo2[entityStates[pos]] >= ammo2[entityStates[pos >> 1]])
									break;
								int swap = entityStates[pos >> 1];
								entityStates[pos >> 1] = entityStates[pos];
								entityStates[pos] = swap;
								pos >>= 1;
							} while(true);
							break;
						}

					}
				}

			}

		} while(collisionGrid[goalX][goalY] != openMark);
		// If the open list ran dry before reaching the goal, the path leads to the visited cell
		// with the smallest estimate. bestX stays -1 when no cell was ever added, which clears the
		// whole path.
		if(openCount == 0)
		{
			goalX = bestX;
			goalY = bestY;
		}
		int last = -1;
		if(goalX != -1 && goalY != -1)
		{
			int x = goalX;
			int y = goalY;
			do
			{
				// The first walk only counts steps, so last becomes the goal's slot. path must be
				// longer than the step count.
				last++;
				int prevX = frameTable[x][y];
				y = layers[x][y];
				x = prevX;
			} while(x != startX || y != startY);
			for(int k = path.length - 1; k > last; k--)
				path[k] = -1;

			x = goalX;
			y = goalY;
			do
			{
				int cell = x + (y + dirtyFlags) * 14;
				path[last--] = cell;
				int prevX = frameTable[x][y];
				y = layers[x][y];
				x = prevX;
			} while(x != startX || y != startY);
			if(openCount == 0)
			{
				// For a partial path, entries after the one furthest along cellPixelX are dropped.
				int farthest = cellPixelX(startX + (startY + dirtyFlags) * 14);
				int farthestIndex = -1;
				for(int k = 0; k < path.length; k++)
					if(path[k] != -1)
					{
						int pixel;
						if((pixel = cellPixelX(path[k])) > farthest)
						{
							farthest = pixel;
							farthestIndex = k;
						}
					}

				for(int k = farthestIndex + 1; k < path.length; k++)
					path[k] = -1;

			}
		} else
		{
			for(int k = path.length - 1; k > -1; k--)
				path[k] = -1;

		}
	}

	public final void positionPiece(int slot, boolean force) {
		int row = pixelToRow(boxes[slot + 1]);
		int col = pixelToColumn(boxes[slot + 2]);
		int startCol = row;
		int startRow = col;
		if(boardCells != null && boardCells.length != 0 && (stateFlags[0] & 0x2800) == 0) {
			int targetBoard = -1;
			int bestDist = 0x7fffffff;
			int targetPiece = -1;
		    for(int i = 0; i < boardCells.length; i += 4) {
				if((boardCells[i + 0] & 1) != 0) {
					int cell = gridIndex(boardCells[i + 2], boardCells[i + 1]);
					int dist;
				    // Compares the signed sum of both differences. A blocked record is kept only
				    // if it was the best at the moment it was seen.
				    if((dist = boardCells[i + 1] - boxes[slot + 1] + (boardCells[i + 2] - boxes[slot + 2])) < bestDist) {
						bestDist = dist;
						targetPiece = i;
						if(isBlocked(cell))
								targetBoard = i;
					}
				}
			}

			if(targetBoard == -1)
				targetBoard = targetPiece;
			startCol = pixelToRow(boardCells[targetBoard + 1]);
			startRow = pixelToColumn(boardCells[targetBoard + 2]);
			boxes[slot + 14] = targetBoard;
		} else {
			startRow += 9;
		}
		int mapSlot = slot / 22;
		if(force)
			col++;
		// Offsets the search window so the piece's row lands on search row 10. force moves it one
		// row further.
		dirtyFlags = col - 10;
		findPath(row, 10, startCol, startRow - col + 10, edgeTable[mapSlot]);
	}

	private int isFree(int col, int row) {
		if(isBlocked((row + dirtyFlags) * 14 + col))
			return 0;
		return 1;
	}

	/**
	 * Row 0 and column 0 are never blocked, and a blocked cell needs both it and its left
	 * neighbour to be special tiles.
	 */
	private boolean isBlocked(int cell) {
		if(cell < 14)
			return false;
		if(bossSlots.length > 0 && cellPixelX(cell) + 3072 < bossSlots[2])
				return false;
		if(AssetLoader.isSolid(cell) || AssetLoader.isSolid(cell - 1))
			return false;
		if(cell % 14 == 0)
			return false;
		if(isSpecialTile(boardCells2[cell]) && isSpecialTile(boardCells2[cell - 1]))
			return true;
		return false;
	}

	public static int spawnEnemy(int[] arr, int indx) {
		int fractional = 0;
		int range = 0;
		int startH;
		int direction;
		// From 21504 on, the angle is 300 to 329 and the result is -1. Otherwise it is 30 to 59
		// and the result is 1.
		if(arr[indx + 1] >= 21504) {
			startH = GameUtil.randomInt(30) + 300;
			direction = -1;
		} else {
			startH = GameUtil.randomInt(30) + 30;
			direction = 1;
		}
		// Scales the sine by 129 to 160 parts of 256 and the cosine by 257 to 320, before the >> 8
		// below.
		fractional = (sinFixed(startH) << 7) + sinFixed(startH) * (GameUtil.randomInt(32) + 1);
		range = (cosFixed(startH) << 8) + cosFixed(startH) * (GameUtil.randomInt(64) + 1);
		arr[indx + 18] = fractional >> 8;
		arr[indx + 19] = range >> 8;
		arr[indx + 17] = -64;
		arr[indx + 16] = arr[indx + 2];
		arr[indx + 0] = arr[indx + 0] | 0x400;
		AssetLoader.resetSprite(arr, indx, 15);
		return direction;
	}
		

}
