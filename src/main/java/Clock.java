/*
 * Runs the menu and drives play from one full-screen canvas. A thread started by the constructor
 * ticks the current GameMain every PERIOD milliseconds and then asks for a repaint. paint and
 * keyPressed pass straight to the game, or draw and steer the menu list when current is null. The
 * tick, paint, keyPressed, showMenu and hideNotify all hold the Clock's own lock, so a tick never
 * overlaps a key press or a frame being drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The full-screen canvas: it shows the menu, and while a game is played
 * its thread ticks the game and its paint and keys go to the game.
 */
public final class Clock extends Canvas implements Runnable {
    public static Clock instance;

    public static GameMain current = null;

    // milliseconds between ticks
    public static final int PERIOD = 60;

    public int time;

    public int frame;

    private int[] entries = new int[4];

    private int entryCount;

    private int selected;

    public Clock() {
        instance = this;
        setFullScreenMode(true);
        // Screen is filled here, after the switch to full screen, and this has to happen before
        // Assets is first touched, because Assets sizes its bar from Screen when its class loads.
        Screen.width = getWidth();
        Screen.height = getHeight();
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                // The null check runs inside the lock, so GameMain's leave, which clears current
                // from a synchronized key press, cannot race a tick.
                if (current != null) {
                    current.tick();
                }
            }
            repaint();
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
            }
        }
    }

    // lists the entries, Continue only while a game is saved, and plays the menu music
    public final synchronized void showMenu() {
        entryCount = 0;
        entries[entryCount++] = Resources.NEW_GAME;
        // Continue is offered only when a save can be opened, so once the save is deleted the next
        // showMenu drops it and Sound moves up to index 1.
        if (GameContext.openSave() != null) {
            entries[entryCount++] = Resources.CONTINUE;
        }
        entries[entryCount++] = Resources.SOUND;
        entries[entryCount++] = Resources.VIBRATION;
        selected = 0;
        GameMidlet.soundPlayer.play(0, -1);
        repaint();
    }

    protected void showNotify() {
        if (current == null) {
            showMenu();
        }
    }

    protected synchronized void hideNotify() {
        GameMidlet.soundPlayer.stopAll();
    }

    private String label(int entry) {
        Resources r = GameMidlet.resources;
        if (entry != Resources.SOUND && entry != Resources.VIBRATION) {
            return r.get(entry);
        }
        boolean on = entry == Resources.SOUND ? SettingsStore.soundOn : SettingsStore.vibrationOn;
        return r.get(entry) + ": " + r.get(on ? Resources.ON : Resources.OFF);
    }

    protected synchronized void paint(Graphics g) {
        frame++;
        if (current != null) {
            current.paint(g);
            return;
        }
        Assets.drawBackground(g);
        Assets.drawFrame(g);
        Assets.drawPanel(Assets.barX, Assets.barY, Assets.barWidth, Assets.barHeight, g);
        g.setFont(Fonts.regular);
        int h = Fonts.regular.getHeight() + 6;
        // The list is centred vertically: with 4 entries and a 16 pixel font, h is 22, so on a 320
        // pixel screen the first entry sits at 116 and the title two rows higher at 72.
        int y = (Screen.height - entryCount * h) >> 1;
        g.setColor(0xFFFFFF);
        g.drawString("3in1", Screen.width >> 1, y - (h << 1), Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < entryCount; i++) {
            g.setColor(0xA0A0C0);
            if (i == selected) {
                GameMidlet.instance.drawBar(g, Assets.barX + 10, y, Assets.barWidth - 20, h);
            }
            g.drawString(label(entries[i]), Screen.width >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
            y += h;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (current != null) {
            current.keyPressed(keyCode, action);
            return;
        }
        if (action == UP) {
            // Adding entryCount before the remainder keeps the index from going negative: from 0
            // with 4 entries, UP gives 3.
            selected = (selected + entryCount - 1) % entryCount;
        } else if (action == DOWN) {
            selected = (selected + 1) % entryCount;
        } else if (action == FIRE) {
            int entry = entries[selected];
            if (entry == Resources.NEW_GAME) {
                GameMidlet.instance.showGameScreen(true);
            } else if (entry == Resources.CONTINUE) {
                GameMidlet.startBackgroundLoad();
            } else {
                if (entry == Resources.SOUND) {
                    SettingsStore.soundOn = !SettingsStore.soundOn;
                    GameMidlet.soundPlayer.setEnabled(SettingsStore.soundOn);
                    // Sound 0 is played again right after sound is enabled, so it starts at once
                    // when sound is turned back on.
                    GameMidlet.soundPlayer.play(0, -1);
                } else {
                    SettingsStore.vibrationOn = !SettingsStore.vibrationOn;
                }
                SettingsStore.save();
            }
        }
        repaint();
    }
}
