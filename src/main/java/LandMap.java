/*
 * Holds one level's tile grid and renders it into an off-screen image the size of the screen,
 * which paint then copies to the display. The game must be attached first, because attachGame
 * supplies the tile and screen sizes that the buffer and the grid arithmetic need. loadLevel then
 * reads the level bytes, records the start and end cells and renders them. The view offsets come
 * from the game, so renderLand runs again whenever the view moves. getCell and isBlocked answer
 * grid queries and treat every value at or below zero, and any null or negative cell, as blocked.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LandMap {

    // FIELDS
    // -------------------------------------------------------------------------------------

    // tilemap contents
    private Image landTiles = null;
    private Image terminalImage = null;
    private Image backgroundImage = null;
    // PROCESSING
    // -------------------------------------------------------------------------------
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private Cell startCell = null;
    private Cell endCell = null;
    private TrainGame game = null;
    /**
     * Number of map tiles the background image spans, set by attachGame from the image size. For
     * example, a 240 px wide image with 12 px tiles gives 20 columns.
     */
    public int cols;
    public int rows;
    // LEVEL TILE ARRAY
    // -----------------------------------------------------------------------
    private byte[] cells = null;

    public LandMap(Image landTiles, Image terminal, Image background) {
        this.terminalImage = terminal;
        this.landTiles = landTiles;
        this.backgroundImage = background;
        this.buffer = null;
    }

    public void attachGame(TrainGame game) {
        this.game = game;
        this.cols = this.backgroundImage.getWidth() / this.game.tileWidth;
        this.rows = this.backgroundImage.getHeight() / this.game.tileHeight;
        this.ensureBuffer();

    }

    /**
     * Creates the buffer only once, so later levels draw into the same image. The game must
     * already be set, because the buffer size comes from it.
     */
    private void ensureBuffer() {
        if (this.buffer == null) {
            this.buffer = Image.createImage(game.screenWidth, game.screenHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }
    }

    /**
     * The order matters here. The cells are read before rendering because renderLand indexes them
     * and draws the terminals at the start and end cells that readLandFile sets.
     */
    public void loadLevel(String levelFile) {
        this.cells = null;
        this.ensureBuffer();
        this.readLandFile(levelFile);
        this.renderLand();
    }

    public void renderLand() {

        // These locals hold the background image's pixel size, not the map tile size. They step
        // the background copies across the level.
        int tileWidth = this.backgroundImage.getWidth(), tileHeight = this.backgroundImage.getHeight();

        this.bufferGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);

        // Covers the whole level with background copies shifted by the view origin. For example, a
        // 40-tile level with a 96 px image gives 480 / 96 = 5, so i runs 0..5 and six copies span
        // 576 px; the clip trims whatever lies off screen.
        for (int i = 0; i <= (game.levelWidth * game.tileWidth / tileWidth); i++)
            for (int j = 0; j <= (game.levelHeight * game.tileHeight / tileHeight); j++)
                this.bufferGraphics.drawImage(this.backgroundImage, i * tileWidth - game.viewLeft * game.tileWidth,
                        j * tileHeight - game.viewTop * game.tileHeight, Graphics.TOP | Graphics.LEFT);
        int x = 0;
        for (short j = 0; j < game.levelHeight; j++)
            for (short i = 0; i < game.levelWidth; i++) {
                byte tile = cells[i + j * game.levelWidth];
                // cell values 1..99 select a tile from the strip, starting 26 tiles in
                if (game.containsCell(i, j) && tile < 100 && tile > 0) {
                    x = game.toScreenX(i);
                    int y = game.toScreenY(j);
                    // Clipping to a single tile lets the whole strip image be drawn shifted left
                    // so only the wanted tile shows. For example, tile 3 with 12 px tiles places
                    // the strip at x - 348, which exposes its 30th tile.
                    this.bufferGraphics.setClip(x, y, game.tileWidth, game.tileHeight);
                    if (this.landTiles != null) {
                        this.bufferGraphics.drawImage(this.landTiles, x - ((tile + 26) * game.tileWidth),
                                (y), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

        // The end terminal image sits two rows above the end cell. It is drawn when either its
        // top-left cell or a cell three columns right and one row down is in view, so a partly
        // visible terminal still appears.
        Cell ct = new Cell(this.endCell.col, this.endCell.row - 2);
        Cell c = new Cell(this.endCell.col + 3, this.endCell.row - 1);
        // The clip is widened again because the last land tile left it at one tile, which would
        // cut the terminal.
        this.bufferGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        if (game.isCellVisible(ct) || game.isCellVisible(c)) {
            this.bufferGraphics.drawImage(this.terminalImage, game.toScreenX(ct.col), game.toScreenY(ct.row), Graphics.TOP | Graphics.LEFT);
        }
        // The start terminal sits two columns left of and two rows above the start cell. It is
        // clamped so it never begins off the map edge, and the companion test cell moves with the
        // clamp.
        ct.col = this.startCell.col - 2;
        ct.row = this.startCell.row - 2;
        c.col = this.startCell.col;
        c.row = this.startCell.row - 1;
        if (ct.col < 0) {
            ct.col = 0;
            c.col = 2;
        }
        if (ct.row < 0) {
            ct.row = 0;
            c.row = 1;
        }
        if (game.isCellVisible(ct) || game.isCellVisible(c)) {
            this.bufferGraphics.drawImage(this.terminalImage, game.toScreenX(ct.col), game.toScreenY(ct.row), Graphics.TOP | Graphics.LEFT);
        }

        c = null;
        ct = null;
    }

    /**
     * Other parts can draw onto the land image through this Graphics. It is null until attachGame
     * has run.
     */
    public Graphics getGraphics() {
        return this.bufferGraphics;
    }

    /**
     * Utility Method:. Draws the background tile under a cell location on the
     * screen using its column and row position. Cells with a land tile are skipped.
     * <p>
     *
     * @param g    : Graphics Object
     * @param cell : Cell Object
     */
    public void drawCellTile(Graphics g, Cell cell) {

        if (cell == null) return; //Return right away if it is a bad Cell
        if (!cell.isValid()) return;
        // Cells holding a land tile (value above 0) are left alone. For empty, start or end cells
        // the background is repainted under a one-tile clip, which erases whatever was drawn over
        // that cell.
        if (this.cells[(cell.col + (cell.row * game.levelWidth))] > 0) return;

        int x = game.toScreenX(cell.col);
        int y = game.toScreenY(cell.row);
        g.setClip(x, y, game.tileWidth, game.tileHeight);
        int tileWidth = this.backgroundImage.getWidth(), tileHeight = this.backgroundImage.getHeight();

        for (int i = 0; i <= (game.levelWidth * game.tileWidth / tileWidth); i++)
            for (int j = 0; j <= (game.levelHeight * game.tileHeight / tileHeight); j++)
                g.drawImage(this.backgroundImage, i * tileWidth - game.viewLeft * game.tileWidth, j * tileHeight - game.viewTop * game.tileHeight, Graphics.TOP | Graphics.LEFT);


    }



    /**
     * Paints the buffered LandMap image.
     */
    public void paint(Graphics g) {
        // Once the train has finished, the land is no longer painted and the screen is left to the
        // result drawing.
        if (this.game.trainFinished) {
            return;
        }

        g.setColor(0x000000);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        // clear and get ready to draw
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);

        // Now draw in the Tile Map -- as an Image.
        if (this.buffer != null) {
            g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Utility method. Same as renderLand().
     */
    public void redraw() {
        this.renderLand();
    }


    /**
     * Returns -127 for a null cell or one with a negative coordinate. A missing grid raises an
     * Error instead.
     */
    public byte getCell(final Cell cell) {
        if (cell == null)
            return -127;
        if (!cell.isValid())
            return -127;

        if (this.cells == null)
            throw new Error("LandArray == null");
        else
            return this.cells[(cell.col + (cell.row * game.levelWidth))];
    }

        public boolean isBlocked(final Cell cell) {
            // Zero, the start and end markers (-1, -2) and the -127 sentinel all count as blocked;
            // only positive land tiles are open.
            return (getCell(cell) <= 0);
        }

        public boolean isStart(Cell cell) {
            return (cell.equals(this.startCell));
        }

        public Cell getStartCell() {
            return this.startCell;
        }

    public Cell getEndCell() {
        return this.endCell;
    }


    /**
     * Per-frame update of the LandMap. Currently, this method is empty.
     */
    public void tick() {
    }

    /**
     * Drops the grid and the start cell. loadLevel must run again before renderLand or getCell is
     * used.
     */
    public void clear() {
        this.cells = null;
        this.startCell = null;
    }


    /**
     * Reads the land information (level) from a resource. HEADER INFORMATION --
     * two unsigned bytes: level width and level height (the sizes used are the
     * ones the game already read).
     * <p>
     * BODY INFORMATION -- one signed byte per cell, row by row. A value of -1
     * marks the start cell, -2 the end cell.
     *
     * @param fileName
     */
    private boolean readLandFile(final String fileName) {
        // The header is skipped because the game has already taken the level size from the same
        // resource. The body fills a fresh array of levelWidth * levelHeight bytes in row-major
        // order, at index i + j * levelWidth.
        try {
            InputStream layout = this.getClass().getResourceAsStream(fileName);
            DataInputStream stream = new DataInputStream(layout);

            stream.readUnsignedByte();
            stream.readUnsignedByte();


            if (cells != null) {
                cells = null;
                System.gc();  //just asking (not guaranteed)
            }
            cells = new byte[game.levelWidth * game.levelHeight];

            for (short j = 0; j < game.levelHeight; j++) {
                for (short i = 0; i < game.levelWidth; i++) {
                    byte tile = stream.readByte();
                    this.cells[i + (j * game.levelWidth)] = tile;
                    // If a marker appears more than once, the last one read wins.
                    if (tile == -1) {
                        this.startCell = new Cell(i, j);
                    }
                    if (tile == -2) {
                        this.endCell = new Cell(i, j);
                    }
                }
            }
            stream.close();

        }
        catch (EOFException e) {
            // A short file or a read failure is rethrown as an Error, so the method only ever
            // returns true.
            throw new Error("Unexpected end of file" + e.getMessage());
        }
        catch (IOException ex) {
            throw new Error("Error reading Level: " + ex.getMessage());
        }
        return true;

    }
}
