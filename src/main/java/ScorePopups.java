/*
 * Keeps two parallel Vectors, texts and places, which are added to and removed from at the same
 * index. show turns a board spot into screen coordinates and gives it 16 ticks. tick lifts each
 * popup one pixel a tick until its ticks run out, then drops both entries. paint draws each text
 * centred on its spot in yellow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* Texts that rise from a spot of the board for about a second. */
public final class ScorePopups {
    public static ScorePopups instance;

    private Vector texts = new Vector();

    // each an int[] { x, y, ticks left }, on the screen
    private Vector places = new Vector();

    public ScorePopups() {
        instance = this;
    }

    public final void showCombo(int n) {
        Blocks b = Blocks.getInstance();
        GameMidlet.soundPlayer.play(4, 1);
        // The combo text is placed four block widths right and four block heights down on the
        // board.
        show(b.blockWidth << 2, b.blockHeight << 2, GameMidlet.resources.get(Resources.COMBO) + " " + n);
    }

    public final void showPoints(int x, int y, int points) {
        show(x, y, Integer.toString(points));
    }

    public final void showMultipliedPoints(int x, int y, int multiplier, int points) {
        show(x, y, points + " x" + multiplier);
    }

    // x and y on the board
    final void show(int x, int y, String text) {
        texts.addElement(text);
        places.addElement(new int[] { Blocks.stackOffsetX + x, Blocks.getInstance().boardTop + y, 16 });
    }

    public final void tick() {
        // Walks backwards so each removal leaves the lower indices of both Vectors in step.
        for (int i = places.size() - 1; i >= 0; i--) {
            int[] place = (int[]) places.elementAt(i);
            place[1]--;
            if (--place[2] <= 0) {
                places.removeElementAt(i);
                texts.removeElementAt(i);
            }
        }
    }

    public final void paint(Graphics g) {
        g.setFont(Fonts.regular);
        g.setColor(0xFFFF40);
        for (int i = places.size() - 1; i >= 0; i--) {
            int[] place = (int[]) places.elementAt(i);
            g.drawString((String) texts.elementAt(i), place[0], place[1], Graphics.TOP | Graphics.HCENTER);
        }
    }
}
