/**
 * The two switches of the settings menu. Both are on at start.
 */
public class Settings {
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void toggleSound() {
        soundOn = !soundOn;
    }

    public static void toggleVibration() {
        vibrationOn = !vibrationOn;
    }
}
