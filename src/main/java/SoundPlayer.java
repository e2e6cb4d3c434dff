/*
 * Plays fixed tune byte arrays through the Nokia Sound API, ranked by priority, and starts short
 * vibrations. Every play method goes through playTune. playTune stays silent unless disabled is
 * false and Settings reports sound on. playSong clears disabled only for its own call, so it can
 * sound while other tunes are muted.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {
    /**
     * When true, playTune stays silent. stopAll() sets it through setDisabled(true), and disable()
     * clears it.
     */
    private volatile boolean disabled = true;
    private Sound player = null;
    /**
     * Priority of the tune last started; a playing tune gives way only to one of equal or higher
     * priority.
     */
    private volatile int prio = 0;
    private byte[] coinTune = new byte[] { 2, 74, 58, 64, 4, 0, 11, 28, 82, 4,
            32, -125, 48, 0 };
    private byte[] jumpTune = new byte[] { 2, 74, 58, 64, 4, 0, 17, 28, -125,
            -112, 33, 3, 16, 33, 68, -102, -120, 0 };
    private byte[] alertTune = new byte[] { 2, 74, 58, 64, 4, 0, '\u0019', 28,
            -126, 40, 32, -62, 48, 33, 2, 48, 33, 2, 48, 33, 4, -111, 64, 0 };

    private byte[] songTune = new byte[] { 2, 74, 58, 64, 4, 0, 127, 28, 105,
            4, 24, 93, -124, 32, 93, -124, 32, 85, -124, 32, 85, -124, 32, 78,
            36, 32, 66, -124, -48, 65, -124, -104, 66, 8, 56, -62, 16, 73, 38,
            16, -127, 54, 16, -127, 86, 16, -126, 13, 36, -125, 8, 64, -45, 8,
            64, -45, 8, 64, -29, 8, 65, 36, -104, 66, 4, -40, 66, 8, 52, -62,
            16, 52, -126, 12, 73, -90, -112, -127, -90, 16, 65, -120, 16, 65,
            8, 23, -127, 4, 16, -127, 88, 16, 65, 8, 19, 32, 0 };

    public boolean isAvailable() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    private synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void stopAll() {
        setDisabled(true);
        stopSound();
        DeviceControl.stopVibra();
    }

    public void disable() {
        this.setDisabled(false);
    }

    private void stopSound() {
        if (player != null)
            player.stop();
    }

    private void playTune(int p, byte[] tune, int loop) {
        if (!disabled && this.isAvailable() && Settings.isSoundOn()) {
            try {
                // getState() 0 is the Nokia playing state, so a fresh Sound is built when nothing
                // plays. While a tune plays, a jump (5) gives way to a coin (6), but an alert (4)
                // is dropped.
                if (player == null || player.getState() != 0) {
                    player = new Sound(tune, 1);
                    player.setGain(128);
                    player.play(loop);
                    prio = p;
                } else if (p >= prio) {
                    this.stopSound();
                    player.init(tune, 1);
                    player.play(loop);
                    prio = p;
                }
            } catch (Exception e) {
                // Any failure drops the priority to 0, so the next tune is not held back.
                prio = 0;
            }
        }

    }

    public void playJump() {
        this.playTune(5, jumpTune, 1);
    }

    public void playCoin() {
        this.playTune(6, coinTune, 1);
    }

    public void playAlert() {
        this.playTune(4, alertTune, 2);
    }

    public void playSong() {
        boolean wasDisabled = disabled;
        disabled = false;
        this.playTune(4, songTune, 0);
        disabled = wasDisabled;
    }

    public void halt() {
        this.stopSound();
    }

    public void vibrate() {
        // Vibrates only when Settings has vibration on, and any exception from the vibrator is
        // ignored.
        if (Settings.isVibrationOn()) {
            try {
                DeviceControl.startVibra(100, 50L);
            } catch (Exception e) {
            }
        }

    }
}
