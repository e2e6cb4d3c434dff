/*
 * One wagon of the train: the cell it stands on, the cell it heads for, a sprite frame and a
 * movesLeft count. advance() steps it one cell. paint() slides it between the two cells and picks
 * a tile of the sprite strip from its type and frame. advanceFrame() then turns the frame to suit
 * the road type under it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Wagon {
    public static final int TYPE_TRAIN_HEAD = 1;
    public static final int TYPE_TRAIN_BODY = 0;
    private int type;
    private Cell position;
    private Cell next;
    private int startCol;
    private int startRow;
    private int nextStartCol;
    private int nextStartRow;
    private int frame;
    private int startFrame;
    private int frameTimer;
    public int movesLeft;
    private final Runner runner;

    public Wagon(Runner r, Cell cell, int type, RailTrack t, int frame) {
        runner = r;
        position = next = null;
        movesLeft = Runner.takeMoves(r);
        this.frame = startFrame = frame;
        frameTimer = 2;
        this.type = type;
        position = new Cell();
        next = new Cell();
        position.copyFrom(cell);
        // The start frame and the start and next cells are kept so reset() can put the wagon back.
        Cell c = t.nextCell(position, true);

        next.copyFrom(c);

        startCol = position.col;
        startRow = position.row;
        nextStartCol = next.col;
        nextStartRow = next.row;
    }

    /**
     * Puts the cells and the frame back to their constructor values; frameTimer is left as it is.
     */
    public void reset() {
        movesLeft = Runner.takeMoves(runner);
        frame = startFrame;
        position.col = startCol;
        position.row = startRow;
        next.col = nextStartCol;
        next.row = nextStartRow;
    }

    public void paint(Graphics g, TrainGame board, Image img) {
        int stripOffset = 0;
        int x;
        int y;

        // The wagon is hidden once movesLeft reaches 2. While blocked, a head at 0 is drawn as
        // tile 25, then tile 26, then disappears. A tail at -2 shows its normal tile once, then
        // tiles 24, 25 and 26.
        if (movesLeft >= 2)
            return;
        if (Runner.isBlocked(runner))
            movesLeft++;

        if (!board.isCellVisible(next))
            return;

        x = board.toScreenX(position.col);
        y = board.toScreenY(position.row);

        // During the start delay or once blocked, the wagon sits on its cell; otherwise it slides
        // toward next by frameCount * spacing >> 3 pixels, scaled by compareByX/Y.
        if (!Runner.isBlocked(runner) && Runner.getCountdown(runner) <= 0) {
            x += board.compareByX(position, next)
                    * (board.frameCount * runner.spacing >> 3);
            y += board.compareByY(position, next)
                    * (board.frameCount * runner.spacingY >> 3);
        }

        g.setClip(x, y, board.TILE, board.TILE);
        if (Runner.isBlocked(runner) && movesLeft >= 0)
            stripOffset = board.TILE * (24 + movesLeft);
        else if (type == TYPE_TRAIN_HEAD && frame <= 5)
            stripOffset = board.TILE * ((board.frameCount % 2) + frame * 2);
        else if (type == TYPE_TRAIN_HEAD) {
            stripOffset = board.TILE * (12 + frame - 6);
            if (frameTimer-- == 0) {
                frameTimer = 2;
                advanceFrame();
            }
        } else if (type == TYPE_TRAIN_BODY && frame <= 5)
            stripOffset = board.TILE
                    * (16 + (board.frameCount % 2) + (frame / 2) * 2);
        else if (type == TYPE_TRAIN_BODY) {
            stripOffset = board.TILE * (22 + (frame - 6) / 2);
            if (frameTimer-- == 0) {
                frameTimer = 2;
                advanceFrame();
            }
        }
        g.drawImage(img, x - stripOffset, y, Graphics.LEFT | Graphics.TOP);
    }

    public void advance(Wagon other, RailTrack t, LandMap r) {
        // A body moves into its next cell, then targets the cell the wagon ahead now holds.
        if (type == TYPE_TRAIN_BODY) {
            position.copyFrom(next);
            next.copyFrom(other.position);
        } else if (!next.isValid()) {
            runner.finished = true;
        } else {
            position.copyFrom(next);

            next.copyFrom(t.nextCell(position, true));
            // The head ends the run if the new next cell has no rail or cannot be reached, and
            // ends the level when it stands on the start cell.
            if (!t.hasRail(next) || !t.canMove(position, next))
                runner.finished = true;
            if (r.isStart(position))
                Runner.getBoard(runner).levelDone = true;
        }
        advanceFrame();
    }

    private void advanceFrame() {
        if (!position.isValid())
            return;
        // Frames 0 to 5 and 6 to 9 form two sets. Road types 0 and 1 map frames 6 to 9 back into
        // the low set, and types 2 to 5 swap sets. Any other road type throws, so roadType must
        // return 0 to 5 for every valid cell.
        switch (Runner.getTrack(runner).roadType(position)) {
        case 0:
            switch (frame) {
            case 6:
                frame = 0;
                break;
            case 7:
                frame = 1;
                break;
            case 8:
                frame = 0;
                break;
            case 9:
                frame = 1;
                break;
            }
            break;
        case 1:
            switch (frame) {
            case 6:
                frame = 2;
                break;
            case 7:
                frame = 3;
                break;
            case 8:
                frame = 5;
                break;
            case 9:
                frame = 4;
                break;
            }
            break;
        case 2:
            if (frame <= 1)
                frame = 6;
            else if (frame <= 5)
                frame = 7;
            else if (frame == 6)
                frame = 2;
            else
                frame = 1;
            break;
        case 3:
            if (frame <= 1)
                frame = 8;
            else if (frame <= 5)
                frame = 9;
            else if (frame == 8)
                frame = 5;
            else
                frame = 1;
            break;
        case 4:
            if (frame <= 1)
                frame = 9;
            else if (frame <= 5)
                frame = 8;
            else if (frame == 9)
                frame = 4;
            else
                frame = 0;
            break;
        case 5:
            if (frame <= 1)
                frame = 7;
            else if (frame <= 5)
                frame = 6;
            else if (frame == 7)
                frame = 3;
            else
                frame = 0;
            break;
        default:
            throw new Error("Unhandled road type");
        }
    }

    public Cell getPosition() {
        return position;
    }

    public Cell getNext() {
        return next;
    }
}
