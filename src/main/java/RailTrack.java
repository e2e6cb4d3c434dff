import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The laid track: its cells in order, from the end cell, where the train starts heading right, to
 * the last piece laid. The station track is the end cell and the three cells to its right. Each
 * piece is drawn from the road image, one tile per road type.
 */
public class RailTrack {
    private final int stationLength = 4;
    private Image road;
    private TrainGame game;
    private LandMap land;
    private Runner runner;
    private Vector cells = new Vector();
    // Pieces from this index on are drawn again at the next paint.
    private int repaintFrom = 0;
    private boolean coinPlayed = false;

    public RailTrack(Image road) {
        this.road = road;
    }

    public void attach(TrainGame game, LandMap land, CursorController cursor, Runner runner) {
        this.game = game;
        this.land = land;
        this.runner = runner;
    }

    /**
     * Lays the station track.
     */
    public void build() {
        Cell end = land.getEndCell();
        cells.removeAllElements();
        for (int i = 0; i < stationLength; i++) {
            cells.addElement(new Cell(end.col + i, end.row));
        }
        repaintFrom = 0;
        coinPlayed = false;
    }

    public void reset() {
        build();
    }

    public void clear() {
        cells.removeAllElements();
    }

    private Cell pieceAt(int i) {
        return (Cell) cells.elementAt(i);
    }

    public Cell getLast() {
        return pieceAt(cells.size() - 1);
    }

    /**
     * The cell that the rail at cell leads to, onward or back along the track. Past either end the
     * rail leads straight on. A cell without rail gives an invalid cell.
     */
    public Cell nextCell(Cell cell, boolean onward) {
        int i = cells.indexOf(cell);
        if (i < 0) {
            return new Cell();
        }
        int step = onward ? 1 : -1;
        if (i + step >= 0 && i + step < cells.size()) {
            return new Cell(pieceAt(i + step));
        }
        Cell c = pieceAt(i);
        Cell back = pieceAt(i - step);
        return new Cell(2 * c.col - back.col, 2 * c.row - back.row);
    }

    public boolean hasRail(Cell cell) {
        return cells.indexOf(cell) >= 0;
    }

    public boolean canMove(Cell from, Cell to) {
        int i = cells.indexOf(from);
        return i >= 0 && i + 1 < cells.size() && to.equals(pieceAt(i + 1));
    }

    /**
     * 0 joins left and right, 1 up and down, 2 left and up, 3 left and down, 4 right and down, 5
     * right and up.
     */
    public int roadType(Cell cell) {
        Cell before = nextCell(cell, false);
        Cell after = nextCell(cell, true);
        // Both links added up: zero on a straight piece, one step each way on a corner.
        int dx = before.col + after.col - 2 * cell.col;
        int dy = before.row + after.row - 2 * cell.row;
        if (dx == 0 && dy == 0) {
            return before.col == cell.col ? 1 : 0;
        }
        if (dx < 0) {
            return dy < 0 ? 2 : 3;
        }
        return dy > 0 ? 4 : 5;
    }

    /**
     * Lays a piece on a cell next to the last one when the cell holds no rail and its land is not
     * blocked, or it is the start cell.
     */
    public boolean lay(Cell cell) {
        if (cell.col >= game.levelWidth || cell.row >= game.levelHeight || hasRail(cell)
                || (land.isBlocked(cell) && !land.isStart(cell))) {
            return false;
        }
        cells.addElement(new Cell(cell));
        // The piece before it changes its shape.
        repaintFrom = Math.min(repaintFrom, cells.size() - 2);
        return true;
    }

    /**
     * Takes the last piece up, unless it is station track, lies on the start cell or a wagon
     * stands on it or is heading to it.
     */
    public boolean takeUp() {
        int last = cells.size() - 1;
        Cell cell = pieceAt(last);
        if (last < stationLength || land.isStart(cell)) {
            return false;
        }
        for (int wagon = 1; wagon <= 3; wagon++) {
            if (cell.equals(runner.getWagonFrom(wagon)) || cell.equals(runner.getWagonTo(wagon))) {
                return false;
            }
        }
        cells.removeElementAt(last);
        // The land under it shows again.
        game.repaintLand = true;
        game.repaintRail = true;
        return true;
    }

    /**
     * Once the track ends on the start cell the train is sent there fast.
     */
    public void update() {
        if (!cells.isEmpty() && land.isStart(getLast())) {
            game.enableFastMode();
            if (!coinPlayed) {
                coinPlayed = true;
                game.sound.playCoin();
            }
        }
    }

    /**
     * With all, every piece in view; otherwise the pieces under the wagons, the one the last wagon
     * has just left and those changed since the last paint.
     */
    public void paint(Graphics g, boolean all) {
        if (all) {
            repaintFrom = 0;
        }
        else {
            for (int wagon = 1; wagon <= 3; wagon++) {
                drawPiece(g, runner.getWagonFrom(wagon));
                drawPiece(g, runner.getWagonTo(wagon));
            }
            int behind = cells.indexOf(runner.getWagonFrom(3)) - 1;
            if (behind >= 0) {
                drawPiece(g, pieceAt(behind));
            }
        }
        for (int i = repaintFrom; i < cells.size(); i++) {
            drawPiece(g, pieceAt(i));
        }
        repaintFrom = cells.size();
    }

    private void drawPiece(Graphics g, Cell cell) {
        if (!hasRail(cell) || !game.isCellVisible(cell)) {
            return;
        }
        int x = game.toScreenX(cell.col);
        int y = game.toScreenY(cell.row);
        g.setClip(x, y, game.TILE, game.TILE);
        g.drawImage(road, x - roadType(cell) * game.TILE, y, Graphics.TOP | Graphics.LEFT);
    }
}
