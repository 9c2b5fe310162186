/*
 * Loads the art and draws the menu pieces that the screens share. A static initializer sizes the
 * menu bar from Screen and loads the menu art the first time the class is used, so Screen.width
 * and Screen.height must already be set by then. load(stage) fills the play sprites and release()
 * drops them again. Each strip image is cut by sprite() into equal frames placed side by side, and
 * a resource that cannot be read throws a RuntimeException naming the file.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* The art: the menu's, loaded once, and the play art of one stage, loaded by load(). */
public final class Assets {
    public static int barX;

    public static int barY;

    public static int barWidth;

    public static int barHeight;

    public static int titleHeight;

    public static int stagePictureWidth;

    public static Sprite stagePictures;

    private static Image menuImage;

    private static Sprite icons;

    public static Sprite background;

    public static Sprite blockSprite;

    public static Sprite spriteVertical;

    public static Sprite spriteHorizontal;

    public static Sprite spriteBomb;

    public static Sprite markedSprite;

    public static Sprite borderSprite;

    public static Sprite flashSprite;

    public static Sprite bombFlashSprite;

    public static Sprite itemSprite;

    public static Sprite playerSprite;

    public static Image cellImage;

    static {
        // The margin is one thirty-second of the width and is used on all four sides, so barY
        // copies it instead of being taken from the height: at 240x320 the bar starts at 7,7 and
        // is 226 by 306.
        barX = Screen.width >> 5;
        barY = barX;
        barWidth = Screen.width - (barX << 1);
        barHeight = Screen.height - (barY << 1);
        menuImage = image("/menu.png");
        stagePictures = sprite("/stages.png", 3);
        stagePictureWidth = stagePictures.getWidth();
        titleHeight = stagePictures.getHeight();
        icons = sprite("/icons.png", 10);
    }

    private static Image image(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    private static Sprite sprite(String name, int frames) {
        Image img = image(name);
        // Frames lie side by side, so each frame is the image width divided by the count, rounded
        // down: a 300 pixel strip with 10 frames gives 30 pixel frames.
        return new Sprite(img, img.getWidth() / frames, img.getHeight());
    }

    public static void load(int stage) {
        background = sprite("/top" + stage + ".png", 1);
        blockSprite = sprite("/blocks.png", 5);
        spriteVertical = sprite("/vertical.png", 3);
        spriteHorizontal = sprite("/horizontal.png", 3);
        spriteBomb = sprite("/bomb.png", 3);
        markedSprite = sprite("/marked.png", 3);
        borderSprite = sprite("/border.png", 2);
        flashSprite = sprite("/flash.png", 3);
        bombFlashSprite = sprite("/bombflash.png", 3);
        itemSprite = sprite("/items.png", 5);
        playerSprite = sprite("/player.png", 1);
        cellImage = image("/cell.png");
    }

    public static void release() {
        // Only the play art is dropped. The menu image, stage pictures and icons stay loaded, so
        // load() must run again before GameMain paints the next game.
        background = blockSprite = spriteVertical = spriteHorizontal = spriteBomb = markedSprite = null;
        borderSprite = flashSprite = bombFlashSprite = itemSprite = playerSprite = null;
        cellImage = null;
    }

    public static void drawBackground(Graphics g) {
        g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrame(Graphics g) {
        g.setColor(0x8080C0);
        // drawRect covers width plus one pixels, so this outline runs from 1 to width minus 2, one
        // pixel inside each edge.
        g.drawRect(1, 1, Screen.width - 3, Screen.height - 3);
    }

    public static void drawPanel(int x, int y, int w, int h, Graphics g) {
        g.setColor(0x202040);
        g.fillRect(x, y, w, h);
        g.setColor(0x8080C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // an arrow under the text: there is more of it
    public static void drawOverlay(Graphics g) {
        int x = Screen.width >> 1;
        int y = barY + barHeight - 8;
        g.setColor(0xFFFFFF);
        g.fillTriangle(x - 4, y, x + 4, y, x, y + 5);
    }

    public static void drawIcon(int n, Graphics g) {
        // n must be a frame of the 10-frame icon strip, 0 to 9, or setFrame throws; the icon sits
        // 36 pixels in from the right edge.
        icons.setFrame(n);
        icons.setPosition(Screen.width - 36, 2);
        icons.paint(g);
    }

    public static void drawLevelText(int level, Graphics g) {
        g.setFont(Fonts.regular);
        g.setColor(0xFFFFFF);
        g.drawString(GameMidlet.resources.get(Resources.LEVEL) + " " + level, Screen.width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
    }
}
