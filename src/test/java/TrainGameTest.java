/*
 * Plays the program headless in MicroEmulator. Each test starts the program, picks menu items by
 * their text and sends keys to the game with the canvas's key codes. Private fields are read by
 * reflection through get, which searches up the class chain. A test either waits for the game loop
 * to reach a state or holds the loop first, so that each key press has exactly one effect. Several
 * tests rest on the layout of level 1: its station track ends at (4, 3) and (6, 5) is water.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a display, through the menu and the keys, as a player
 * would. The record store lasts across restarts of the program, and each test ends by dropping it.
 */
public class TrainGameTest {
    private TrainMIDlet midlet;

    @BeforeClass
    public static void storesApart() throws Exception {
        // Points user.home at a fresh temporary directory once for the whole class, before any
        // program starts.
        System.setProperty("user.home", Files.createTempDirectory("train").toString());
    }

    @After
    public void stopGameAndDropStores() throws Exception {
        // game is null when a test never left the menu; stopping the thread keeps the loop from
        // running into the next test.
        if (game() != null) {
            game().stopThread();
        }
        // listRecordStores gives null when no store exists, hence the check in the loop.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    // The program, started anew (closing the one before) and showing its menu.
    private void startProgram() throws Exception {
        // The file record store and the system class loader let the emulator load TrainMIDlet from
        // the test class path.
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "TrainMIDlet" });
        midlet = (TrainMIDlet) MIDletBridge.getCurrentMIDlet();
        // startApp sets the menu field and shows the menu only at its end, so this waits for both.
        waitFor(() -> get(midlet, "menu") != null && display().getCurrent() == get(midlet, "menu"), 10);
    }

    private Display display() {
        return Display.getDisplay(midlet);
    }

    private static Object get(Object o, String name) {
        // Searches the object's class and then each superclass; a field found nowhere fails the
        // test.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
            catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private TrainGame game() {
        return (TrainGame) get(midlet, "game");
    }

    private Runner runner() {
        return (Runner) get(game(), "train");
    }

    private RailTrack rail() {
        return (RailTrack) get(game(), "rail");
    }

    private LandMap land() {
        return (LandMap) get(game(), "land");
    }

    private ScoreHud status() {
        return (ScoreHud) get(game(), "status");
    }

    private List menu() {
        return (List) get(midlet, "menu");
    }

    private boolean menuHas(String item) {
        for (int i = 0; i < menu().size(); i++) {
            if (menu().getString(i).equals(item)) {
                return true;
            }
        }
        return false;
    }

    private void choose(String item) {
        assertTrue(item + " in the menu", menuHas(item));
        for (int i = 0; i < menu().size(); i++) {
            if (menu().getString(i).equals(item)) {
                // Selects the item whose text matches, because commandAction reads the choice from
                // the list's selection.
                menu().setSelectedIndex(i, true);
            }
        }
        // Sends the select command as an implicit list does when an item is chosen.
        midlet.commandAction(List.SELECT_COMMAND, menu());
    }

    private void press(int gameAction) {
        Canvas canvas = (Canvas) get(midlet, "canvas");
        // Each key is released straight after it is pressed, so nothing is left held for the loop
        // to repeat.
        game().keyPressed(canvas.getKeyCode(gameAction));
        game().keyReleased(canvas.getKeyCode(gameAction));
    }

    // Stops the game loop, so that no held key repeats, and lets its last frame end.
    private void holdLoop() throws InterruptedException {
        game().stopThread();
        Thread.sleep(300);
    }

    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked every 50 ms, and the test fails with the time it waited
            // once the deadline passes.
            assertTrue("waited " + seconds + " s", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * The cell dx columns right of the end cell; for dx from 0 to 3 this lies on the station
     * track.
     */
    private Cell endCell(int dx) {
        Cell end = land().getEndCell();
        return new Cell(end.col + dx, end.row);
    }

    // What the previous program left: a finished level with lives and score, and a best score.
    private void storeProgress(int level, int lives, int score, int best) throws Exception {
        GameSave save = new GameSave();
        save.level = level;
        save.lives = lives;
        save.score = score;
        // Written through fresh ProgressStore objects before startProgram runs, so the new
        // program's menu finds a saved level.
        new ProgressStore().save(save);
        new ProgressStore().setBestScore(best);
        startProgram();
    }

    // Lays, with the keys, the shortest route over open land from the end of the track to the
    // start cell. The game loop is held meanwhile, so that no key repeats.
    private int layRouteToStart() throws InterruptedException {
        holdLoop();
        Cell from = rail().getLast();
        Cell goal = land().getStartCell();
        // A breadth-first search: cameFrom marks the cells already seen and records where each was
        // reached from; the start of the route maps to itself.
        HashMap<Cell, Cell> cameFrom = new HashMap<>();
        ArrayList<Cell> queue = new ArrayList<>();
        queue.add(from);
        cameFrom.put(from, from);
        // The search stops as soon as the goal has a parent; the queue is read by index and never
        // shortened.
        for (int i = 0; !cameFrom.containsKey(goal); i++) {
            Cell c = queue.get(i);
            int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
            for (int[] s : steps) {
                Cell n = new Cell(c.col + s[0], c.row + s[1]);
                // The same rule that lay applies to land: open land, or else the start cell.
                if (!cameFrom.containsKey(n) && (!land().isBlocked(n) || land().isStart(n))) {
                    cameFrom.put(n, c);
                    queue.add(n);
                }
            }
        }
        ArrayList<Integer> keys = new ArrayList<>();
        // Walks back from the goal, adding one key per step at the front, so the keys run from the
        // track's end to the goal; a step from (4, 3) to (5, 3) gives RIGHT.
        for (Cell c = goal; !c.equals(from); c = cameFrom.get(c)) {
            Cell p = cameFrom.get(c);
            keys.add(0, c.col > p.col ? Canvas.RIGHT : c.col < p.col ? Canvas.LEFT : c.row > p.row ? Canvas.DOWN : Canvas.UP);
        }
        for (int key : keys) {
            press(key);
        }
        // The track ends on the goal only if every key laid a piece.
        assertEquals(goal, rail().getLast());
        game().startThread();
        // Each piece laid costs 5 bonus points, so the callers work out the expected score from
        // this count.
        return keys.size();
    }

    @Test
    public void newGameStartsLevelOneWithTheTrainAtTheEndStation() throws Exception {
        startProgram();
        assertFalse("nothing to continue", menuHas("Prodolzhit'"));
        choose("Novaya igra");
        waitFor(() -> display().getCurrent() instanceof Canvas, 2);
        assertEquals(1, game().getLevelNumber());
        assertEquals(5, runner().remaining);
        // The train starts on the station track: the first wagon is moving from two cells right of
        // the end cell to three, and the third wagon stands on the end cell.
        assertEquals(endCell(2), runner().getWagonFrom(1));
        assertEquals(endCell(3), runner().getWagonTo(1));
        assertEquals(endCell(0), runner().getWagonFrom(3));
        assertEquals(endCell(3), rail().getLast());
    }

    @Test
    public void bonusCountsDownInLevelOne() throws Exception {
        startProgram();
        choose("Novaya igra");
        assertEquals(10000, status().getTotal());
        waitFor(() -> status().getTotal() < 10000, 10);
        // The total falls while the points stay at 0, so the drop is in the level's bonus.
        assertEquals(0, status().getPoints());
    }

    @Test
    public void keysLayATrackWithATurnAndRefuseWater() throws Exception {
        startProgram();
        choose("Novaya igra");
        holdLoop();
        // Level 1: the station track ends at (4, 3); (6, 5) is water.
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        // RIGHT towards the water at (6, 5) is refused and FIRE is not a direction, so only three
        // pieces are laid, each taking 5 points: 10000 - 15.
        press(Canvas.FIRE);
        assertEquals(new Cell(5, 5), rail().getLast());
        assertEquals(10000 - 3 * 5, status().getTotal());
        // A straight piece across gives 0; (5, 3), entered from the left and leaving downward,
        // gives 3; (5, 4) gives 1, straight up and down.
        assertEquals(0, rail().roadType(new Cell(4, 3)));
        assertEquals(3, rail().roadType(new Cell(5, 3)));
        assertEquals(1, rail().roadType(new Cell(5, 4)));
        assertEquals(new Cell(5, 4), rail().nextCell(new Cell(5, 3), true));
        // Past the last piece the rail leads straight on, from (5, 5) to (5, 6), even though no
        // rail is there.
        assertEquals(new Cell(5, 6), rail().nextCell(new Cell(5, 5), true));
        assertFalse(rail().hasRail(new Cell(5, 6)));
        assertFalse(rail().nextCell(new Cell(6, 6), true).isValid());
        assertTrue(rail().canMove(new Cell(5, 3), new Cell(5, 4)));
        // canMove only allows moves onward along the track, never back.
        assertFalse(rail().canMove(new Cell(5, 4), new Cell(5, 3)));
        // From (5, 5) these keys lay (4, 5), (4, 6) and (5, 6), turning (5, 5) into a left-and-up
        // corner.
        press(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        assertEquals(2, rail().roadType(new Cell(5, 5)));
        assertEquals(4, rail().roadType(new Cell(4, 5)));
        assertEquals(5, rail().roadType(new Cell(4, 6)));
    }

    @Test
    public void aMoveBackTakesUpTheLastPieceButNotTheStationTrack() throws Exception {
        startProgram();
        choose("Novaya igra");
        holdLoop();
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        // LEFT from (6, 3) aims at (5, 3), the piece before, so the last piece is taken up.
        press(Canvas.LEFT);
        assertEquals(new Cell(5, 3), rail().getLast());
        assertFalse(rail().hasRail(new Cell(6, 3)));
        press(Canvas.LEFT);
        // At the station's last cell takeUp refuses, and the cell to the left already holds rail,
        // so lay refuses as well.
        press(Canvas.LEFT);
        assertEquals(endCell(3), rail().getLast());
        assertTrue(rail().hasRail(endCell(3)));
    }

    @Test
    public void theViewScrollsWhenTheCursorReachesItsEdge() throws Exception {
        startProgram();
        choose("Novaya igra");
        holdLoop();
        assertEquals(0, game().viewLeft);
        // Nine pieces take the cursor from (4, 3) to (13, 3), close enough to the right edge to
        // shift the view by one column.
        for (int i = 0; i < 9; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(new Cell(13, 3), rail().getLast());
        assertEquals(1, game().viewLeft);
        assertEquals(game().viewLeft + game().viewCols, game().viewRight);
    }

    @Test
    public void theTrainCrashesAtTheEndOfTheTrackAndTheLevelStartsOver() throws Exception {
        startProgram();
        choose("Novaya igra");
        // One piece is laid and the train then runs off the end of the track, which costs one of
        // its five lives.
        press(Canvas.RIGHT);
        waitFor(() -> runner().remaining == 4, 40);
        // Then waits for the runner's countdown to climb past 60, before checking that the track
        // is back to the station track alone.
        waitFor(() -> Runner.getCountdown(runner()) > 60, 2);
        assertEquals(endCell(3), rail().getLast());
        assertEquals(endCell(2), runner().getWagonFrom(1));
        assertEquals(1, game().getLevelNumber());
    }

    @Test
    public void aTrackToTheStartCellFinishesTheLevelAndStartsTheNext() throws Exception {
        startProgram();
        choose("Novaya igra");
        int pieces = layRouteToStart();
        waitFor(() -> game().getLevelNumber() == 2, 60);
        // The level number goes up before the next level is set up: let that frame end.
        holdLoop();
        // With 20 pieces, for example, this gives 9900 points, and the total adds the next level's
        // fresh bonus of 10000.
        int score = 10000 - pieces * 5;
        assertEquals(score, status().getPoints());
        assertEquals(score + 10000, status().getTotal());
        assertEquals(5, runner().remaining);
        GameSave saved = new GameSave();
        new ProgressStore().restore(saved);
        // Finishing level number 1 stores level 0.
        assertEquals(0, saved.level);
        assertEquals(5, saved.lives);
        assertEquals(score, saved.score);
    }

    @Test
    public void continueAfterARestartGoesOnAtTheNextLevelWithLivesAndScore() throws Exception {
        startProgram();
        // A saved level 2 means continue plays level number 4, with the stored lives and points.
        storeProgress(2, 3, 4321, 0);
        choose("Prodolzhit'");
        assertEquals(4, game().getLevelNumber());
        assertEquals(3, runner().remaining);
        assertEquals(4321, status().getPoints());
        assertEquals(endCell(2), runner().getWagonFrom(1));
    }

    @Test
    public void losingTheLastLifeWithABetterScoreStoresItAsTheBest() throws Exception {
        startProgram();
        // With one life left, the crash ends the game, and 500 beats the stored best of 100.
        storeProgress(0, 1, 500, 100);
        choose("Prodolzhit'");
        waitFor(() -> game().gameOver, 40);
        assertTrue(game().newRecord);
        assertEquals(500, new ProgressStore().getBestScore());
        assertTrue(display().getCurrent() instanceof Canvas);
    }

    @Test
    public void losingTheLastLifeWithALowerScoreKeepsTheBestAndShowsTheMenu() throws Exception {
        startProgram();
        storeProgress(0, 1, 500, 1000);
        choose("Prodolzhit'");
        waitFor(() -> display().getCurrent() == menu(), 40);
        assertEquals(1000, new ProgressStore().getBestScore());
        assertEquals("Vash rezultat 500, rekord 1000", menu().getTicker().getString());
        assertFalse(game().newRecord);
    }

    @Test
    public void theSixthLevelDoneWinsTheGame() throws Exception {
        startProgram();
        // A saved level 4 puts continue on level number 6, and finishing that level wins the game.
        storeProgress(4, 2, 3000, 0);
        choose("Prodolzhit'");
        assertEquals(6, game().getLevelNumber());
        int pieces = layRouteToStart();
        waitFor(() -> game().gameOver, 60);
        assertTrue(game().won);
        // The stored 3000 points plus the level's 10000 bonus, less 5 for each piece laid.
        int score = 3000 + 10000 - pieces * 5;
        assertEquals(score, status().getPoints());
        assertEquals(score, new ProgressStore().getBestScore());
    }

    @Test
    public void theMenuCommandPausesTheGameAndContinueResumesIt() throws Exception {
        startProgram();
        choose("Novaya igra");
        // Waits for the countdown to fall below 68, which shows that the loop is running.
        waitFor(() -> Runner.getCountdown(runner()) < 68, 5);
        midlet.commandAction((Command) get(midlet, "menuCommand"), display().getCurrent());
        waitFor(() -> display().getCurrent() == menu(), 2);
        int countdown = Runner.getCountdown(runner());
        Thread.sleep(600);
        // While the game is paused the countdown stays the same for 600 ms.
        assertEquals(countdown, Runner.getCountdown(runner()));
        choose("Prodolzhit'");
        waitFor(() -> Runner.getCountdown(runner()) < countdown, 2);
        assertEquals(1, game().getLevelNumber());
    }

    @Test
    public void noTuneOrVibrationOnceSwitchedOff() throws Exception {
        startProgram();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The player writes to standard output, which is captured here to see what it prints.
        System.setOut(new PrintStream(printed, true));
        try {
            SoundPlayer sound = new SoundPlayer();
            sound.disable();
            sound.playJump();
            sound.vibrate();
            assertTrue(printed.toString().contains("Sound:"));
            assertTrue(printed.toString().contains("Vibra:"));
            choose("Zvuk: vkl");
            choose("Vibraciya: vkl");
            assertTrue(menuHas("Zvuk: vykl") && menuHas("Vibraciya: vykl"));
            printed.reset();
            // With both switches off, neither a tune nor a vibration prints anything.
            sound.halt();
            sound.playCoin();
            sound.vibrate();
            assertEquals("", printed.toString());
        }
        finally {
            System.setOut(out);
            // Settings are static and outlast the test in the same JVM, so both switches are
            // turned back on.
            choose("Zvuk: vykl");
            choose("Vibraciya: vykl");
        }
    }
}
