/*
 * Shows one stage at a time for the player to pick. LEFT and RIGHT step through stageCount stages
 * with wraparound, UP and DOWN scroll the wrapped description, FIRE starts the background load,
 * and the pound key returns to the menu. activate rewraps the stage's text from Resources and
 * resets the scroll. paint draws the game behind, a backdrop, the title line, and the lines from
 * scroll onward.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* The stage picker: a stage's picture, name and wrapped description. */
public final class GameScreen extends Canvas {
    public int stage;

    private String title;

    private GameMidlet midlet;

    private Font font;

    private int marginX;

    private int marginY;

    private int stageCount;

    private int textX;

    private int textY;

    private int textWidth;

    private int textHeight;

    private int screenWidth;

    private int contentTop;

    private int scroll;

    Vector lines;

    public GameScreen(String title, GameMidlet midlet, Font font, int marginX, int marginY, int stageCount, int textX, int textY, int textWidth, int textHeight, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.title = title;
        this.midlet = midlet;
        this.font = font;
        this.marginX = marginX;
        this.marginY = marginY;
        this.stageCount = stageCount;
        this.textX = textX;
        this.textY = textY;
        this.textWidth = textWidth;
        this.textHeight = textHeight;
        this.screenWidth = screenWidth;
        activate();
    }

    public final void setContentTop(int y) {
        contentTop = y;
    }

    public final void activate() {
        GameMidlet.textHelper.reset();
        // The wrap width leaves marginX on both sides, and the text index is STAGE_TEXTS plus
        // stage.
        lines = GameMidlet.textHelper.wrapText(GameMidlet.resources.get(Resources.STAGE_TEXTS + stage), textWidth - (marginX << 1));
        scroll = 0;
        repaint();
    }

    public final boolean hasOverlay() {
        // True while more lines remain than fit in the box. With 12 lines, scroll 0, a box of 100
        // px less margins of 2×5, and a 15 px font, (100−10)/15 = 6, and 12−2−0 = 10 > 6.
        return lines.size() - 2 - scroll > (textHeight - (marginY << 1)) / Fonts.regular.getHeight();
    }

    protected void paint(Graphics g) {
        midlet.paintGame(g, this);
        midlet.drawBackdrop(g, textX, textY, screenWidth, textHeight, true);
        g.setFont(font);
        g.drawString(title + " - " + GameMidlet.resources.get(Resources.STAGE_NAMES + stage), screenWidth >> 1, contentTop, Graphics.TOP | Graphics.HCENTER);
        GameMidlet.textHelper.drawLines(lines, scroll, textX + marginX, textY + marginY, textWidth - (marginX << 1), textHeight - (marginY << 1), g);
    }

    protected void keyPressed(int keyCode) {
        // Pound is checked before getGameAction, so it returns to the menu whatever game action it
        // also maps to.
        if (keyCode == KEY_POUND) {
            midlet.returnToMenu();
            return;
        }
        int action = getGameAction(keyCode);
        if (action == LEFT || action == RIGHT) {
            // Adding stageCount − 1 instead of subtracting 1 keeps the result non-negative: with 3
            // stages, LEFT from 0 gives 2.
            stage = (stage + (action == LEFT ? stageCount - 1 : 1)) % stageCount;
            activate();
        } else if (action == UP && scroll > 0) {
            scroll--;
        } else if (action == DOWN && hasOverlay()) {
            scroll++;
        } else if (action == FIRE) {
            GameMidlet.startBackgroundLoad();
        }
        repaint();
    }
}
