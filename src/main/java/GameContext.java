/*
 * Keeps the running state of one level and, each time checkEnd is called, decides whether the game
 * is lost, the level is cleared, or a new row of eight blocks should start falling into Blocks.
 * startLevel resets the counters and asks Blocks to set up the board. save writes stage, level,
 * score, blocks left and multiplier, then Blocks' own data, as the one record of the "game" store.
 * openSave and load read the same fields back in that order, with the stage read by the caller
 * before load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/* The level in play: score, level, what is left to clear, the rows that fall in, and the save. */
public final class GameContext {
    public static GameContext instance;

    public Stats stats = new Stats();

    public int score;

    public int level;

    // calls of checkEnd since the last row was launched
    private int wait;

    public static final class Stats {
        // blocks still to destroy in this level
        public int blocksLeft;

        public int comboCount;
    }

    public GameContext() {
        instance = this;
    }

    /**
     * Stage 0 gives 3 kinds and stage 2 gives 5; checkEnd draws each new block's kind from 0 up to
     * this value minus one.
     */
    public final int blockKinds() {
        return 3 + GameMain.instance.stage;
    }

    public final void addScore(int n) {
        score += n;
    }

    public final void startLevel(int n) {
        level = n;
        // Level 1 needs 30 blocks destroyed, level 3 needs 50.
        stats.blocksLeft = 20 + 10 * n;
        stats.comboCount = 0;
        wait = 0;
        GameMain.instance.messageTicks = 30;
        Blocks.getInstance().initBlocks();
    }

    // called by Blocks while the board is still
    public final void checkEnd() {
        Blocks b = Blocks.getInstance();
        // A full stack ends the game and removes the save, so a lost game cannot be continued.
        if (b.isStackFull()) {
            GameMain.instance.state = GameMidlet.stateOver;
            GameMidlet.soundPlayer.play(2, 1);
            deleteSave();
        } else if (stats.blocksLeft <= 0) {
            GameMidlet.soundPlayer.play(1, 1);
            startLevel(level + 1);
        } else if (++wait >= Math.max(10, 70 - 10 * level)) {
            wait = 0;
            int kinds = blockKinds();
            for (int c = 0; c < 8; c++) {
                int roll = RandomUtil.nextInt(100);
                int kind = RandomUtil.nextInt(kinds);
                // Out of 100, rolls 0–5 keep the rolled kind plus BLOCK_IN, 6–7 give a vertical,
                // 8–9 a horizontal, 10–11 a bomb, and 12–99 the plain rolled kind.
                if (roll < 6) {
                    kind += Blocks.BLOCK_IN;
                } else if (roll < 8) {
                    kind = Blocks.BLOCK_VERT;
                } else if (roll < 10) {
                    kind = Blocks.BLOCK_HORIZONT;
                } else if (roll < 12) {
                    kind = Blocks.BLOCK_BOMB;
                }
                b.fallingBlocks[c] = kind;
                // A random delay of 0–99 staggers the blocks of one row, and each offset restarts
                // at 0.
                b.fallDelays[c] = RandomUtil.nextInt(100);
                b.fallOffsets[c] = 0;
            }
            GameFlags.normalizeFalls = true;
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(GameMain.instance.stage);
            dos.writeInt(level);
            dos.writeInt(score);
            dos.writeInt(stats.blocksLeft);
            dos.writeInt(GameMain.instance.scoreMultiplier);
            Blocks.getInstance().saveData(dos);
            // The old store is deleted before the new record is added, so only one record exists,
            // the one openSave reads.
            deleteSave();
            RecordStore store = RecordStore.openRecordStore("game", true);
            byte[] data = baos.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reads what save() wrote after the stage
    public final void load(DataInputStream dis) throws IOException {
        level = dis.readInt();
        score = dis.readInt();
        stats.blocksLeft = dis.readInt();
        GameMain.instance.scoreMultiplier = dis.readInt();
        Blocks.getInstance().loadData(dis);
    }

    // the saved game, or null when there is none
    public static DataInputStream openSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            // Takes the first id the enumeration yields; any failure, such as a missing store,
            // ends in null.
            byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteSave() {
        try {
            // Errors, such as no store existing, are ignored.
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
        }
    }
}
