/*
 * Starts the game and holds its shared objects. The constructor builds the resources and the text
 * wrapper, loads the settings, then loads six sounds into a one-slot SoundPlayer and mutes or
 * unmutes it from the saved sound setting. startApp shows a single Clock menu screen that is
 * reused across resumes. pauseApp pauses Clock.current, and destroyApp silences sound. The
 * GameScreen is created lazily by showGameScreen and dropped by returnToMenu or clearGameScreen.
 * The GameScreen calls back into the paint helpers here to draw its frame, bar and level text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    private static Clock menuScreen = null;

    public static Resources resources = null;

    public static TextWrapper textHelper = null;

    public static GameScreen gameScreen = null;

    /**
     * Index i of soundFiles, soundTypes and soundChannels describes one sound. The type picks
     * SoundPlayer's MIME entry: 0 is MIDI and 1 is WAV. The channel code goes through
     * SoundPlayer's low-bit test, so 4 and 0 both land on slot 0 and every sound here shares that
     * one slot.
     */
    private static final String[] soundFiles = {
        "/menu.mid", "/completed.wav", "/failed.wav", "/explo.wav", "/bonus.wav", "/coins.wav"
    };

    private static final byte[] soundTypes = { 0, 1, 1, 1, 1, 1 };

    private static final byte[] soundChannels = { 4, 0, 0, 0, 0, 0 };

    public static int stateIdle = 0;

    public static int stateRunning = 1;

    public static int statePaused = 2;

    public static int stateOver = 4;

    public static SoundPlayer soundPlayer = null;

    /**
     * SettingsStore.load must run before setEnabled, because setEnabled reads soundOn, which load
     * fills in or sets to its default.
     */
    public GameMidlet() {
        instance = this;
        resources = new Resources();
        textHelper = new TextWrapper();
        SettingsStore.load();
        soundPlayer = new SoundPlayer(1);
        soundPlayer.loadSounds(soundFiles, soundTypes, soundChannels);
        soundPlayer.setEnabled(SettingsStore.soundOn);
    }

    public void startApp() {
        try {
            // The menu screen is created only on the first start, so a resume shows the same
            // instance again.
            if (menuScreen == null) {
                menuScreen = new Clock();
            }
            Display.getDisplay(instance).setCurrent(menuScreen);
        } catch (Throwable t) {
            // Any Throwable during startup is printed instead of being thrown out of the lifecycle
            // call.
            System.out.println(new StringBuffer().append("C: ").append(t.toString()).toString());
        }
    }

    public void pauseApp() {
        try {
            // Clock.current may be unset or fail to pause; the exception is swallowed so pausing
            // never throws.
            Clock.current.pause();
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean unconditional) {
        // Disabling the player also stops every channel through stopAll.
        soundPlayer.setEnabled(false);
    }

    static void startBackgroundLoad() {
        BackgroundLoader loader = new BackgroundLoader();
        loader.start();
    }

    /**
     * The screen is built once and reused afterwards; show=false only prepares it. The content
     * width leaves barX on each side, so with barX 10 and a 240-pixel screen it is 240 - 20 = 220.
     */
    public final void showGameScreen(boolean show) {
        if (gameScreen == null) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            gameScreen = new GameScreen("3in1", this, font, Math.abs(GameFlags.offsetX), Math.abs(GameFlags.offsetY), 3, Assets.barX, Assets.barY + Assets.titleHeight + 20, Screen.width - (Assets.barX << 1), Assets.barHeight - Assets.titleHeight - 30, Screen.width, Screen.height);
            gameScreen.setContentTop(Assets.titleHeight + Assets.barY + 10);
        }
        if (show) {
            Display.getDisplay(instance).setCurrent(gameScreen);
            gameScreen.activate();
        }
    }

    public static void clearGameScreen() {
        gameScreen = null;
        System.gc();
    }

    public final void paintGame(Graphics g, GameScreen screen) {
        Assets.drawBackground(g);
        Assets.drawFrame(g);
        Assets.drawPanel(Assets.barX, Assets.barY, Assets.barWidth, Assets.barHeight, g);
        // Only stages 0 to 2 change the picture frame; any other stage keeps whatever frame was
        // last set.
        if (screen.stage == 0) {
            Assets.stagePictures.setFrame(0);
        }
        if (screen.stage == 1) {
            Assets.stagePictures.setFrame(1);
        }
        if (screen.stage == 2) {
            Assets.stagePictures.setFrame(2);
        }
        // Centres the picture horizontally: (width - pictureWidth) >> 1 is half the spare width.
        Assets.stagePictures.setPosition((Screen.width - Assets.stagePictureWidth) >> 1, Assets.barY + 10);
        Assets.stagePictures.paint(g);
        if (screen.hasOverlay()) {
            Assets.drawOverlay(g);
        }
        g.setColor(0);
        // Leaves the colour black and the clip at the full screen so that later drawing is not
        // limited by a clip set earlier.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    public final void drawBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        // The fill starts 2 pixels below y, and the red border sits 1 pixel outside it
        // horizontally. The method ends with the colour set to white for the caller's text.
        g.fillRect(x, y + 2, w, h - 3);
        g.setColor(0xFF0000);
        g.drawRect(x - 1, y + 1, w + 1, h - 2);
        g.setColor(0xFFFFFF);
    }

    public final void drawBackdrop(Graphics g, int x, int y, int w, int h, boolean filled) {
        if (filled) {
            g.setColor(0);
            // The fill ignores x and always uses a 3-pixel inset on each side, so its width is w -
            // 6.
            g.fillRect(3, y, w - 6, h);
        }
        g.setColor(0xFFFFFF);
    }

    public final void returnToMenu() {
        // Switches the display back to the menu before dropping the game screen reference, then
        // asks for a collection so the screen's memory can be reclaimed.
        Display.getDisplay(instance).setCurrent(menuScreen);
        gameScreen = null;
        System.gc();
    }

    public final void drawHud(Graphics g, int seconds) {
        Assets.drawIcon(9, g);
    }

    public final void drawLevel(Graphics g, int level) {
        Assets.drawLevelText(level, g);
    }
}
