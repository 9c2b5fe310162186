import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

/* Loads the game for the stage picked on GameScreen, or the saved one when no GameScreen is up, and shows it. */
public final class BackgroundLoader extends Thread {
    public void run() {
        LoadTracker.beginLoad("> BackgroundLoader.run()");
        GameScreen screen = GameMidlet.gameScreen;
        DataInputStream save = screen == null ? GameContext.openSave() : null;
        try {
            new GameMain(save == null ? screen.stage : save.readInt());
            Blocks.getInstance().loadResources();
            new ItemDrops();
            new ScorePopups();
            if (save == null) {
                GameContext.instance.startLevel(1);
            } else {
                GameContext.instance.load(save);
            }
            GameMidlet.clearGameScreen();
            Clock.current = GameMain.instance;
            Display.getDisplay(GameMidlet.instance).setCurrent(Clock.instance);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LoadTracker.endLoad("< BackgroundLoader.run()");
    }
}
