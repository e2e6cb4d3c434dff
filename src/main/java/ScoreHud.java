/*
 * Draws a bottom status bar of three icon-and-number pairs: the level number, runner.remaining,
 * and points plus bonus. It also keeps the points and bonus counters behind the last pair.
 * resetBonus fills the bonus to maxPoints, countDownBonus and decayBonus wear it down, and
 * addBonus banks what is left into points. attach() must run before paint(), which reads the board
 * and runner.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreHud {
    private Image icon;
    private int points;
    public int bonus;
    public final int maxPoints = 10000;
    public final int maxLives = 5;
    public final int startLevel = 1;
    private TrainGame board;
    private Runner runner;

    public ScoreHud(Image image) {
        icon = image;
    }

    public void attach(TrainGame game, Runner runner) {
        board = game;
        this.runner = runner;
    }

    public void paint(Graphics g) {
        StringBuffer buf = new StringBuffer("");

        if (icon == null)
            return;

        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Blacks out a strip one tile plus one pixel tall along the bottom of the screen.
        g.setColor(0x00000000);
        g.setFont(f);
        g.setClip(0, board.screenHeight - board.TILE - 1, board.screenWidth,
                board.screenHeight);
        g.fillRect(0, board.screenHeight - board.TILE - 1, board.screenWidth,
                board.screenHeight);

        // This is the left edge of the first pair. With screenWidth 128 and TILE 16 it is (64 - 64
        // + 16) >> 1 = 8, and each later pair starts two tiles and 2 pixels further right, at 42
        // and then 76.
        int offs = (board.screenWidth >> 1) - (board.TILE << 2) + board.TILE;

        offs = offs >> 1;

        int clipY = board.screenHeight - board.TILE - 1;

        int clipHeight = board.TILE;

        buf.append(":").append(board.getLevelNumber());

        // Each icon is one tile of a horizontal strip, shown by clipping to one tile and shifting
        // the strip left; this one shows tile 34, and the next two show tiles 2 and 32.
        g.setClip(offs, clipY, board.TILE, clipHeight);

        g.drawImage(icon, offs - board.TILE * 34, clipY,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(0, board.screenHeight - board.TILE - 1, board.screenWidth,
                board.screenHeight);
        g.setColor(0xf0f0f0);
        // The text sits 2 pixels right of its icon, bottom-aligned 2 pixels above the screen edge.
        g.drawString(buf.toString(), offs + board.TILE + 2,
                board.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);

        buf = null;
        buf = new StringBuffer("");
        buf.append(":").append(runner.remaining);

        offs = offs + (board.TILE << 1) + 2;
        clipHeight = board.TILE;
        g.setClip(offs, clipY, board.TILE, clipHeight);
        g.drawImage(icon, offs - (board.TILE << 1), clipY,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(0, board.screenHeight - board.TILE - 1, board.screenWidth,
                board.screenHeight);
        g.setColor(0xf0f0f0);
        g.drawString(buf.toString(), offs + board.TILE + 2,
                board.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);

        offs = offs + (board.TILE << 1) + 2;
        clipHeight = board.TILE;
        g.setClip(offs, clipY, board.TILE, clipHeight);
        g.drawImage(icon, offs - (board.TILE << 5), clipY,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(0, board.screenHeight - board.TILE - 1, board.screenWidth,
                board.screenHeight);

        buf = null;
        buf = new StringBuffer("");
        buf.append(":").append(points + bonus);
        // Still drawn in the light colour set for the previous label.
        g.drawString(buf.toString(), offs + board.TILE + 2,
                board.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    public void onStart() {
    }

    /**
     * Runs once per step, on the same last frame that Runner.update moves on.
     */
    public void countDownBonus() {
        if (board.frameCount != (board.frameDelay >> 4) - 1)
            return;

        // Nothing is taken once the bonus is used up or when a step lasts a single frame.
        if (bonus > 0 && (board.frameDelay >> 4) != 1)
            bonus--;
    }

    public void resetCounters() {
        points = 0;
        bonus = 0;
    }

    public void setPoints(int i) {
        points = i;
    }

    public void resetBonus() {
        bonus = maxPoints;
    }

    public void addBonus() {
        points += bonus;
    }

    public void decayBonus() {
        // Takes 5 per call and stops at zero, so a value of 3 becomes 0.
        if (bonus > 5)
            bonus -= 5;
        else
            bonus = 0;
    }

    public int getPoints() {
        return points;
    }

    public int getTotal() {
        return points + bonus;
    }

}
