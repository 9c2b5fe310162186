/*
 * Holds the 11-row by 8-column board as a singleton and runs its rules. The player lifts the
 * lowest same-kind run from a column into columnQueue and drops it into another column. After a
 * drop, a connected group of four or more, or the cells hit by a special piece, is marked in
 * matchedCells. tick counts dropTimer down, destroys and scores the marked cells, then compacts
 * columns toward row 0 one step per call and re-checks the moved cells for chain matches; it also
 * moves blocks falling in from above, which enter a column at row 0 and push it down. paint draws
 * falling blocks, the overlapping rows, the warning border and the flashing marked cells, while
 * mark arrays address cells as row * 8 + column.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/*
 * Playfield of 11 rows by 8 columns. Each cell holds a block kind or BLOCK_EMPTY;
 * kinds from BLOCK_IN upwards are drawn as the base kind with an overlay sprite.
 */
public final class Blocks {

	/**
	 * Sentinel compared against every cell, falling slot and cooldown slot; it must differ from
	 * every block kind and from live cooldown values 1 to 100.
	 */
	static final int BLOCK_EMPTY = -1979;
	/**
	 * Kinds from this value upwards are special pieces: collapseColumn never joins them into runs,
	 * and paintBlock draws them with an overlay sprite.
	 */
	static final int BLOCK_NEUTRAL = 100;
	// special pieces: BLOCK_VERT clears its row, BLOCK_HORIZONT its column
	static final int BLOCK_VERT = 110;
	static final int BLOCK_HORIZONT = 120;
	static final int BLOCK_BOMB = 130;
	/**
	 * A marked cell stores BLOCK_IN plus its base kind, so marked kind 3 is 203; getBlockType
	 * subtracts it so matching sees the base kind, and destroying the cell spawns an item drop.
	 */
	static final int BLOCK_IN = 200;

	public static Blocks instance = null;
	/**
	 * Creates the board on first call and returns the same object afterwards.
	 */
	public static Blocks getInstance() {
		if (instance != null) return instance;
		return instance = new Blocks();
	}
	/**
	 * Drops every board array and the loaded assets, clears the singleton and requests a
	 * collection; a later getInstance starts with zeroed fields until loadResources and initBlocks
	 * or loadData run.
	 */
	public static void release() {
		if (instance == null) return;
		Blocks b = instance;
		LoadTracker.beginLoad("> Blocks.release()");
		Assets.release();
		for (int i = b.grid.length - 1; i >= 0; i--) b.grid[i] = null;
		b.grid = null;
		b.matchedCells = null;
		b.tempMarks = null;
		b.pendingMarks = null;
		b.columnQueue = null;
		b.fallingBlocks = null;
		b.fallDelays = null;
		b.fallOffsets = null;
		b.cooldowns = null;
		LoadTracker.endLoad("< Blocks.release()");
		instance = null;
		System.gc();
	}

	/**
	 * Indexed grid[row][column]; row 0 is drawn at boardTop and higher rows lower down, and since
	 * blocks enter at row 0 and compaction moves toward row 0, the stack grows toward row 10.
	 */
	private int grid[][] = new int[11][8];
	/**
	 * Cells queued for destruction; matchCount is set from its size.
	 */
	private int matchedCells[] = new int[88]; // 11x8 marks
	/**
	 * Scratch set used by tick to measure a group before merging it into matchedCells.
	 */
	private int tempMarks[] = new int[88]; // 11x8 temp 
	/**
	 * Gap cells that compactColumn filled, re-checked for matches once compaction stops.
	 */
	private int pendingMarks[] = new int[88]; // 11x8 
	/**
	 * Blocks lifted from a column, in increasing row order; its size limits where they fit and
	 * moves getStackTopY down one row.
	 */
	public int columnQueue[] = new int[11];
	/**
	 * Per column, the kind of the block falling in from above, or BLOCK_EMPTY.
	 */
	public int fallingBlocks[] = new int[8];
	/**
	 * Countdown before each falling block starts moving; it shrinks by 5 per tick only on
	 * difficulty 0, and the normalizeFalls step shifts it.
	 */
	public int fallDelays[] = new int[8];
	/**
	 * Fall progress per column, advanced by 3 per tick until it reaches at least 100.
	 */
	public int fallOffsets[] = new int[8];
	/**
	 * Per column, a countdown from 100 in steps of 6 after a block lands, drawn as a cell image;
	 * BLOCK_EMPTY when idle.
	 */
	private int cooldowns[] = new int[8];

