/*
 * Each test starts from the menu with no save. The board tests reach a game through startGame and
 * then, under the Clock's lock, work on the board through its save format: board() loads a layout,
 * throwAt() and tick() play it, and cells() and row() read the grid back as saveData writes it.
 * The other tests drive the menu and stage picker by key presses, or check TextWrapper alone
 * through a recording Graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Starts the real MIDlet in MicroEmulator's headless host and plays it through
 * its canvases' keys. While a game runs, a test holds the Clock's lock so that
 * only the test ticks it.
 */
public class GameMidletTest {
    static final int E = Blocks.BLOCK_EMPTY;

    @BeforeClass
    public static void startHost() throws Exception {
        // The host runs with the system class loader and an in-memory record store, so saves and
        // settings last only for this run; the loop then waits up to 5 seconds, 100 times 50 ms,
        // for the Clock to be shown.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        for (int i = 0; i < 100 && current() != Clock.instance; i++) {
            Thread.sleep(50);
        }
    }

    @Before
    public void backToMenu() throws Exception {
        // A running game is forced into the over state so that one FIRE goes through GameMain's
        // leave path; a stage picker is left through returnToMenu instead.
        if (Clock.current != null) {
            GameMain.instance.state = GameMidlet.stateOver;
            press(Clock.instance, Canvas.FIRE);
        } else if (current() != Clock.instance) {
            GameMidlet.instance.returnToMenu();
        }
        // With the save gone, showMenu lists New Game, Sound and Vibration at indices 0 to 2, and
        // the key sequences below rely on that order.
        GameContext.deleteSave();
        Clock.instance.showMenu();
    }

    static Displayable current() {
        return GameMidlet.instance == null ? null : Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    // presses the key of a game action, or '#', as the emulator sends it
    static void press(Canvas canvas, int action) {
        // '#' is a key code, not a game action, so it is passed as it is; keyPressed then runs on
        // the test's own thread.
        int keyCode = action == Canvas.KEY_POUND ? action : canvas.getKeyCode(action);
        if (canvas instanceof Clock) {
            ((Clock) canvas).keyPressed(keyCode);
        } else {
            ((GameScreen) canvas).keyPressed(keyCode);
        }
    }

    // from the menu, picks the stage and plays it; returns with the game loaded
    static void startGame(int stage) throws Exception {
        // FIRE on index 0 opens the stage picker, each RIGHT steps one stage, and the second FIRE
        // starts the game that waitForGame waits for.
        press(Clock.instance, Canvas.FIRE);
        GameScreen screen = GameMidlet.gameScreen;
        for (int i = 0; i < stage; i++) {
            press(screen, Canvas.RIGHT);
        }
        press(screen, Canvas.FIRE);
        waitForGame();
    }

    static void waitForScreen(Displayable screen) throws Exception {
        for (int i = 0; i < 200 && current() != screen; i++) {
            Thread.sleep(10);
        }
        assertSame(screen, current());
    }

    static void waitForGame() throws Exception {
        for (int i = 0; i < 200 && (Clock.current == null || current() != Clock.instance); i++) {
            Thread.sleep(25);
        }
        assertNotNull(Clock.current);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // tick is called directly; while the test holds the Clock's lock, the Clock thread
            // waits at its synchronized block and adds no ticks of its own.
            GameMain.instance.tick();
        }
    }

    // sets the board through the game's own save format: rows from the top, A-E the
    // kinds, a-e a kind with an item, V H O the specials, '.' empty; then the held run
    static void board(String[] rows, int[] held) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The grid is 11 rows of 8, written row by row from the top, so cell r, c is int r*8+c;
        // rows or characters left out become empty.
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 8; c++) {
                char ch = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : '.';
                // Each branch below overwrites the index found here: 'C' gives 2, 'c' gives
                // BLOCK_IN plus 2, and '.' gives E even though indexOf returned -1.
                int v = "ABCDE".indexOf(ch);
                if ("abcde".indexOf(ch) >= 0) {
                    v = Blocks.BLOCK_IN + "abcde".indexOf(ch);
                }
                if (ch == 'V') {
                    v = Blocks.BLOCK_VERT;
                } else if (ch == 'H') {
                    v = Blocks.BLOCK_HORIZONT;
                } else if (ch == 'O') {
                    v = Blocks.BLOCK_BOMB;
                } else if (ch == '.') {
                    v = E;
                }
                out.writeInt(v);
            }
        }
        // Everything after the grid must follow the order that loadData reads: three more grids of
        // empties, 11 held slots, then the remaining ints and flags as empties, zeros and false. A
        // change to saveData or loadData has to be mirrored here.
        for (int i = 0; i < 3 * 88; i++) {
            out.writeInt(E);
        }
        for (int i = 0; i < 11; i++) {
            out.writeInt(i < held.length ? held[i] : E);
        }
        for (int i = 0; i < 8; i++) {
            out.writeInt(E);
        }
        for (int i = 0; i < 16; i++) {
            out.writeInt(0);
        }
        for (int i = 0; i < 8; i++) {
            out.writeInt(E);
        }
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        Blocks.getInstance().loadData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    // the board as the game saves it
    static int[] cells() throws Exception {
        // Only the first 88 ints, the grid, are read; the rest of the save is ignored.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Blocks.getInstance().saveData(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        int[] cells = new int[88];
        for (int i = 0; i < 88; i++) {
            cells[i] = in.readInt();
        }
        return cells;
    }

    // one row of the board: '.' empty, '#' a block
    static String row(int r) throws Exception {
        int[] cells = cells();
        StringBuffer sb = new StringBuffer();
        for (int c = 0; c < 8; c++) {
            sb.append(cells[r * 8 + c] == E ? '.' : '#');
        }
        return sb.toString();
    }

    static void throwAt(int column) {
        GameMain.instance.column = column;
        press(Clock.instance, Canvas.FIRE);
    }

    @Test
    public void startShowsMenuAndWritesDefaultSettings() throws Exception {
        waitForScreen(Clock.instance);
        assertNull(Clock.current);
        assertTrue(Screen.width > 0 && Screen.height > 0);
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();
        // the WAV players were realized through the ALSA stand-in
        synchronized (Clock.instance) {
            // The sound is played under the Clock's lock, as showMenu and keyPressed are when they
            // play sounds.
            assertTrue(GameMidlet.soundPlayer.play(1, 1));
        }
    }

    @Test
    public void soundAndVibrationEntriesAreStored() throws Exception {
        boolean sound = SettingsStore.soundOn;
        boolean vibration = SettingsStore.vibrationOn;
        // From index 0, DOWN reaches Sound and FIRE toggles it; the next DOWN and FIRE toggle
        // Vibration.
        press(Clock.instance, Canvas.DOWN);
        press(Clock.instance, Canvas.FIRE);
        press(Clock.instance, Canvas.DOWN);
        press(Clock.instance, Canvas.FIRE);
        // Resetting the in-memory flags before load() shows that the toggled values came back from
        // the record store and not from the fields.
        SettingsStore.soundOn = sound;
        SettingsStore.vibrationOn = vibration;
        SettingsStore.load();
        assertEquals(!sound, SettingsStore.soundOn);
        assertEquals(!vibration, SettingsStore.vibrationOn);
        // The cursor still rests on Vibration, so FIRE, then UP and FIRE, toggle both back and
        // leave the settings as they were found.
        press(Clock.instance, Canvas.FIRE);
        press(Clock.instance, Canvas.UP);
        press(Clock.instance, Canvas.FIRE);
        SettingsStore.load();
        assertEquals(sound, SettingsStore.soundOn);
        assertEquals(vibration, SettingsStore.vibrationOn);
    }

    @Test
    public void stagePickerWrapsDescriptionAndGoesBack() throws Exception {
        press(Clock.instance, Canvas.FIRE);
        GameScreen screen = GameMidlet.gameScreen;
        waitForScreen(screen);
        press(screen, Canvas.RIGHT);
        assertEquals(1, screen.stage);
        Vector lines = screen.lines;
        assertTrue(lines.size() - 2 > 3);
        // The usable width is the screen less the bar margin and the text margin on both sides: on
        // a 240 pixel screen, 240 - 14 - 8 = 218.
        int width = Screen.width - (Assets.barX << 1) - (GameFlags.offsetX << 1);
        for (int i = 0; i < lines.size() - 2; i++) {
            assertTrue(Fonts.regular.stringWidth(plain((String) lines.elementAt(i))) <= width);
        }
        screen.paint(Image.createImage(Screen.width, Screen.height).getGraphics());
        press(screen, Canvas.KEY_POUND);
        waitForScreen(Clock.instance);
        assertNull(GameMidlet.gameScreen);
    }

    static String plain(String line) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) != '~') {
                sb.append(line.charAt(i));
            } else {
                // A colour tag is '~c{', six hex digits and '}', ten chars in all, so 9 are
                // skipped here plus the loop's own step; any other tag skips only '~' and its
                // letter. '~c{FF8000}orange' becomes 'orange'.
                i += line.charAt(i + 1) == 'c' ? 9 : 1;
            }
        }
        return sb.toString();
    }

    @Test
    public void throwingALinkOfFourClearsIt() throws Exception {
        startGame(1);
        synchronized (Clock.instance) {
            int[] cells = cells();
            for (int i = 0; i < 88; i++) {
                // A fresh stage 1 game starts with its first 32 cells, four full rows, holding
                // kinds 0 to 3, and all other cells empty.
                assertTrue(i < 32 ? cells[i] >= 0 && cells[i] < 4 : cells[i] == E);
            }
            board(new String[] {"ABAB", "A.BA", "A"}, new int[0]);
            GameContext context = GameContext.instance;
            int left = context.stats.blocksLeft;
            // With nothing held, FIRE on column 3 takes that column's A in row 1 into the held
            // run.
            throwAt(3);
            assertEquals(1, IntArrays.size(Blocks.getInstance().columnQueue));
            // Thrown into column 0, the A lands in row 3 under three other A's and makes a link of
            // four, which scores 4 and takes 4 off the blocks left.
            throwAt(0);
            tick(8);
            Clock.instance.paint(Image.createImage(Screen.width, Screen.height).getGraphics());
            tick(5);
            assertEquals("........", row(3));
            assertEquals(".###....", row(0));
            assertEquals("..#.....", row(1));
            assertEquals(4, context.score);
            assertEquals(left - 4, context.stats.blocksLeft);
        }
    }

    @Test
    public void specialBlocksClearRowColumnAndAroundBomb() throws Exception {
        startGame(0);
        synchronized (Clock.instance) {
            board(new String[] {"ABCABCAB", "BCABCABC", "CA"}, new int[] {Blocks.BLOCK_VERT});
            // Columns 0 to 7 are full through row 1, so the BLOCK_VERT lands in row 2 of column 4;
            // the asserts expect row 2 emptied, C and A included, and row 1 kept whole.
            throwAt(4);
            tick(13);
            assertEquals("........", row(2));
            assertEquals("########", row(1));
            board(new String[] {"ABCABCAB", "BCABCABC", "CA"}, new int[] {Blocks.BLOCK_HORIZONT});
            // The BLOCK_HORIZONT lands in row 3 of column 1, and the asserts expect column 1
            // emptied in rows 0 and 1.
            throwAt(1);
            tick(13);
            assertEquals("#.######", row(0));
            assertEquals("#.######", row(1));
            board(new String[] {"ABCABCAB", "BCABCABC", "CABCABCA", "ABCABCAB"}, new int[] {Blocks.BLOCK_BOMB});
            // The BLOCK_BOMB lands in row 4 of column 3: row 3 loses columns 2 to 4, row 2 loses
            // only column 3, and row 1 stays full.
            throwAt(3);
            tick(13);
            assertEquals("########", row(1));
            assertEquals("###.####", row(2));
            assertEquals("##...###", row(3));
            board(new String[] {"A", "A", "a"}, new int[] {0});
            // The multiplier is zeroed so that a rise back above 0 within 100 ticks shows that
            // clearing the link with the item block raised it.
            GameMain.instance.scoreMultiplier = 0;
            throwAt(0);
            for (int i = 0; i < 100 && GameMain.instance.scoreMultiplier == 0; i++) {
                tick(1);
            }
            assertTrue(GameMain.instance.scoreMultiplier > 0);
        }
    }

    @Test
    public void rowsFallInAndTheLevelEnds() throws Exception {
        startGame(0);
        synchronized (Clock.instance) {
            board(new String[] {"ABCABCAB"}, new int[0]);
            Blocks blocks = Blocks.getInstance();
            // Polls up to 500 ticks for a new row to push the first row down into row 1; after
            // that, no column may still hold a falling block.
            for (int i = 0; i < 500 && !"########".equals(row(1)); i++) {
                tick(1);
            }
            assertEquals("########", row(1));
            for (int c = 0; c < 8; c++) {
                assertEquals(E, blocks.fallingBlocks[c]);
            }
            // With no blocks left, level 2 must start within 50 ticks with 40 blocks left, row 3
            // full and row 4 empty.
            GameContext.instance.stats.blocksLeft = 0;
            for (int i = 0; i < 50 && GameContext.instance.level == 1; i++) {
                tick(1);
            }
            assertEquals(2, GameContext.instance.level);
            assertEquals(40, GameContext.instance.stats.blocksLeft);
            assertEquals("########", row(3));
            assertEquals("........", row(4));
            // A save is written first so that the later assert shows game over deleting it.
            GameContext.instance.save();
            // Filling all 11 rows of column 0 ends the game on the very next tick.
            board(new String[] {"A", "B", "C", "A", "B", "C", "A", "B", "C", "A", "B"}, new int[0]);
            tick(1);
            assertEquals(GameMidlet.stateOver, GameMain.instance.state);
            assertNull(GameContext.openSave());
            press(Clock.instance, Canvas.FIRE);
            assertNull(Clock.current);
            assertSame(Clock.instance, current());
        }
    }

    @Test
    public void leavingSavesAndContinueRestores() throws Exception {
        startGame(2);
        int[] saved;
        synchronized (Clock.instance) {
            board(new String[] {"ABCDE", "EDCBA", "c"}, new int[] {3});
            GameContext.instance.score = 123;
            saved = cells();
            // The first '#' pauses the game; the second, while paused, saves and leaves to the
            // menu.
            press(Clock.instance, Canvas.KEY_POUND);
            assertEquals(GameMidlet.statePaused, GameMain.instance.state);
            press(Clock.instance, Canvas.KEY_POUND);
            assertNull(Clock.current);
        }
        // The save now exists, so Continue sits at index 1 and one DOWN reaches it.
        press(Clock.instance, Canvas.DOWN);
        press(Clock.instance, Canvas.FIRE);
        waitForGame();
        synchronized (Clock.instance) {
            assertEquals(2, GameMain.instance.stage);
            assertEquals(123, GameContext.instance.score);
            assertEquals(1, GameContext.instance.level);
            int[] restored = cells();
            for (int i = 0; i < 88; i++) {
                assertEquals(saved[i], restored[i]);
            }
            assertEquals(3, IntArrays.get(Blocks.getInstance().columnQueue, 0));
        }
    }

    // a Graphics that writes down each string with the colour it is drawn in
    static final class Recorder extends Graphics {
        int color;

        /**
         * Each string is recorded as its colour in hex, a colon and the text, ended by '|', e.g.
         * 'ff8000:orange|'.
         */
        StringBuffer drawn = new StringBuffer();

        /**
         * Each string is recorded with the x it was drawn at, as 'text@x|'.
         */
        StringBuffer at = new StringBuffer();

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setFont(Font font) {
        }

        public Font getFont() {
            return Fonts.regular;
        }

        public void drawString(String s, int x, int y, int anchor) {
            drawn.append(Integer.toHexString(color)).append(':').append(s).append('|');
            at.append(s).append('@').append(x).append('|');
        }
    }

    @Test(timeout = 20000)
    public void textWrapperWrapsBreaksStripsAndColours() throws Exception {
        TextWrapper wrapper = new TextWrapper();
        String text = "one two three four five six seven eight nine ten eleven twelve\nnew ~p(001)line ~c{FF8000}orange~d end";
        Vector lines = wrapper.wrapText(text, 60);
        int n = lines.size() - 2;
        for (int i = 0; i < n; i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, Fonts.regular.stringWidth(plain(line)) <= 60);
            assertTrue(line.indexOf("~p") < 0);
        }
        assertTrue(((String) lines.elementAt(0)).startsWith("one two"));
        int newline = 0;
        // Finds the line that begins after the line break; the line before it must end the first
        // sentence.
        while (!((String) lines.elementAt(newline)).startsWith("new")) {
            newline++;
        }
        assertTrue(((String) lines.elementAt(newline - 1)).endsWith("twelve"));
        Recorder g = new Recorder();
        wrapper.drawLines(lines, 0, 0, 0, 60, 1000, g);
        assertTrue(g.drawn.toString(), g.drawn.toString().indexOf("ff8000:orange|") >= 0);
        assertTrue(g.drawn.toString().indexOf("ffffff:one two") >= 0);
        // a closing newline ends the last line once; a bold word pushes on what follows
        assertEquals(3, new TextWrapper().wrapText("last line\n", 100).size());
        lines = new TextWrapper().wrapText("~bBold~d rest", 100);
        g = new Recorder();
        wrapper.drawLines(lines, 0, 0, 0, 100, 1000, g);
        // The bold word is measured with the small bold system font, and the text after it must
        // start exactly that many pixels from x 0.
        int bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("Bold");
        assertTrue(g.at.toString(), g.at.toString().indexOf(" rest@" + bold + "|") >= 0);
        // a tilde that starts no tag is kept as text
        assertEquals("5 ~ 6", new TextWrapper().wrapText("5 ~ 6", 100).elementAt(0));
    }

    @Test
    public void linksUnderFourStayAndBigClearsScoreMore() throws Exception {
        startGame(0);
        synchronized (Clock.instance) {
            // The thrown A lands in row 1 of column 1 and joins only two other A's, three in all,
            // so nothing is cleared.
            board(new String[] {"AAB", "B"}, new int[] {0});
            throwAt(1);
            tick(20);
            assertEquals("###.....", row(0));
            assertEquals("##......", row(1));
            // Here the thrown A makes six A's in all: after they clear, the B of row 1 rises into
            // row 0 of column 0, and the score is 12, against 4 for a four-block link.
            board(new String[] {"AAAB", "BAA"}, new int[] {0});
            GameContext.instance.score = 0;
            throwAt(3);
            tick(20);
            assertEquals("#..#....", row(0));
            assertEquals("........", row(1));
            assertEquals(6 * 2, GameContext.instance.score);
        }
    }

    @Test
    public void clearLetsBlocksRiseIntoAChainWithComboBonus() throws Exception {
        startGame(0);
        synchronized (Clock.instance) {
            // The thrown A completes four A's in row 1; after their clear, row 2's B's rise beside
            // row 0's B's and form a second link, which lifts the score from 4 to 28.
            board(new String[] {"BBCC", "AAA", "BB"}, new int[] {0});
            GameContext context = GameContext.instance;
            context.score = 0;
            context.stats.comboCount = 0;
            throwAt(3);
            tick(13);
            assertEquals(4, context.score);
            tick(20);
            assertEquals("..##....", row(0));
            assertEquals("........", row(1));
            assertEquals(4 + 10 * 2 + 4, context.score);
            // a link that rows made is not cleared by an earlier rise's spot
            board(new String[] {"AC...BBB", "BBB..A..", "A"}, new int[] {1});
            throwAt(1);
            tick(20);
            assertEquals("##...###", row(0));
            Blocks blocks = Blocks.getInstance();
            for (int c = 1; c < 3; c++) {
                // Puts a falling block of kind 0 into columns 1 and 2 with no delay and an offset
                // of 100; kind 1 is then added straight to the held run before the throw at column
                // 6.
                blocks.fallingBlocks[c] = 0;
                blocks.fallDelays[c] = 0;
                blocks.fallOffsets[c] = 100;
            }
            tick(20);
            IntArrays.add(blocks.columnQueue, 1);
            throwAt(6);
            tick(40);
            assertEquals("###..#..", row(0));
            assertEquals("##......", row(1));
        }
    }
}
