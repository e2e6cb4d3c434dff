import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves a three-wagon train along the track. laneA is the head and laneB and laneC are body
 * wagons, each following the one ahead.
 */
public class Runner {
    private Image sprite = null;
    private Wagon laneA = null;
    private Wagon laneB = null;
    private Wagon laneC = null;
    private TrainGame board;
    public SoundPlayer sound;
    private RailTrack track;
    private LandMap rules;
    private int lane;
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

    public Runner(Image img, int lane2) {
        sprite = img;
        lane = lane2;
    }

    public void attach(TrainGame b, SoundPlayer p, RailTrack t, LandMap r) {
        board = b;
        track = t;
        sound = p;
        rules = r;
    }

    public void start() {
        // No wagon moves for restartDelay frames, 70, after start or restart.
        countdown = restartDelay;
        computeSpacing();
        board.frameCount = 0;
        finished = false;
        blocked = false;
        // moves must be 0 before the wagons are built, because each Wagon constructor takes one
        // count, giving the head 0 and the bodies -1 and -2.
        moves = 0;
        laneA = laneB = laneC = null;

        Cell cell = rules.getEndCell();
        int col = cell.col;
        int row = cell.row;

        // The head sits two columns right of the end cell, with the bodies trailing to its left.
        laneA = new Wagon(this, new Cell(col + 2, row), Wagon.TYPE_TRAIN_HEAD,
                track, 0);
        laneB = new Wagon(this, new Cell(col + 1, row), Wagon.TYPE_TRAIN_BODY,
                track, 0);
        laneC = new Wagon(this, new Cell(col, row), Wagon.TYPE_TRAIN_BODY,
                track, 0);
    }

    public void restart() {
        countdown = restartDelay;
        computeSpacing();
        board.frameCount = 0;
        finished = false;
        blocked = false;
        moves = 0;

        // Resetting in A, B, C order hands out 0, -1, -2 again, matching start().
        laneA.reset();
        laneB.reset();
        laneC.reset();
    }

    public void setRemaining(int i) {
        remaining = i;
    }

    public void update() {
        if (countdown > 1) {
            countdown--;
            return;
        }
        // On the last countdown frame frameCount is zeroed, so the first slide starts from the
        // wagon's own cell.
        if (countdown == 1) {
            countdown--;
            board.frameCount = 0;
        }

        if (finished)
            advanceTurn();
        else {
            if (board.frameCount != (board.frameDelay >> 4) - 1)
                return;
            // Order matters. A body copies the current cell of the wagon ahead, so B must run
            // after A has moved, and C after B.
            laneA.advance(laneB, track, rules);
            laneB.advance(laneA, track, rules);
            laneC.advance(laneB, track, rules);
        }
    }

    public boolean isFinished() {
        return countdown == 0;
    }

    public void paint(Graphics g) {

        if (laneA != null)
            laneA.paint(g, board, sprite);
        if (laneB != null)
            laneB.paint(g, board, sprite);
        if (laneC != null)
            laneC.paint(g, board, sprite);
    }

    public void computeSpacing() {
        // Pixels per frame, scaled by 8. With TILE 8 and frameDelay 64 this gives 16, and paint
        // shifts by frameCount*16>>3, which is 0, 2, 4, 6 pixels. frameDelay must be at least 16
        // or this divides by zero.
        spacing = board.TILE * 8 / (board.frameDelay >> 4);
        spacingY = board.TILE * 8 / (board.frameDelay >> 4);
    }

    /**
     * 1 selects the head, 2 the middle wagon, and any other value the last.
     */
    public Cell getLaneFrom(int lane2) {
        switch (lane2) {
        case 1:
            return laneA.getPosition();
        case 2:
            return laneB.getPosition();
        default:
            return laneC.getPosition();
        }
    }

    public Cell getLaneTo(int lane2) {
        switch (lane2) {
        case 1:
            return laneA.getNext();
        case 2:
            return laneB.getNext();
        default:
            return laneC.getNext();
        }
    }

    public void clearLanes() {
        laneA = laneB = laneC = null;
    }

    private void advanceTurn() {
        // Sound and vibration happen only on the first call, because blocked is set until all
        // wagons have finished.
        if (!blocked) {
            sound.playJump();
            sound.vibrate();
        }
        // Wagon.paint raises movesLeft while blocked. Once all three reach 2, one is taken from
        // remaining and the board is asked to reset.
        if (laneA.movesLeft >= 2 && laneB.movesLeft >= 2
                && laneC.movesLeft >= 2) {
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
