/*
 * Keeps falling items in a Vector. tick moves each item down 4 pixels. Once an item's bottom
 * reaches the top of the player sprite, tick removes it, and if its centre lies over the player's
 * column, sets the score multiplier to its kind plus one, with a sound and a popup. paint draws
 * each item with the sprite frame of its kind.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* Items that fall from destroyed blocks; the player catches one under it. */
public final class ItemDrops {
    public static ItemDrops instance;

    public int width;

    // each an int[] { x, y, kind }, x and y on the board
    private Vector items = new Vector();

    public ItemDrops() {
        instance = this;
        width = Assets.itemSprite.getWidth();
    }

    public final void spawn(int x, int y, int kind) {
        items.addElement(new int[] { x, y, kind });
    }

    public final void tick() {
        Blocks b = Blocks.getInstance();
        int playerTop = Screen.height - Assets.playerSprite.getHeight();
        // Walks backwards so removing an element does not skip the next one.
        for (int i = items.size() - 1; i >= 0; i--) {
            int[] item = (int[]) items.elementAt(i);
            item[1] += 4;
            if (b.boardTop + item[1] + Assets.itemSprite.getHeight() < playerTop) {
                continue;
            }
            items.removeElementAt(i);
            // The column is taken from the item's centre: with width 16, x 40 and blocks 20 wide,
            // (40+8)/20 gives column 2.
            if ((item[0] + (width >> 1)) / b.blockWidth == GameMain.instance.column) {
                GameMain.instance.scoreMultiplier = item[2] + 1;
                GameMidlet.soundPlayer.play(5, 1);
                ScorePopups.instance.show(item[0], item[1], "x" + (item[2] + 1));
            }
        }
    }

    public final void paint(Graphics g) {
        for (int i = items.size() - 1; i >= 0; i--) {
            int[] item = (int[]) items.elementAt(i);
            Assets.itemSprite.setFrame(item[2]);
            Assets.itemSprite.setPosition(Blocks.stackOffsetX + item[0], Blocks.getInstance().boardTop + item[1]);
            Assets.itemSprite.paint(g);
        }
    }
}
