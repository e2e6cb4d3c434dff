import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stored as three ints in this order: level, lives, score. That is 12 bytes, and save and
 * restore must keep the same order.
 */
public class GameSave {
    public int level;
    public int lives;
    public int score;

    public GameSave() {
    }

    public void restore(DataInputStream in) throws IOException {
        System.out.println("restoring ....");
        level = in.readInt();
        System.out.println("level = " + level);
        lives = in.readInt();
        System.out.println("lives = " + lives);
        score = in.readInt();
        System.out.println("score = " + score);
    }

    public void save(DataOutputStream out) throws IOException {
        // A null stream writes nothing and raises no exception.
        if (out == null) {
            System.out.println("NULL!!");
            return;
        }
        out.writeInt(level);
        out.writeInt(lives);
        out.writeInt(score);
        out.flush();
    }

}