	public int blockWidth;
	public int blockHeight;
	private int stackWidth;
	int boardTop;
	private int unusedOrigin; // set but never read
	/**
	 * Set to the largest row from 1 to 10 holding a block, else 0; drives isStackFull and the
	 * border flashing.
	 */
	private int stackHeight;			// highest occupied row
	public int matchCount;
	/**
	 * Ticks left before marked cells are destroyed; every marking sets it to 12, and paint uses
	 * its low values for flash frames.
	 */
	private int dropTimer;
	/**
	 * While true, tick runs compactColumn once per call and falling blocks do not land.
	 */
	public boolean gravityPending;
	private boolean pausedFlag;
	/**
	 * Set when a special piece marks cells, so tick destroys them whatever matchCount is.
	 */
	private boolean bombFlag;

	/**
	 * Cycles from -8 to 8, one step per paint; overlays use abs(animFrame / 3), giving frames 2,
	 * 1, 0, 1, 2.
	 */
	private int animFrame;

	static int stackOffsetX = 0;

	public Blocks() {
	}

	public final void loadResources() {
		LoadTracker.beginLoad("> Blocks.loadResources()");
		Assets.load(GameMain.instance.stage);
		System.out.println("chotovo");
		// The board starts one block height below the background image.
		boardTop = Assets.background.getHeight() + Assets.blockSprite.getHeight();
		System.out.println("chotovo 2");
		blockWidth = Assets.blockSprite.getWidth();
		blockHeight = Assets.blockSprite.getHeight();
		unusedOrigin = 0;
		System.out.println("chotovo 3");
		// The stack is 8 blocks wide and centred: Screen.width 240 with blockWidth 24 gives
		// stackWidth 192 and stackOffsetX 24.
		stackWidth = blockWidth << 3;
		stackOffsetX = (Screen.width - stackWidth) >> 1;
		System.out.println("chotovo 4");
		LoadTracker.endLoad("< Blocks.loadResources()");
		System.out.println("tu preleziem ????");
	}

	/**
	 * Writes 88 grid ints, three 88-cell mark arrays, the queue, four per-column arrays, two ints
	 * and three booleans; loadData reads in exactly this order, so both must change together.
	 */
	public final void saveData(DataOutputStream dos) {
		LoadTracker.beginLoad("> Blocks.saveData()");
		try {
			for (int i = 0; i < 11; i++) {
				for (int j = 0; j < 8; j++) dos.writeInt(grid[i][j]);
			}
			for (int i = 0; i < 88; i++) dos.writeInt(matchedCells[i]);
			for (int i = 0; i < 88; i++) dos.writeInt(tempMarks[i]);
			for (int i = 0; i < 88; i++) dos.writeInt(pendingMarks[i]);
			for (int i = 0; i < 11; i++) dos.writeInt(columnQueue[i]);
			for (int i = 0; i < 8; i++) dos.writeInt(fallingBlocks[i]);
			for (int i = 0; i < 8; i++) dos.writeInt(fallDelays[i]);
			for (int i = 0; i < 8; i++) dos.writeInt(fallOffsets[i]);
			for (int i = 0; i < 8; i++) dos.writeInt(cooldowns[i]);
			dos.writeInt(matchCount);
			dos.writeInt(dropTimer);
			dos.writeBoolean(gravityPending);
			dos.writeBoolean(pausedFlag);
			dos.writeBoolean(bombFlag);
		} catch (IOException e) {
			e.printStackTrace();
		}
		LoadTracker.endLoad("< Blocks.saveData()");
	}

