/*
 * Reads /texts.txt as UTF-8 once, splitting on newlines and dropping carriage returns, and keeps
 * the lines in order so the constants index them. STAGE_NAMES and STAGE_TEXTS are first indices,
 * to which a stage number is added.
 */
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/* The game's texts, one a line of /texts.txt. */
public final class Resources {
    static final int NEW_GAME = 0;

    static final int CONTINUE = 1;

    static final int SOUND = 2;

    static final int VIBRATION = 3;

    static final int ON = 4;

    static final int OFF = 5;

    static final int STAGE_NAMES = 6;

    static final int STAGE_TEXTS = 9;

    static final int SCORE = 12;

    static final int LEVEL = 13;

    static final int PAUSED = 14;

    static final int GAME_OVER = 15;

    static final int COMBO = 16;

    private Vector texts = new Vector();

    public Resources() {
        try {
            Reader reader = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    texts.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a trailing newline is still kept, while an empty last line is
            // not.
            if (line.length() > 0) {
                texts.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            // A failed read is only logged, leaving the lines read so far.
            System.out.println(new StringBuffer().append("texts: ").append(e.toString()).toString());
        }
    }

    public final String get(int index) {
        return (String) texts.elementAt(index);
    }
}
