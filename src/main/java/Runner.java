/*
 * Drives a train of three wagons through a level. start() builds them from the land map's end
 * cell, with the head two columns to its right and the tail on it, and restart() puts the same
 * wagons back. update() first waits out restartDelay frames, then moves head, middle and tail on
 * the last frame of each step. Once a wagon sets finished, every later update runs advanceTurn
 * instead. attach() must come before start(), because start() reads board and land.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves a three-wagon train along the track. head is the head wagon and middle and tail are body
 * wagons, each following the one ahead.
 */
public class Runner {
    private Image sprite = null;
    private Wagon head = null;
    private Wagon middle = null;
    private Wagon tail = null;
    private TrainGame board;
    public SoundPlayer sound;
    private RailTrack track;
    private LandMap land;
    private int startLives;
    /**
     * Set by the first advanceTurn that finds a wagon under two moves left; from then on each
     * Wagon.paint call raises that wagon's movesLeft by one.
     */
    private boolean blocked;
    private int moves;

    public int spacing;
    public int spacingY;
    public int remaining;

    private int countdown;
    public final int restartDelay = 70;
    public final int startRow = 0;
    public final int width = 1;
    public boolean finished;

    public Runner(Image img, int startLives) {
        sprite = img;
        this.startLives = startLives;
    }

    public void attach(TrainGame b, SoundPlayer p, RailTrack t, LandMap r) {
        board = b;
        track = t;
        sound = p;
        land = r;
    }

    public void start() {
        countdown = restartDelay;
        computeSpacing();
        board.frameCount = 0;
        finished = false;
        blocked = false;
        moves = 0;
        head = middle = tail = null;

        Cell cell = land.getEndCell();
        int col = cell.col;
        int row = cell.row;

        head = new Wagon(this, new Cell(col + 2, row), Wagon.TYPE_TRAIN_HEAD,
                track, 0);
        middle = new Wagon(this, new Cell(col + 1, row), Wagon.TYPE_TRAIN_BODY,
                track, 0);
        tail = new Wagon(this, new Cell(col, row), Wagon.TYPE_TRAIN_BODY,
                track, 0);
    }

    public void restart() {
        countdown = restartDelay;
        computeSpacing();
        board.frameCount = 0;
        finished = false;
        blocked = false;
        moves = 0;

        // Resetting head, middle, tail in order hands out 0, -1, -2 again, matching start().
        head.reset();
        middle.reset();
        tail.reset();
    }

    public void setRemaining(int i) {
        remaining = i;
    }

    /**
     * Nothing moves while countdown is above 1. On 1, frameCount is cleared so motion begins on a
     * fresh step, and countdown then stays at 0.
     */
    public void update() {
        if (countdown > 1) {
            countdown--;
            return;
        }
        if (countdown == 1) {
            countdown--;
            board.frameCount = 0;
        }

        if (finished)
            advanceTurn();
        else {
            // For example, frameDelay 64 gives frameDelay >> 4 = 4, so the wagons advance when
            // frameCount is 3.
            if (board.frameCount != (board.frameDelay >> 4) - 1)
                return;
            // Order matters. A body copies the current cell of the wagon ahead, so middle must run
            // after head has moved, and tail after middle.
            head.advance(middle, track, land);
            middle.advance(head, track, land);
            tail.advance(middle, track, land);
        }
    }

    /**
     * Reports the end of the start delay, not the finished field.
     */
    public boolean isFinished() {
        return countdown == 0;
    }

    public void paint(Graphics g) {

        if (head != null)
            head.paint(g, board, sprite);
        if (middle != null)
            middle.paint(g, board, sprite);
        if (tail != null)
            tail.paint(g, board, sprite);
    }

    /**
     * Pixels per frame in eighths, read by Wagon.paint: TILE 16 and frameDelay 64 give 16 * 8 / 4
     * = 32, that is 4 pixels a frame, so a wagon crosses one tile in four frames. frameDelay must
     * be at least 16 or the divisor is 0.
     */
    public void computeSpacing() {
        spacing = board.TILE * 8 / (board.frameDelay >> 4);
        spacingY = board.TILE * 8 / (board.frameDelay >> 4);
    }

    /**
     * 1 picks the head, 2 the middle and any other value the tail; the wagons are null after
     * clearWagons until start runs.
     */
    public Cell getWagonFrom(int wagon) {
        switch (wagon) {
        case 1:
            return head.getPosition();
        case 2:
            return middle.getPosition();
        default:
            return tail.getPosition();
        }
    }

    public Cell getWagonTo(int wagon) {
        switch (wagon) {
        case 1:
            return head.getNext();
        case 2:
            return middle.getNext();
        default:
            return tail.getNext();
        }
    }

    public void clearWagons() {
        head = middle = tail = null;
    }

    /**
     * Sound and vibration fire only on the first call, and with the wagons built at 0, -1 and -2
     * that call sets blocked. Paint then raises each movesLeft until all three reach 2, and from
     * then on each call decrements remaining and flags board.resetPending.
     */
    private void advanceTurn() {
        if (!blocked) {
            sound.playJump();
            sound.vibrate();
        }
        if (head.movesLeft >= 2 && middle.movesLeft >= 2
                && tail.movesLeft >= 2) {
            remaining--;
            board.resetPending = true;
        } else {
            blocked = true;
        }
    }

    // Hands out the current counter to a wagon and counts down for the next one.
    public static int takeMoves(Runner r) {
        return r.moves--;
    }

    public static boolean isBlocked(Runner r) {
        return r.blocked;
    }

    public static int getCountdown(Runner r) {
        return r.countdown;
    }

    public static TrainGame getBoard(Runner r) {
        return r.board;
    }

    public static RailTrack getTrack(Runner r) {
        return r.track;
    }
}
