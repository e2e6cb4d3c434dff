/*
 * Runs the game. It owns the viewport over the level and the per-level setup, and it drives a
 * background loop that updates and repaints about every 200 ms. Construction reads the level size,
 * loads the images and starts a level. startLevel creates the land, rail, runner, cursor and score
 * parts once, then reattaches and reloads them on every level. Each loop pass calls updateGame,
 * which advances the parts and handles level completion and the end of the game, then asks the
 * canvas to repaint, which calls paint. The parts share the view bounds through toScreenX,
 * toScreenY and containsCell, and scrolling re-renders the land buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrainGame implements Runnable {
    // FIELDS
    // square cell tiles of 12 x 12 pixels.
    // the visible screen width is divided by the tile width to get the number of tiles across the screen.
    public final int tileWidth = 12;
    public final int tileHeight = 12;
    public final int TILE = 12; // the same square tile, as Runner, Wagon and ScoreHud read it
    public int screenHeight;
    public int screenWidth;
    public int levelHeight;
    public int levelWidth; // in square tiles

    // Viewing area coordinates
    public int viewCols; // number of tiles visible across the screen
    public int viewRows; // rows
    public int viewPixelWidth;
    public int viewPixelHeight;
    public int viewLeft;
    public int viewRight; // view area in square tiles.
    public int viewTop;
    public int viewBottom;
    /**
     * Counts loop passes modulo frameDelay >> 4. Each time it wraps to 0, speedUp is tried.
     */
    public int frameCount = 0;
    public final int frameTicks = 20;
    public final int stepSize = 1;
    public final int pauseTicks = 10;

    private final int tickDivisor = 0x05;
    private final int scrollStep = 40;

    private int blinkPhase = 0;
    public Image resultImage = null;
    private final String levelPathPrefix = "/level.";
    // LEVELS
    public boolean levelDone = false;
    public boolean resetPending = false;
    public boolean repaintLand = true;
    public boolean repaintRail = true;
    // GAME THREAD
    // implements Runnable and uses extra thread for animation
    // start with a thread with null
    private volatile Thread thread = null;
    private boolean started = false; // set once the game loop has run while the canvas is shown.
    private volatile boolean paused = false;
    public boolean trainFinished = false;
    public boolean won = false;
    public boolean newRecord;
    // GAME OBJECTS
    // the map, the track and the runner which travels over the track
    private final byte levelCount = 6;
    private LandMap land = null;
    private RailTrack rail = null;
    private Runner train = null;
    private CursorController cursor = null;
    private ScoreHud status = null;
    public ProgressStore progress = null;
    public GameSave saveState = null;
    // TILEMAP GFX
    // loaded from the resources in loadImages().
    private Image roadImage;
    private Image terminalImage;
    private Image backgroundImage;
    private Image trainImage;
    // reference to the current level
    // note: first level is level 0 !
    private byte levelIndex;
    private final TrainMIDlet midlet;
    private final Canvas canvas;
    public final SoundPlayer sound;
    /**
     * Set to 320 at the start of each level, lowered by speedUp to no less than 160, and set to 16
     * by enableFastMode. It decides how many loop passes lie between speed-ups, not the loop
     * period.
     */
    public int frameDelay;
    public boolean gameOver;
    public boolean resultDrawn;
    /**
     * Counts down once per paint while the level-done overlay is up. updateGame moves on when it
     * reaches 0.
     */
    public int timer;
    public boolean levelDoneShown;

    /**
     * A level above 0 resumes a saved game: progress is restored into save, and the level starts
     * with the saved lives and score. Level 0 starts fresh, with prepareTrain giving the runner
     * five lives after startLevel has created it. prepareLevel must come first because it reads
     * the levelWidth and levelHeight that the land map uses.
     */
    public TrainGame(TrainMIDlet midlet, SoundPlayer sound, Canvas canvas, ProgressStore progress, GameSave save, int level) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.sound = sound;

        this.progress = progress;
        this.saveState = save;

        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();

        this.levelIndex = (byte) level;
        this.prepareLevel();   // read the level size and set up the viewing area.
        this.loadImages();
        if (level > 0) {
            System.out.println("restoring !");
            save.level = level;
            progress.restore(save);
            this.startLevel(level, true);
        }
        else {
            this.startLevel(level, false);
            this.prepareTrain();
        }
    }

    /**
     * Starts again from level 0. Restarting the thread makes any running loop exit at its next
     * check.
     */
    public void restart() {
        this.levelIndex = 0;
        this.prepareLevel();   // read the level size and set up the viewing area.
        this.prepareTrain();
        if (status != null) {
            status.resetCounters();
        }
        this.startLevel(0, false);
        startThread();
    }

    public void goToLevel(int level) {
        this.levelIndex = (byte) level;
        this.prepareLevel();   // read the level size and set up the viewing area.
        this.progress.restore(this.saveState);
        this.startLevel(level, true);
        startThread();
    }

    /**
     * Clears the per-level flags and reads the new level's size before the view is sized from it.
     */
    private void prepareLevel() {
        sound.halt();

        resultImage = null;
        started = false;
        newRecord = false;
        levelDone = false;
        gameOver = false;
        trainFinished = false;
        won = false;

        // read the level size and set up the viewing area.
        loadLevelFile(levelPathPrefix + levelIndex);
        this.viewCols = this.screenWidth / this.tileWidth;
        // One tile row is held back from the view height. For example, a 160 px screen gives (160
        // - 12 + 1) / 12 = 12 rows, or 144 px, leaving 16 px below.
        this.viewRows = (this.screenHeight - this.tileHeight + 1) / this.tileHeight;
        this.viewPixelWidth = this.viewCols * this.tileWidth;
        this.viewPixelHeight = this.levelHeight * this.tileHeight;
        this.resetView();

    }


    /**
     * Reads only the two unsigned header bytes, width then height in tiles. The land map reads the
     * same resource again for the cells.
     */
    private void loadLevelFile(String path) {
        try {
            InputStream layout = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(layout);

            this.levelWidth = stream.readUnsignedByte();
            this.levelHeight = stream.readUnsignedByte();
            stream.close();
        }
        catch (IOException ex)
        {
            throw new Error("Error reading Level" + ex.getMessage());
        }
    }

    /**
     * An IOException is rethrown as an Error, which the next catch clause of the same try does not
     * catch. An Error thrown by createImage itself is printed and swallowed.
     */
    private void loadImages() {
        try {
            this.roadImage = Image.createImage("/road.png");
            this.terminalImage = Image.createImage("/terminal.png");
            this.backgroundImage = Image.createImage("/fon.png");
            this.trainImage = Image.createImage("/train.png");

        }
        catch (IOException e) {
            throw new Error("Error reading" + e.getMessage());
        }
        catch (Error e) {
            e.printStackTrace();
        }

    }

    private void prepareTrain() {
        if (train != null) {
            train.setRemaining(5);
        }

    }

    /**
     * Parts are built once and kept across levels, but each is re-attached and re-initialised here
     * in a fixed order. The land is loaded first, so the grid is in place before rail.build,
     * train.start and cursor.init run. The cursor is given the land buffer's Graphics, so it draws
     * into the land image. Errors and null pointers are printed and swallowed.
     */
    private void startLevel(int level, boolean restore) {

        System.gc();
        try {
            System.out.println("starting level ..." + level + " rstr " + restore);
            if (this.land == null) {
                System.out.println("creat land ...");
                this.land = new LandMap(this.trainImage, this.terminalImage, this.backgroundImage);
            }

            if (this.rail == null) {
                System.out.println("creat rail ...");
                this.rail = new RailTrack(this.roadImage);
            }
            if (this.train == null) {
                System.out.println("creat train ...");
                this.train = new Runner(this.trainImage, 5);
            }
            if (this.status == null) {
                this.status = new ScoreHud(this.trainImage);
            }
            if (this.cursor == null) {
                System.out.println("creat curs ...");
                cursor = new CursorController(this.roadImage);
            }

            this.land.attachGame(this);
            this.rail.attach(this, this.land, this.cursor, this.train);
            this.train.attach(this, sound, this.rail, this.land);
            this.status.attach(this, this.train);
            this.cursor.attach(this, this.rail, this.land, this.train, this.status);

            this.repaintLand = true;
            this.repaintRail = true;
            this.frameDelay = 320;
            this.land.loadLevel(this.levelPathPrefix + level);
            System.out.println("st land +++");
            this.rail.build();
            System.out.println("st rail +++");
            this.train.start();
            System.out.println("st train +++");
            this.cursor.init(this.land.getGraphics());
            System.out.println("st curs +++");
            this.status.resetBonus();
            System.out.println("st stat +++");
            // When restoring, the saved lives and score overwrite the runner's and score display's
            // values after the parts have started.
            if (restore) {
                this.train.remaining = this.saveState.lives;
                this.status.setPoints(this.saveState.score);
                System.out.println("restored stat ---");
            }
        }
        catch (Error e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the current level back to its start without reloading the file. The view returns to the
     * top-left, the delay returns to 320, and each part is reset in turn.
     */
    private void restartLevelState() {

        this.resetView();
        this.frameDelay = 320;
        this.repaintLand = true;
        this.repaintRail = true;


        this.land.redraw();
        this.rail.reset();
        this.train.restart();
        this.cursor.reset();
        this.status.onStart();

    }

    /**
     * Both repaint flags are set so the next paint redraws the land and the whole rail.
     */
    private void resetView() {
        this.viewLeft = 0;
        this.viewRight = this.viewCols;
        this.viewTop = 0;
        this.viewBottom = this.viewRows;
        this.repaintLand = true;
        this.repaintRail = true;
    }


    // Game Operations
    private void updateGame() {
        try {

            // Once gameOver is set, the loop only repaints the result screen.
            if (this.gameOver) {
                return;
            }
            // At the end of the game the level is torn down and the best score is updated. A win
            // or a new record keeps the thread running so the result screen can be shown;
            // otherwise the thread stops and the MIDlet shows the result.
            if (this.trainFinished) {
                System.out.println("Konez igry");
                if (this.won) {
                    this.status.addBonus();
                }
                this.cursor.stop();
                this.rail.clear();
                this.train.clearWagons();
                this.land.clear();
                int s = this.status.getPoints();
                this.newRecord = this.progress.getBestScore() < s;
                if (this.newRecord) {
                    this.progress.setBestScore(s);
                }
                if (this.won) {
                    this.resultDrawn = false;
                    this.gameOver = true;
                    this.sound.playSong();
                }
                else {
                    this.sound.vibrate();
                    if (this.newRecord) {
                        this.resultDrawn = false;
                        this.gameOver = true;
                        this.sound.playSong();

                    }
                    else {
                        this.stopThread();
                        this.midlet.showResult(this.trainFinished);
                    }
                }
            }
            else {

                // The runner is frozen while the level is done, and running out of lives ends the
                // game on the next pass.
                land.tick();
                rail.update();
                if (!levelDone)
                    train.update();

                cursor.update();
                status.countDownBonus();
                if (train.remaining <= 0) {
                    this.trainFinished = true;
                }
                if (resetPending) {
                    restartLevelState();
                    resetPending = false;
                }
                // On the last level the overlay is skipped: timer 0 and levelDoneShown make the
                // next check go straight to a win.
                if (levelDone && (levelIndex + 1) >= levelCount) {
                    levelDoneShown = true;
                    timer = 0;
                }
                // After the overlay countdown, the bonus is added and progress is saved with the
                // finished level's index before it is incremented. For example, finishing level 2
                // saves level 2 and then loads level 3.
                if (levelDone && timer <= 0) {
                    if ((levelIndex + 1) < levelCount) {
                        status.addBonus();
                        saveState(saveState);
                        progress.save(saveState);
                        levelIndex++;
                        prepareLevel();
                        startLevel(levelIndex, false);
                    }
                    else {
                        this.trainFinished = true;
                        this.won = true;
                    }
                    levelDone = false;
                }

            }
        }
        catch (Exception e) {
            // Any exception in a frame is printed, and the loop keeps going.
            e.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        try {
            if (gameOver) {

                drawGameResult(g);
                return;
            }
            // timer drops on every paint while the level is done. The overlay is drawn once and
            // later paints return at once, so it stays on screen. With timer 40, the fortieth
            // paint brings it to 0 and the next updateGame moves on.
            if (levelDone && (timer--) >= 0) {
                if (!levelDoneShown) {
                    drawLevelDone(g, levelIndex, this.status.getTotal());
                    sound.playAlert();
                    levelDoneShown = true;
                }
                return;
            }
            // The land is copied only when flagged. The rail is fully redrawn when repaintRail is
            // set and otherwise painted with false.
            if (repaintLand && land != null) {
                land.paint(g);
                repaintLand = false;
            }
            // The track, cursor, runner and score are painted only while lives remain.
            if (train.remaining > 0) {
                if (rail != null) {
                    if (repaintRail) {
                        rail.paint(g, true);
                        repaintRail = false;
                    }
                    else {
                        rail.paint(g, false);
                    }
                }
                if (cursor != null) {
                    cursor.paint(g);
                }
                if (train != null) {
                    train.paint(g);
                }
                if (status != null) {
                    status.paint(g);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while the level-done countdown runs; otherwise the game pauses if needed and hands
     * over to the MIDlet's result screen.
     */
    public void pauseForMenu() {
        if (levelDone && timer > 0) {
            return;
        }
        if (!paused) {
            this.pauseGame();
        }
        this.midlet.showResult(this.trainFinished);
    }

    // IO OPERATIONS
    public void keyPressed(int keyCode) {
        // Any key pressed on a paused, shown canvas resumes play, and the key is still passed on
        // to the cursor.
        if (this.paused && this.canvas.isShown()) {
            resumeGame();
        }

        cursor.handleKey(this.canvas.getGameAction(keyCode), true);
    }

    public void keyReleased(int keyCode) {
        cursor.handleKey(this.canvas.getGameAction(keyCode), false);
    }
    // GAME THREAD
    public void run() {
        // The loop runs while the thread field still refers to this thread, so stopThread or a new
        // startThread ends it at the next check.
        Thread p = Thread.currentThread();
        try {
            while (p == this.thread) {
                long lastTime = System.currentTimeMillis();
                if (!paused) {
                    if (this.canvas.isShown()) {
                        // started records that the canvas has been shown. Only after that does
                        // hiding the canvas pause the game.
                        if (!started) {
                            started = true;
                        }
                        this.updateGame();
                        // With frameDelay 320, frameDelay >> 4 is 20, so speedUp is tried every 20
                        // passes. At 16 it is 1, so speedUp is tried on every pass and returns at
                        // once.
                        this.frameCount = (this.frameCount + 1) % (frameDelay >> 4);
                        if (this.frameCount == 0) {
                            this.speedUp();
                        }

                    }
                    else if (started) {
                        pauseGame();
                    }
                }
                if (this.canvas.isShown()) {
                    canvas.repaint(0, 0, this.screenWidth, this.screenHeight);
                    canvas.serviceRepaints();
                }
                // Each pass is padded to about 200 ms by waiting on this object; a pass that took
                // 200 ms or more only yields. An interrupt ends the loop silently.
                long duration = System.currentTimeMillis() - lastTime;
                if (duration < 200) {
                    synchronized (this) {
                        this.wait(200 - duration);
                    }
                }
                else Thread.yield();
            }
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * Creates and starts the thread for this screen.
     *
     */
    public synchronized void startThread() {
        // A fresh thread starts on each call, and any earlier loop sees the changed field and
        // exits.
        this.thread = new Thread(this);
        this.thread.start();
        sound.disable();
        if (paused) {
            synchronized (this) {
                paused = false;
            }

        }
    }

    /**
     * Stops the thread associated with this screen.
     */
    public synchronized void stopThread() {
        // Clearing the field ends the loop at its next check rather than at once.
        this.thread = null;
        sound.stopAll();
    }

    /**
     * Pauses the thread that runs the game.
     */
    public void pauseGame() {
        // paused only skips updates; the loop keeps running and repainting.
        synchronized (this) {
            this.paused = true;
        }
        sound.stopAll();

    }

    /**
     * Resumes the paused thread.
     */
    public void resumeGame() {
        synchronized (this) {
            this.paused = false;
        }
        // Both flags are set so the first paint after resuming redraws the land and the full rail.
        this.repaintLand = true;
        this.repaintRail = true;
        this.canvas.repaint(0, 0, this.screenWidth, this.screenHeight);
        sound.disable();
    }

    public Canvas getCanvas() {
        return this.canvas;
    }

    /**
     * Sets the fastest delay and starts a 40-paint level-done countdown with the overlay not yet
     * shown. Calls made while already at 16 do nothing.
     */
    public void enableFastMode() {
        if (this.frameDelay != 16) {
            this.frameDelay = 16;
            this.train.computeSpacing();
            this.timer = 40;
            this.levelDoneShown = false;
        }

    }

    /**
     * Copies the current level index, lives and score into save. The lives are left as they were
     * if the runner does not exist yet.
     */
    public void saveState(GameSave save) {
        save.level = this.levelIndex;
        if (this.train != null) {
            save.lives = this.train.remaining;
        }
        save.score = this.status.getPoints();
    }

    /**
     * Works only while the runner reports isFinished and the game is not in fast mode. Each call
     * lowers frameDelay by 8, down to 160; for example, 320 reaches 160 after 20 calls. The runner
     * spacing is then recomputed.
     */
    private void speedUp() {
        if (!this.train.isFinished()) {
            System.out.println("Net hoda " + frameDelay);
            return;
        }
        if (this.frameDelay == 16) {
            return;
        }
        this.frameDelay -= 8;
        if (this.frameDelay <= 160) {
            this.frameDelay = 160;
        }
        this.train.computeSpacing();

    }


    /**
     * Converts a map column to a pixel x relative to the view. For example, column 25 with
     * viewLeft 20 gives 60.
     */
    public int toScreenX(int x) {
        return (x - this.viewLeft) * tileWidth;

    }

    public int toScreenY(int y) {
        return (y - this.viewTop) * tileHeight;

    }

    public boolean isCellVisible(Cell cell) {
        return this.containsCell(cell.col, cell.row);
    }

    // BOUNDARIES MANAGEMENT
    public int getLevelNumber() {
        return levelIndex + 1;
    }

    /**
     * Bounds are inclusive at both ends, so viewCols + 1 columns count as visible. For example,
     * viewLeft 0 and viewRight 20 accept columns 0 to 20.
     */
    public boolean containsCell(int col, int row) {
        return ((col) >= this.viewLeft && (col) <= this.viewRight && (row) >= this.viewTop && (row) <= this.viewBottom);
    }

    /**
     * Tells whether a column is within one tile of the edge it is heading towards; dir 0 never
     * counts.
     */
    public boolean nearHorizontalEdge(int col, int dir) {
        if (dir == 0) return false;

        if (dir > 0) {
            return ((this.viewRight - col) <= 1);    // within one tile of the right edge when headed right
        }
        else {
            return ((col - this.viewLeft) <= 1);  // within one tile of the left edge when headed left
        }
    }

    public boolean nearVerticalEdge(int row, int dir) {
        if (dir == 0) return false;

        if (dir > 0) {
            return ((this.viewBottom - row) <= 1);    // within one tile of the bottom edge when headed down
        }
        else {
            return ((row - this.viewTop) <= 1);  // within one tile of the top edge when headed up
        }
    }

    /**
     * The order is reversed: returns 1 when c1 lies left of c2 (columns 2 and 5 give 1) and -1
     * when it lies to the right.
     */
    public int compareByX(Cell c1, Cell c2) {

        int dx = c1.col - c2.col;
        if (dx < 0) return 1;
        else if (dx > 0) return -1;
        else return 0;

    }

    public int compareByY(Cell c1, Cell c2) {

        int dy = c1.row - c2.row;
        if (dy < 0) return 1;
        else if (dy > 0) return -1;
        else return 0;

    }

    /**
     * Centres the view on the cell, clamped only at the left edge. For example, column 30 with 20
     * view columns gives viewLeft 20 and viewRight 40.
     */
    public void centerViewX(Cell focusCell) {
        viewLeft = focusCell.col - viewCols / 2;

        if (viewLeft < 0) viewLeft = 0;

        viewRight = viewLeft + viewCols;

    }

    public void centerViewY(Cell focusCell) {
        viewTop = focusCell.row - viewRows / 2;

        if (viewTop < 0) viewTop = 0;

        viewBottom = viewTop + viewRows;

    }

    /**
     * Moves the view by dir columns, or pins it to the nearer level edge when the move would cross
     * it. For example, levelWidth 40, viewCols 20, viewRight 38 and dir 5 give viewRight 40 and
     * viewLeft 20. The land buffer is then re-rendered for the new offset.
     */
    public void scrollX(int dir) {
        int right = viewRight + dir;
        int left = viewLeft + dir;

        if (right <= levelWidth && left >= 0) {
            viewLeft += dir;
            viewRight += dir;
        }
        else if (right > levelWidth) {
            this.viewRight = this.levelWidth;
            this.viewLeft = this.viewRight - this.viewCols;
        }
        else if (left < 0) {
            this.viewLeft = 0;
            this.viewRight = this.viewCols;
        }
        land.renderLand();
        repaintLand = true;
        repaintRail = true;
    }

    /**
     * Works like scrollX for rows, bounded by 0 and levelHeight.
     */
    public void scrollY(int dir) {
        int bottom = viewBottom + dir;
        int top = viewTop + dir;

        if (bottom <= levelHeight && top >= 0) {
            viewTop += dir;
            viewBottom += dir;
        }
        else if (bottom > levelHeight) {
            this.viewBottom = this.levelHeight;
            this.viewTop = this.viewBottom - this.viewRows;
        }
        else if (top < 0) {
            this.viewTop = 0;
            this.viewBottom = this.viewRows;
        }
        land.renderLand();
        repaintLand = true;
        repaintRail = true;
    }

    /**
     * Loads the shadow image on each call and tiles it over the whole canvas. Each loop draws one
     * copy past the whole-tile count so partial tiles at the right and bottom are covered.
     */
    private void drawShadow(Graphics g) {
        Image shadow = null;
        try {
            shadow = Image.createImage("/shadow.png");
        }
        catch (IOException ex) {
            shadow = null;
        }
        int sw = shadow.getWidth();
        int sh = shadow.getHeight();

        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();

        for (int i = 0; i <= width / sw; i++) {
            for (int j = 0; j <= height / sh; j++)
                g.drawImage(shadow, i * sw, j * sh, Graphics.TOP | Graphics.LEFT);
        }
        shadow = null;

    }


    /**
     * Each text is drawn twice, one pixel apart in a darker and a lighter colour, for a shadowed
     * look. The level number is shown 1-based.
     */
    private void drawLevelDone(Graphics g, int level, int score) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawShadow(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xCFCFFF);
        g.drawString("Proiden uroven'", (this.screenWidth) / 2, (this.screenHeight) / 2 - 45, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Vash rezultat", (this.screenWidth) / 2, (this.screenHeight) / 2 - 5, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        g.drawString("Proiden uroven'", (this.screenWidth) / 2, (this.screenHeight) / 2 - 44, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Vash rezultat", (this.screenWidth) / 2, (this.screenHeight) / 2 - 4, Graphics.TOP | Graphics.HCENTER);

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0);
        StringBuffer b = new StringBuffer("");
        b.append(level + 1);
        g.drawString(b.toString(), (this.screenWidth) / 2 - 1, (this.screenHeight) / 2 - 31, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff0000);
        g.drawString(b.toString(), (this.screenWidth) / 2, (this.screenHeight) / 2 - 32, Graphics.TOP | Graphics.HCENTER);
        b = null;
        b = new StringBuffer("");
        b.append(score);
        g.setColor(0);
        g.drawString(b.toString(), (this.screenWidth) / 2 - 1, (this.screenHeight) / 2 + 14, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff00);
        g.drawString(b.toString(), (this.screenWidth) / 2, (this.screenHeight) / 2 + 15, Graphics.TOP | Graphics.HCENTER);
        b = null;

    }


    /**
     * The shadow and record text are drawn only on the first call after resultDrawn is cleared.
     * Later calls redraw only the win image, alternating a 0 or 1 pixel offset so it blinks.
     */
    private void drawGameResult(Graphics g) {
        int mesY = 0;
        int mesTop;
        int x = this.screenWidth / 2;
        if (this.newRecord) {
            mesTop = this.screenHeight / 4;
            // Rounds up, e.g. height 161 gives 81. When not won, the check below overrides it.
            mesY = this.screenHeight - this.screenHeight / 2;

        }
        else {
            mesTop = this.screenHeight / 2;
        }
        // When the game was lost, the record text goes 20 px above the middle, e.g. at 140 on a
        // 320 px screen.
        if (!this.won) {
            mesY = this.screenHeight / 2 - 20;
        }

        if (!resultDrawn) {
            try {
                // The win image is loaded only after a win; otherwise nothing blinks.
                resultImage = this.won ? Image.createImage("/youwin.png") : null;
            }
            catch (IOException ex) {
                resultImage = null;

            }
            this.drawShadow(g);
            if (newRecord) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0xCFCFFF);
                g.drawString("NOVIY REKORD", (this.screenWidth) / 2, mesY, Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xffffff);
                g.drawString("NOVIY REKORD", (this.screenWidth) / 2 - 1, mesY - 1, Graphics.TOP | Graphics.HCENTER);

                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));

                StringBuffer b = new StringBuffer("");
                b.append(this.status.getPoints());
                g.setColor(0);
                g.drawString(b.toString(), x - 1, mesY + 14, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xff00);
                g.drawString(b.toString(), x, mesY + 15, Graphics.TOP | Graphics.HCENTER);
                b = null;
            }

            resultDrawn = true;
        }
        if (resultImage != null) {
            g.drawImage(resultImage, x, mesTop + blinkPhase, Graphics.HCENTER | Graphics.VCENTER);
            blinkPhase = 1 - blinkPhase;
        }
    }
}
