import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stored as three ints in this order: level, lives, toScore. That is 12 bytes, and save and
 * restore must keep the same order.
 */
public class GameSave {
    public int level;
    public int lives;
    public int toScore;

    public GameSave() {
    }

    public void restore(DataInputStream in) throws IOException {
        System.out.println("restoring ....");
        level = in.readInt();
        System.out.println("level = " + level);
        lives = in.readInt();
        System.out.println("lives = " + lives);
        toScore = in.readInt();
        System.out.println("toScore = " + toScore);
    }

    public void save(DataOutputStream out) throws IOException {
        // A null stream writes nothing and raises no exception.
        if (out == null) {
            System.out.println("NULL!!");
            return;
        }
        out.writeInt(level);
        out.writeInt(lives);
        out.writeInt(toScore);
        out.flush();
    }

}
