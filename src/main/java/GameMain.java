/*
 * Holds one game's play state and ties the canvas to the board. Clock calls tick and paint under
 * its lock. tick advances the clock and then Blocks, ItemDrops and ScorePopups, in that order.
 * keyPressed moves the player, throws, pauses or leaves, depending on state. Leaving releases the
 * board, clears Clock.current and rebuilds the menu, so the canvas switches back within the same
 * call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* The game being played: the player under the board, its keys, and what is drawn. */
public final class GameMain {
    public static GameMain instance;

    public int stage;

    public int difficulty;

    public int scoreMultiplier = 1;

    public int state;

    // the column the player stands under, 0 to 7
    public int column = 3;

    // ticks left to show the level message
    public int messageTicks;

    public GameMain(int stage) {
        instance = this;
        this.stage = stage;
        state = GameMidlet.stateRunning;
        // Resetting the time here restarts the elapsed seconds shown in the corner, so
        // Clock.instance must already exist.
        Clock.instance.time = 0;
        GameMidlet.soundPlayer.stopAll();
        new GameContext();
    }

    public final void onStackGrow() {
        GameMidlet.soundPlayer.play(3, 1);
    }

    public final void pause() {
        if (state == GameMidlet.stateRunning) {
            state = GameMidlet.statePaused;
        }
    }

    private void leave() {
        Blocks.release();
        // current is cleared before showMenu so that the next repaint draws the menu and not the
        // released board.
        Clock.current = null;
        GameMidlet.instance.returnToMenu();
        Clock.instance.showMenu();
    }

    public final void keyPressed(int keyCode, int action) {
        if (state == GameMidlet.stateOver) {
            if (action == Canvas.FIRE) {
                leave();
            }
        } else if (state == GameMidlet.statePaused) {
            if (action == Canvas.FIRE) {
                state = GameMidlet.stateRunning;
            } else if (keyCode == Canvas.KEY_POUND) {
                GameContext.instance.save();
                leave();
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            pause();
        } else if (action == Canvas.LEFT && column > 0) {
            column--;
        } else if (action == Canvas.RIGHT && column < 7) {
            column++;
        } else if (action == Canvas.FIRE) {
            Blocks b = Blocks.getInstance();
            // With an empty held run, any column accepts the press; with blocks held, Blocks
            // decides through canPlaceInColumn.
            if (IntArrays.size(b.columnQueue) == 0 || b.canPlaceInColumn(column)) {
                b.manipulateBlocks(column);
            }
        }
    }

    public final void tick() {
        // Paused or finished games freeze: neither the time nor the message countdown moves.
        if (state != GameMidlet.stateRunning) {
            return;
        }
        Clock.instance.time++;
        if (messageTicks > 0) {
            messageTicks--;
        }
        Blocks.getInstance().tick();
        ItemDrops.instance.tick();
        ScorePopups.instance.tick();
    }

    public final void paint(Graphics g) {
        Blocks b = Blocks.getInstance();
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        Assets.background.paint(g);
        b.paint(g);
        int x = Blocks.stackOffsetX + column * b.blockWidth;
        int y = Screen.height - Assets.playerSprite.getHeight();
        g.setColor(0xFFFFFF);
        // The aim line runs from the middle of the player's column up to the stack top that
        // getStackTopY reports for that column.
        g.drawLine(x + (b.blockWidth >> 1), y, x + (b.blockWidth >> 1), b.getStackTopY(column));
        // Held blocks are drawn from the last to the first, each 4 pixels higher, so block 0 ends
        // lowest and on top: with blockHeight 20 and y 300, block 0 sits at 280 and block 2 at
        // 272.
        for (int i = IntArrays.size(b.columnQueue) - 1; i >= 0; i--) {
            b.paintBlock(g, IntArrays.get(b.columnQueue, i), x, y - b.blockHeight - i * 4);
        }
        Assets.playerSprite.setPosition(x, y);
        Assets.playerSprite.paint(g);
        ItemDrops.instance.paint(g);
        ScorePopups.instance.paint(g);
        Resources r = GameMidlet.resources;
        g.setFont(Fonts.regular);
        g.setColor(0xFFFFFF);
        g.drawString(r.get(Resources.SCORE) + " " + GameContext.instance.score, 2, 2, Graphics.TOP | Graphics.LEFT);
        GameMidlet.instance.drawLevel(g, GameContext.instance.level);
        // At 60 ms a tick, 100 ticks make 6000 ms, shown as 6 seconds.
        int seconds = Clock.instance.time * Clock.PERIOD / 1000;
        GameMidlet.instance.drawHud(g, seconds);
        g.drawString(Integer.toString(seconds), Screen.width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        String message = null;
        // Pause wins over game over, which wins over the level message, so only one bar is ever
        // drawn.
        if (state == GameMidlet.statePaused) {
            message = r.get(Resources.PAUSED);
        } else if (state == GameMidlet.stateOver) {
            message = r.get(Resources.GAME_OVER);
        } else if (messageTicks > 0) {
            message = r.get(Resources.LEVEL) + " " + GameContext.instance.level;
        }
        if (message != null) {
            int h = Fonts.regular.getHeight() + 6;
            GameMidlet.instance.drawBar(g, 20, (Screen.height - h) >> 1, Screen.width - 40, h);
            g.drawString(message, Screen.width >> 1, ((Screen.height - h) >> 1) + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
