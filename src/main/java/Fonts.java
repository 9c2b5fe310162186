/*
 * Holds the small plain system font that the screens draw their text with.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    public static Font regular = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
