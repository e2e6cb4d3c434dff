import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cursor at the end of the track. A direction key lays a piece on the next cell that way, or
 * takes the last piece up when that way leads back onto the track; a key held past a frame repeats
 * the move every frame. The view scrolls to follow the cursor.
 */
public class CursorController {
    // The road image holds one tile per road type, then the cursor's.
    private final int cursorTile = 6;
    private Image road;
    private TrainGame game;
    private RailTrack rail;
    private LandMap land;
    private ScoreHud status;
    private Cell cell = new Cell();
    // The game action of the direction key held down, 0 for none.
    private int heldAction = 0;
    // Set once the key has been held through a whole frame, so that a short press moves once.
    private boolean repeating = false;
    private boolean stopped = false;

    public CursorController(Image road) {
        this.road = road;
    }

    public void attach(TrainGame game, RailTrack rail, LandMap land, Runner runner, ScoreHud status) {
        this.game = game;
        this.rail = rail;
        this.land = land;
        this.status = status;
    }

    /**
     * Takes the land buffer's Graphics at a level start: the land is drawn into it again for the
     * view centred on the cursor.
     */
    public void init(Graphics landGraphics) {
        stopped = false;
        reset();
    }

    public void reset() {
        heldAction = 0;
        cell.copyFrom(rail.getLast());
        game.centerViewX(cell);
        game.centerViewY(cell);
        land.renderLand();
    }

    public void stop() {
        stopped = true;
        heldAction = 0;
    }

    public synchronized void handleKey(int gameAction, boolean pressed) {
        if (stopped) {
            return;
        }
        if (!pressed) {
            heldAction = 0;
        }
        else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT
                || gameAction == Canvas.RIGHT) {
            heldAction = gameAction;
            repeating = false;
            move(gameAction);
        }
    }

    public synchronized void update() {
        if (heldAction != 0) {
            if (repeating) {
                move(heldAction);
            }
            repeating = true;
        }
    }

    private void move(int gameAction) {
        int dx = (gameAction == Canvas.RIGHT ? 1 : 0) - (gameAction == Canvas.LEFT ? 1 : 0);
        int dy = (gameAction == Canvas.DOWN ? 1 : 0) - (gameAction == Canvas.UP ? 1 : 0);
        Cell last = rail.getLast();
        Cell target = new Cell(last.col + dx, last.row + dy);
        if (rail.lay(target)) {
            status.decayBonus();
        }
        else if (!target.equals(rail.nextCell(last, false)) || !rail.takeUp()) {
            return;
        }
        cell.copyFrom(rail.getLast());
        if (game.nearHorizontalEdge(cell.col, dx)) {
            game.scrollX(dx);
        }
        if (game.nearVerticalEdge(cell.row, dy)) {
            game.scrollY(dy);
        }
    }

    public void paint(Graphics g) {
        if (!game.isCellVisible(cell)) {
            return;
        }
        int x = game.toScreenX(cell.col);
        int y = game.toScreenY(cell.row);
        g.setClip(x, y, game.TILE, game.TILE);
        g.drawImage(road, x - cursorTile * game.TILE, y, Graphics.TOP | Graphics.LEFT);
    }
}
