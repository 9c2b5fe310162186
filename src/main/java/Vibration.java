/*
 * Vibrates the device for durationMs through the MIDlet's Display when the vibration setting is
 * on, ignoring any failure.
 */
import javax.microedition.lcdui.Display;

public final class Vibration {
    public static void vibrate(int durationMs) {
        if (!SettingsStore.vibrationOn) {
            return;
        }
        try {
            Display.getDisplay(GameMidlet.instance).vibrate(durationMs);
        } catch (Throwable t) {
        }
    }
}