	public final void loadData(DataInputStream dis) {
		LoadTracker.beginLoad("> Blocks.loadData()");
		// Resetting first means that if reading stops on an IOException, the unread fields keep a
		// fresh game's state rather than the previous one.
		initBlocks();
		try {
			for (int i = 0; i < 11; i++) {
				for (int j = 0; j < 8; j++) grid[i][j] = dis.readInt();
			}
			for (int i = 0; i < 88; i++) matchedCells[i] = dis.readInt();
			for (int i = 0; i < 88; i++) tempMarks[i] = dis.readInt();
			for (int i = 0; i < 88; i++) pendingMarks[i] = dis.readInt();
			for (int i = 0; i < 11; i++) columnQueue[i] = dis.readInt();
			for (int i = 0; i < 8; i++) fallingBlocks[i] = dis.readInt();
			for (int i = 0; i < 8; i++) fallDelays[i] = dis.readInt();
			for (int i = 0; i < 8; i++) fallOffsets[i] = dis.readInt();
			for (int i = 0; i < 8; i++) cooldowns[i] = dis.readInt();
			matchCount = dis.readInt();
			dropTimer = dis.readInt();
			gravityPending = dis.readBoolean();
			pausedFlag = dis.readBoolean();
			bombFlag = dis.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// stackHeight is not saved, so it is rebuilt from the loaded grid.
		updateStackHeight();
		LoadTracker.endLoad("< Blocks.loadData()");
	}

	/**
	 * A pending destruction waits out dropTimer and then runs alone; otherwise the call ages
	 * cooldowns, moves falling blocks, may align fall delays and advances compaction.
	 */
	public final void tick() {
		boolean bCheckEnd = true;
		// Destruction is pending for a group over 3 cells, for any marks while pausedFlag is set,
		// or after a special piece; with dropTimer 12 the cells go on the 13th call.
		if (matchCount > 3 || (matchCount > 0 && pausedFlag) || bombFlag) {
			if (dropTimer > 0) {
				dropTimer--;
				return;
			}
			destroyStackedBlocks();
			IntArrays.clear(matchedCells);
			matchCount = 0;
			bombFlag = false;
			// Compaction starts on the next call unless pausedFlag was set; the flag is cleared
			// either way.
			gravityPending = !pausedFlag;
			pausedFlag = false;
			IntArrays.clear(matchedCells);
			return;
		}
		int iBlocksInCooldown = 0;

		// A cooldown of 100 reaches 4 after 16 calls and becomes BLOCK_EMPTY on the 17th; active
		// ones count as motion that holds back checkEnd.
		for (int i = cooldowns.length - 1; i >= 0; i--) {
			if (cooldowns[i] != BLOCK_EMPTY) {
				iBlocksInCooldown++;
				cooldowns[i] -= 6;
				if (cooldowns[i] <= 0) cooldowns[i] = BLOCK_EMPTY;
			}
		}
		if (matchCount > 3 && dropTimer > 0) bCheckEnd = false;
		if (gravityPending) bCheckEnd = false;
		int iFallingBlocks = 0;
		if (bCheckEnd) {
		for (int i = fallingBlocks.length - 1; i >= 0; i--) {
			if (fallingBlocks[i] != BLOCK_EMPTY) {
				iFallingBlocks++;
				// A waiting block counts as falling but not as moving.
				if (fallDelays[i] > 0) {
					if (GameMain.instance.difficulty == 0) fallDelays[i] -= 5;
					continue;
				}
				iBlocksInCooldown++;
				// From 0 in steps of 3 the offset reaches 102 after 34 calls; the next call lands
				// the block.
				if (fallOffsets[i] < 100) {
					fallOffsets[i] += 3;
					continue;
				}
				// Landing pushes the column down one row and starts that column's cooldown.
				insertBlock(i, fallingBlocks[i]);
				fallingBlocks[i] = BLOCK_EMPTY;
				fallOffsets[i] = 0;
				cooldowns[i] = 100;
			}
		}
		updateStackHeight();
		// The end check runs only when no block waits, falls or cools down.
		if (iFallingBlocks == 0 && iBlocksInCooldown == 0) {
			GameContext.instance.checkEnd();
		}
		}
		// Subtracts the smallest pending delay from every falling column, so the earliest starts
		// at once: delays 40, 25, 60 become 15, 0, 35. With nothing falling the minimum stays
		// 100000 and no slot changes.
		if (GameFlags.normalizeFalls && iBlocksInCooldown == 0) {
			if (iFallingBlocks == 0) {
				GameContext.instance.checkEnd();
			}
			int iLowestDelay = 100000;

			for (int i = fallingBlocks.length - 1; i >= 0; i--) {
				if (fallingBlocks[i] != BLOCK_EMPTY && fallDelays[i] < iLowestDelay) {
					iLowestDelay = fallDelays[i];
				}
			}
			for (int i = fallingBlocks.length - 1; i >= 0; i--) {
				if (fallingBlocks[i] != BLOCK_EMPTY) {
					fallDelays[i] -= iLowestDelay;
				}
			}
			GameFlags.normalizeFalls = false;
		}
		if (gravityPending) {
			// compactColumn closes one gap per call; once nothing moves, each filled cell is
			// flood-checked for a new group.
			gravityPending = compactColumn();
			if (!gravityPending) {
				int iNumMarks = IntArrays.size(pendingMarks);
				for (int i = iNumMarks; i > 0;) {
					i--;
					int m = IntArrays.get(pendingMarks, i);
					int r = m / 8 /* >> 3 */;
					int c = m % 8 /* & 7 */;
					if (grid[r][c] == BLOCK_EMPTY) continue;
					IntArrays.clear(tempMarks);
					// Each group is measured in tempMarks first, so groups of three or fewer never
					// reach matchedCells; a larger one joins any already marked and resets
					// dropTimer, giving a chain destruction.
					floodMark(tempMarks, r, c);
					if (IntArrays.size(tempMarks) > 3) {
						floodMark(matchedCells, r, c);
						matchCount = IntArrays.size(matchedCells);
						dropTimer = 12;
					}
				}
				IntArrays.clear(pendingMarks);
			}
		}
	}

	/**
	 * comboCount rises once for each call that destroys anything and is reset only in
	 * collapseColumn, so chains from compaction earn growing combo bonuses.
	 */
	private void destroyStackedBlocks() {
		LoadTracker.beginLoad("> Blocks.destroyStackedBlocks()");
		int iDestroyed = 0;
		int iNumMarked = IntArrays.size(matchedCells);
		int iFirstX = 0;
		int iFirstY = 0;
		boolean bFirstFound = false;
		for (int i = 0; i < iNumMarked; i++) {
			int cell = IntArrays.get(matchedCells, i);
			int r = cell / 8;
			int c = cell % 8;
			if (grid[r][c] == BLOCK_EMPTY) continue;
			// Popups use the centre of the first destroyed cell.
			int iX = c * blockWidth + blockWidth / 2;
			int iY = r * blockHeight + blockHeight / 2;
			if (grid[r][c] >= BLOCK_IN) {
				ItemDrops.instance.spawn(iX - ItemDrops.instance.width / 2, iY, RandomUtil.nextInt(5));
			}
			grid[r][c] = BLOCK_EMPTY;
			if (!bFirstFound) {
				iFirstX = iX;
				iFirstY = iY;
				bFirstFound = true;
			}
			GameContext.instance.stats.blocksLeft--;
			iDestroyed++;
		}
		GameContext.instance.stats.comboCount += iDestroyed > 0 ? 1 : 0;
		if (GameContext.instance.stats.comboCount > 1) {
			ScorePopups.instance.showCombo(GameContext.instance.stats.comboCount);
			// Combo bonus is 10 per combo level, or 100 per level beyond 5: combo 3 adds 30, combo
			// 6 adds 600.
			int iComboBonus = 10;
			if (GameContext.instance.stats.comboCount > 5) {
				iComboBonus = 100;
			}
			int iComboScore = iComboBonus * GameContext.instance.stats.comboCount;
			GameContext.instance.addScore(iComboScore);
			ScorePopups.instance.showPoints(iFirstX, iFirstY, iComboScore);
		}
		// The size bonus multiplies the per-block score: 10 or more blocks x5, 8 to 9 x3, 6 to 7
		// x2, else x1, with longer vibration for bigger groups.
		int iSizeBonus = 1;
		if (iDestroyed >= 10) {
			iSizeBonus = 5;
			Vibration.vibrate(300);
		} else if (iDestroyed >= 8) {
			iSizeBonus = 3;
			Vibration.vibrate(200);
		} else if (iDestroyed >= 6) {
			iSizeBonus = 2;
			Vibration.vibrate(150);
		} else {
			Vibration.vibrate(100);
		}
		// A non-positive multiplier counts as 1; 8 blocks with multiplier 2 add 2 * 8 * 3 = 48.
		int iMultiplier = GameMain.instance.scoreMultiplier;
		if (iMultiplier <= 0) iMultiplier = 1;
		GameContext.instance.addScore(iMultiplier * iDestroyed * iSizeBonus);
		updateStackHeight();
		if (iMultiplier > 1) {
			ScorePopups.instance.showMultipliedPoints(iFirstX, iFirstY, iMultiplier, iDestroyed * iSizeBonus);
		} else {
			ScorePopups.instance.showPoints(iFirstX, iFirstY, iDestroyed * iSizeBonus);
		}
		LoadTracker.endLoad("< Blocks.destroyStackedBlocks()");
	}

	/**
	 * Clears the grid, fills rows 0 to 3 with random kinds from blockKinds(), and clears the
	 * queue, marks, falling slots and cooldowns.
	 */
	public final void initBlocks() {
		LoadTracker.beginLoad("> Blocks.initBlocks()");
		resetRows();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 8; c++) grid[r][c] = RandomUtil.nextInt(GameContext.instance.blockKinds());
		}
		gravityPending = false;
		// Chained assignment: both flags become false.
		pausedFlag = 
		bombFlag = false;
		IntArrays.clear(columnQueue);
		IntArrays.clear(matchedCells);
		IntArrays.clear(pendingMarks);
		IntArrays.clear(fallingBlocks);
		IntArrays.clear(cooldowns);
		updateStackHeight();
		LoadTracker.endLoad("< Blocks.initBlocks()");
	}

	private void resetRows() {
		LoadTracker.beginLoad("> Blocks.resetRows()");
		for (int r = 0; r < 11; r++) {
			IntArrays.clear(grid[r]);
		}
		LoadTracker.endLoad("< Blocks.resetRows()");
	}

	/**
	 * With an empty queue, returns the y of the top row of the lowest same-kind run; with blocks
	 * held, it returns the y of the lowest block, one row further down. Example: kinds 1, 2, 2 in
	 * rows 0 to 2 with row 3 empty and nothing held give boardTop plus one row height. An empty
	 * column yields the base.
	 */
	public final int getStackTopY(int iColumn) {
		int iBlock = BLOCK_EMPTY;
		int startRow = -1;
		boolean bHolding = IntArrays.size(columnQueue) > 0;
		int iY = boardTop;
		if (bHolding) iY += getRowHeight();
		for (int r = 0; r < 10; r++) {
			int block = grid[r][iColumn];
			if (block == BLOCK_EMPTY) continue;
			if (!bHolding && iBlock == block) {
				if (grid[r + 1][iColumn] == BLOCK_EMPTY) return iY + startRow * getRowHeight();
				continue;
			}
			iBlock = block;
			startRow = r;
			if (grid[r + 1][iColumn] == BLOCK_EMPTY) return iY + r * getRowHeight();
		}
		return iY;
	}

	/**
	 * True once any block sits in row 10.
	 */
	public final boolean isStackFull() {
		return stackHeight >= 10;
	}

	/**
	 * Scans upward from row 10; a board with blocks only in row 0 also yields 0.
	 */
	private void updateStackHeight() {
		stackHeight = 0;
		for (int i = 10; i >= 1; i--) {
			for (int c = 0; c < 8; c++) {
				int block = grid[i][c];
				if (block != BLOCK_EMPTY) {
					stackHeight = i;
					return;
				}
			}
		}
	}

	/**
	 * Shifts the column down one row, losing row 10, and puts the block in row 0.
	 */
	private void insertBlock(int c, int block) {
		for (int i = 10; i >= 1; i--) grid[i][c] = grid[i - 1][c];
		grid[0][c] = block;
	}

	/**
	 * Lifts the lowest run of equal base kinds, the one with an empty cell below it, into
	 * columnQueue and resets comboCount. Special kinds never join a run, so each is lifted alone.
	 * Example: kinds 1, 2, 2 in rows 0 to 2 with row 3 empty lift both 2s. Row 10 is never lifted,
	 * since each test reads the row below.
	 */
	private int collapseColumn(int c) {
		int iBlock = BLOCK_EMPTY;
		int startRow = -1;
		GameContext.instance.stats.comboCount = 0;
		for (int r = 0; r < 10; r++) {
			int block = getBlockType(r, c);
			if (block == BLOCK_EMPTY) continue;
			if (iBlock == block && iBlock < BLOCK_NEUTRAL) {
				if (grid[r + 1][c] != BLOCK_EMPTY) continue;
				for (int fill = startRow; fill <= r; fill++) {
					IntArrays.add(columnQueue, grid[fill][c]);
					grid[fill][c] = BLOCK_EMPTY;
				}
				continue;
			}
			iBlock = block;
			startRow = r;
			if (grid[r + 1][c] != BLOCK_EMPTY) continue;
			IntArrays.add(columnQueue, grid[r][c]);
			grid[r][c] = BLOCK_EMPTY;
		}
		return BLOCK_EMPTY;
	}

	/**
	 * With the lowest block in row r, rows r + 1 to 10 give 10 - r free cells: r 7 takes up to 3
	 * blocks, and an empty column accepts any queue.
	 */
	public final boolean canPlaceInColumn(int column) {
		int nQ = IntArrays.size(columnQueue);
		for (int r = 10; r >= 0; r--) {
			if (grid[r][column] != BLOCK_EMPTY) {
				if (r + nQ < 11) return true;
				return false;
			}
		}
		return true;
	}

	private static boolean isMarked(int[] marks, int row, int col) {
		return IntArrays.isSet(marks, (row << 3) + col);
	}

	private void markBlock(int[] marks, int row, int col) {
		if (grid[row][col] == BLOCK_EMPTY) return;
		IntArrays.mark(marks, (row << 3) + col);
	}

	/**
	 * Empty cells are skipped by markBlock, so only blocks count toward matchCount.
	 */
	private void markRow(int[] marks, int row) {
		LoadTracker.beginLoad("> Blocks.markRow(" + row + ")");
		for (int c = 0; c < 8; c++) {
			markBlock(marks, row, c);
		}
		LoadTracker.endLoad("< Blocks.markRow()");
	}

	private void markColumn(int[] marks, int column) {
		LoadTracker.beginLoad("> Blocks.markCol(" + column + ")");
		for (int r = 0; r < 11; r++) {
			markBlock(marks, r, column);
		}
		LoadTracker.endLoad("< Blocks.markRow()");
	}

	private int getBlockType(int r, int c) {
		int kind = grid[r][c];
		if (kind >= BLOCK_IN) kind -= BLOCK_IN;
		return kind;
	}

	/**
	 * Recursive four-neighbour fill over cells of the same base kind; the isMarked checks stop
	 * revisits, so depth stays under 88. An empty start cell marks nothing.
	 */
	private void floodMark(int[] marks, int row, int col) {
		int iBlock = getBlockType(row, col);
		if(iBlock == BLOCK_EMPTY) return;
		IntArrays.mark(marks, (row << 3) + col);
		if(row > 0 && getBlockType(row - 1, col) == iBlock && !isMarked(marks, row - 1, col)) {
			floodMark(marks, row - 1, col);
		}
		if(row < 10 && getBlockType(row + 1, col) == iBlock && !isMarked(marks, row + 1, col)) {
			floodMark(marks, row + 1, col);
		}
		if(col > 0 && getBlockType(row, col - 1) == iBlock && !isMarked(marks, row, col - 1)) {
			floodMark(marks, row, col - 1);
		}
		if(col < 7 && getBlockType(row, col + 1) == iBlock && !isMarked(marks, row, col + 1)) {
			floodMark(marks, row, col + 1);
		}
	}

	// shifts one column down by a single gap per call; returns false when nothing moved
	private boolean compactColumn() {
		for (int column = 0; column < 8; column++) {
			for (int row = 0; row < 11; row++) {
				if (grid[row][column] != BLOCK_EMPTY) continue;
				int solids = 0;
				// Each pass tests the cell just below the gap, so the shift runs only when row + 1
				// holds a block. With rows 3 and 4 empty and a block in row 5, row 4 closes on one
				// call and row 3 on the next.
				for (int t = row + 1; t < 11; t++) {
					if (grid[row + 1][column] != BLOCK_EMPTY) solids++;
				}
				if (solids <= 0) continue;
				// The gap is recorded so tick can re-check the block that moves into it.
				IntArrays.mark(pendingMarks, (row << 3) + column);
				for (int i = row + 1; i < 11; i++) {
					grid[i - 1][column] = grid[i][column];
					grid[i][column] = BLOCK_EMPTY;
				}
				return true;
			}
		}
		return false;
	}

	public final void manipulateBlocks(int column) {
		LoadTracker.beginLoad("> Blocks.manipulateBlocks()");
		int nQ = IntArrays.size(columnQueue);
		if (nQ > 0) {
			LoadTracker.beginLoad("> Blocks.dropBlocks()");
			// find the topmost block in the column
			int r;
			// r becomes the lowest occupied row, or -1 for an empty column, and the drop lands at
			// r + 1.
			for (r = 10; r >= -1; r--) {
				int dr = BLOCK_EMPTY;
				if (r >= 0) dr = grid[r][column];
				if (dr == BLOCK_EMPTY && r >= 0) continue;
				nQ = IntArrays.size(columnQueue);
				// A single special piece acts instead of stacking: VERT stays at r + 1 and marks
				// that row, HORIZONT stays and marks the column, and BOMB is not stored but marks
				// the cells around r + 1.
				if (nQ == 1) {
					int iQueueBlock = IntArrays.get(columnQueue, 0);
					if (iQueueBlock == BLOCK_VERT) {
						grid[r + 1][column] = iQueueBlock;
						IntArrays.clear(columnQueue);
						IntArrays.clear(matchedCells);
						markRow(matchedCells, r + 1);
						bombFlag = true;
						matchCount = IntArrays.size(matchedCells);
						dropTimer = 12;
						LoadTracker.endLoad("< Blocks.dropBlocks() [column]");
						updateStackHeight();
						LoadTracker.endLoad("< Blocks.manipulateBlocks()");
						return;
					}
					if (iQueueBlock == BLOCK_HORIZONT) {
						grid[r + 1][column] = iQueueBlock;
						IntArrays.clear(columnQueue);
						IntArrays.clear(matchedCells);
						markColumn(matchedCells, column);
						bombFlag = true;
						matchCount = IntArrays.size(matchedCells);
						dropTimer = 12;
						LoadTracker.endLoad("< Blocks.dropBlocks() [column]");
						updateStackHeight();
						LoadTracker.endLoad("< Blocks.manipulateBlocks()");
						return;
					}
					if (iQueueBlock == BLOCK_BOMB) {
						IntArrays.clear(columnQueue);
						IntArrays.clear(matchedCells);
						markBomb(matchedCells, r + 1, column);
						bombFlag = true;
						matchCount = IntArrays.size(matchedCells);
						dropTimer = 12;
						LoadTracker.endLoad("< Blocks.dropBlocks() [bomb]");
						updateStackHeight();
						LoadTracker.endLoad("< Blocks.manipulateBlocks()");
						return;
					}
				}
				// Queue entry k goes to row r + 1 + k; canPlaceInColumn tests that the queue fits
				// these rows.
				for (int i = r + 1; i < 11; i++) grid[i][column] = IntArrays.get(columnQueue, i - (r + 1)); // spill queue into grid
				IntArrays.clear(columnQueue);
				IntArrays.clear(matchedCells);
				// Only the group touching the first dropped block is measured; tick destroys it
				// only if it has more than 3 cells.
				floodMark(matchedCells, r + 1, column);
				matchCount = IntArrays.size(matchedCells);
				dropTimer = 12;
				if (matchCount > 3) GameMain.instance.onStackGrow();
				LoadTracker.endLoad("< Blocks.dropBlocks() [marked blocks]");
				updateStackHeight();
				LoadTracker.endLoad("< Blocks.manipulateBlocks()");
				return;
			}
			LoadTracker.endLoad("< Blocks.dropBlocks()");
		} else {
			collapseColumn(column);
		}
		updateStackHeight();
		LoadTracker.endLoad("< Blocks.manipulateBlocks()");
	}

	/**
	 * Marks a diamond of radius 2 around (r, c) without its centre, 12 cells at most, within
	 * bounds and skipping empty cells.
	 */
	private void markBomb(int[] marks, int r, int c) {
		LoadTracker.beginLoad("> Blocks.markBomb(" + r + "," + c + ")");
		if (r > 1) markBlock(marks, r - 2, c);
		if (r > 0) {
			markBlock(marks, r - 1, c);
			if (c > 0) markBlock(marks, r - 1, c - 1);
			if (c < 7) markBlock(marks, r - 1, c + 1);
		}
		if (r < 10) {
			markBlock(marks, r + 1, c);
			if (c > 0) markBlock(marks, r + 1, c - 1);
			if (c < 7) markBlock(marks, r + 1, c + 1);
		}
		if (r < 9) markBlock(marks, r + 2, c);
		if (c > 0) markBlock(marks, r, c - 1);
		if (c > 1) markBlock(marks, r, c - 2);
		if (c < 7) markBlock(marks, r, c + 1);
		if (c < 6) markBlock(marks, r, c + 2);
		LoadTracker.endLoad("< Blocks.markBomb()");
	}

	/**
	 * Rows are spaced 6 pixels less than a block's height, so each lower row covers 6 pixels of
	 * the one above.
	 */
	public final int getRowHeight() {
		return blockHeight - 6;
	}

	private int getColumnX(int column) {
		return stackOffsetX + column * blockWidth;
	}

	private int getRowY(int r) {
		return boardTop + r * getRowHeight();
	}

	/**
	 * Row 10 counts as resting even when empty; otherwise a cell rests when it holds a block and
	 * the cell below is empty.
	 */
	private boolean isResting(int r, int c) {
		if (r == 10) return true;
		if (grid[r][c] != BLOCK_EMPTY && grid[r + 1][c] == BLOCK_EMPTY) return true;
		return false;
	}

	/**
	 * Pushes a column down as its falling block arrives: the scaled fall position minus (boardTop
	 * - row height), clamped at 0, so it is non-zero only near the end of the fall.
	 */
	private int getColumnOffset(int c) {
		int iOffset = Tables.scaleCoord(fallOffsets[c], 100, boardTop);
		iOffset -= boardTop - getRowHeight();
		if (iOffset < 0) return 0;
		return iOffset;
	}

	/**
	 * Special kinds draw only their overlay; marked kinds draw the base frame and then
	 * markedSprite. Any exception thrown while drawing is ignored.
	 */
	public final void paintBlock(Graphics g, int iBlock, int iDX, int iDY) {
		try {
			if (iBlock >= BLOCK_NEUTRAL) {
				Sprite s = null;
				if (iBlock == BLOCK_VERT) s = Assets.spriteVertical;
				if (iBlock == BLOCK_HORIZONT) s = Assets.spriteHorizontal;
				if (iBlock == BLOCK_BOMB) s = Assets.spriteBomb;
				if (iBlock >= BLOCK_IN) {
					s = Assets.markedSprite;
					Assets.blockSprite.setFrame(iBlock - BLOCK_IN);
					Assets.blockSprite.setPosition(iDX, iDY);
					Assets.blockSprite.paint(g);
				}
				s.setFrame(Math.abs(animFrame / 3));
				s.setPosition(iDX, iDY);
				s.paint(g);
			} else {
				Assets.blockSprite.setFrame(iBlock);
				Assets.blockSprite.setPosition(iDX, iDY);
				Assets.blockSprite.paint(g);
			}
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		int iY = boardTop;
		if (animFrame < 8) {
			animFrame++;
		} else animFrame = -8;
		boolean bFlashOn = false;

		int iCooldownX = Blocks.stackOffsetX;
		for (int c = 0; c < 8; c++) {
			if (cooldowns[c] == BLOCK_EMPTY) {
				iCooldownX += blockWidth;
				continue;
			}
			// Y comes from scaling the countdown against boardTop, and the image is placed with
			// its bottom 16 pixels below Y.
			int Y = Tables.scaleCoord(cooldowns[c], 100, iY);
			g.drawImage(Assets.cellImage, iCooldownX, Y - Assets.cellImage.getHeight() + 16, Graphics.TOP | Graphics.LEFT);
			iCooldownX += blockWidth;
		}

		int iFallX = Blocks.stackOffsetX;
		
		for (int c = 0; c < 8; c++) {
			if (fallingBlocks[c] == BLOCK_EMPTY) {
				iFallX += blockWidth;
				continue;
			}
			int Y = Tables.scaleCoord(fallOffsets[c], 100, iY);
			g.drawImage(Assets.cellImage, iFallX, Y - Assets.cellImage.getHeight() + 16, Graphics.TOP | Graphics.LEFT);
			paintBlock(g, fallingBlocks[c], iFallX, Y);
			iFallX += blockWidth;
		}

		// Rows are drawn top to bottom so each lower row covers the overlap of the row above, and
		// each block follows its column's fall offset.
		for (int r = 0; r < 11; r++) {
			int iX = Blocks.stackOffsetX;
			for (int c = 0; c < 8; c++) {
				int iBlock = grid[r][c];
				if (iBlock == BLOCK_EMPTY) {
					iX += blockWidth;
					continue;
				}
				paintBlock(g, iBlock, iX, iY + getColumnOffset(c));
				iX += blockWidth;
			}
			iY += getRowHeight();
		}
		g.setClip(0, 0, Screen.width, Screen.height);
		int iSpriteY = getRowY(11);
		int borderFrame = 0;
		// The border flashes once the stack is deep: period 10 past row 6, period 6 past row 8.
		if (stackHeight > 6) borderFrame = Clock.instance.time % 10 <= 5 ? 0 : 1;
		if (stackHeight > 8) borderFrame = Clock.instance.time % 6 <= 3 ? 0 : 1;
		Assets.borderSprite.setFrame(borderFrame);
		Assets.borderSprite.setPosition(0, iSpriteY);
		Assets.borderSprite.paint(g);
		Assets.borderSprite.setPosition(Screen.width - Assets.borderSprite.getWidth(), iSpriteY);
		Assets.borderSprite.paint(g);
		// Nothing more is drawn unless marks are waiting for destruction.
		if (pausedFlag && matchCount < 1 || !pausedFlag && !bombFlag && matchCount < 4) return;
		g.setColor(0xFFFFFF);
		int iNumMatched = IntArrays.size(matchedCells);
		// The flash is on for two frames out of every four.
		if (Clock.instance.frame % 4 + 1 > 2) bFlashOn = true;

		for (int i = 0; i < iNumMatched && bFlashOn; i++) {
			int cell = IntArrays.get(matchedCells, i);
			int r = cell / 8;
			int c = cell % 8;
			boolean bResting = isResting(r, c);
			int iBX = getColumnX(c);
			int iBY = getRowY(r);
			// The white frame is one pixel larger on each side and spans a full block only for
			// resting cells.
			g.fillRect(iBX - 1, (iBY + getColumnOffset(c)) - 1, blockWidth + 2, 
			(bResting ? blockHeight : getRowHeight()) + 2);
		}

		if (bFlashOn || dropTimer <= 5) {
			for (int i = 0; i < iNumMatched; i++) {
				int cell = IntArrays.get(matchedCells, i);
				int r = cell / 8;
				int c = cell % 8;
				int iBX = getColumnX(c);
				int iBY = getRowY(r);
				boolean bResting = isResting(r, c);
				if (!bResting) {
					// Non-resting blocks are clipped to their row so redrawing them does not cover
					// the block below.
					g.setClip(iBX, iBY + getColumnOffset(c), blockWidth, getRowHeight());
				}
				paintBlock(g, grid[r][c], iBX, iBY + getColumnOffset(c));
				// In the last 6 ticks the burst frame is dropTimer / 2, giving 2, 2, 1, 1, 0, 0;
				// special-piece destructions use bombFlashSprite.
				if (dropTimer < 6) {
					int iAnimFrame = dropTimer / 2;
					Sprite spr = Assets.flashSprite;
					if (bombFlag) spr = Assets.bombFlashSprite;
					spr.setFrame(iAnimFrame);
					spr.setPosition(iBX, iBY + getColumnOffset(c));
					spr.paint(g);
				}
				if (!bResting) {
					g.setClip(0, 0, Screen.width, Screen.height);
				}
			}
		}
	}
}
