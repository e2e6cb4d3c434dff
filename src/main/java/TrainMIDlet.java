/*
 * Runs the program's life cycle and its menu. startApp builds the display, sound player, store,
 * save, canvas and menu once; the canvas passes paint and key events on to the TrainGame, but only
 * once one exists. Each menu choice arrives in commandAction: a new game or continue creates the
 * TrainGame and starts its thread the first time, and after that reuses it through restart,
 * resumeGame or goToLevel. The menu is rebuilt every time it is shown, so the continue item
 * appears only while a game is running or the store holds a saved level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. Shows the menu, from which a game is started or continued, sound and
 * vibration are switched and the program is left. The game canvas hands its paint and keys to
 * TrainGame, and its Menu command pauses the game and brings the menu back.
 */
public class TrainMIDlet extends MIDlet implements CommandListener {
    private final String newGameItem = "Novaya igra";
    private final String continueItem = "Prodolzhit'";
    private final String exitItem = "Vyhod";
    private final Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private Display display = null;
    private SoundPlayer sound;
    private ProgressStore progress;
    private GameSave save;
    private Canvas canvas;
    private List menu;
    private TrainGame game = null;

    protected void startApp() {
        // startApp runs again when the program comes back from pauseApp.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        sound = new SoundPlayer();
        progress = new ProgressStore();
        save = new GameSave();
        // game stays null until the first new game or continue, so paints and keys before then do
        // nothing.
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                if (game != null) {
                    game.paint(g);
                }
            }

            protected void keyPressed(int keyCode) {
                if (game != null) {
                    game.keyPressed(keyCode);
                }
            }

            protected void keyReleased(int keyCode) {
                if (game != null) {
                    game.keyReleased(keyCode);
                }
            }
        };
        // The Menu command on the canvas comes back into commandAction, the same listener as the
        // menu list.
        canvas.addCommand(menuCommand);
        canvas.setCommandListener(this);
        menu = new List("Menu", List.IMPLICIT);
        menu.setCommandListener(this);
        showMenu();
    }

    protected void pauseApp() {
        if (game != null) {
            game.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stopThread();
        }
    }

    /**
     * Brings the menu back. When the game is finished the menu shows its score and the best score.
     */
    public void showResult(boolean finished) {
        Ticker result = null;
        if (finished) {
            // A fresh GameSave filled from the game supplies the score for the ticker, leaving the
            // shared save untouched; a score of 500 against a best of 1000 shows "Vash rezultat
            // 500, rekord 1000".
            GameSave end = new GameSave();
            game.saveState(end);
            result = new Ticker("Vash rezultat " + end.score + ", rekord " + progress.getBestScore());
        }
        // With no result the ticker is set to null, which takes down any earlier result.
        menu.setTicker(result);
        showMenu();
    }

    private void showMenu() {
        menu.deleteAll();
        menu.append(newGameItem, null);
        if (isRunning() || hasSavedGame()) {
            menu.append(continueItem, null);
        }
        menu.append(Settings.isSoundOn() ? "Zvuk: vkl" : "Zvuk: vykl", null);
        menu.append(Settings.isVibrationOn() ? "Vibraciya: vkl" : "Vibraciya: vykl", null);
        menu.append(exitItem, null);
        display.setCurrent(menu);
    }

    private boolean isRunning() {
        // A game whose train has finished no longer counts as running, so continue then goes to
        // the level after the saved one.
        return game != null && !game.trainFinished;
    }

    /**
     * A stored game has a level of 0 or more: the level last finished.
     */
    private boolean hasSavedGame() {
        // restore leaves the level unchanged when nothing is stored, so the -1 set first makes an
        // empty store answer false; a stored level stays in save, and commandAction then reads
        // save.level from it.
        save.level = -1;
        progress.restore(save);
        return save.level >= 0;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == menuCommand) {
            game.pauseForMenu();
            return;
        }
        // Any command other than menuCommand is taken as a selection in the list and is matched by
        // the item's text.
        int index = menu.getSelectedIndex();
        String item = menu.getString(index);
        if (item.equals(newGameItem)) {
            display.setCurrent(canvas);
            if (game == null) {
                game = new TrainGame(this, sound, canvas, progress, save, 0);
                game.startThread();
            }
            else {
                game.restart();
            }
        }
        else if (item.equals(continueItem)) {
            display.setCurrent(canvas);
            if (isRunning()) {
                game.resumeGame();
            }
            else if (game == null) {
                // The argument is the saved level plus one: a saved 2 gives 3 here, which the
                // tests read back as level number 4.
                game = new TrainGame(this, sound, canvas, progress, save, save.level + 1);
                game.startThread();
            }
            else {
                game.goToLevel(save.level + 1);
            }
        }
        else if (item.equals(exitItem)) {
            // Stops the game thread before telling the platform that the program has ended.
            destroyApp(true);
            notifyDestroyed();
        }
        else {
            // Any other item is one of the two switches, told apart by the text at its start.
            if (item.startsWith("Zvuk")) {
                Settings.toggleSound();
            }
            else {
                Settings.toggleVibration();
            }
            // Rebuilding the menu loses the selection, so it is put back on the same index to keep
            // the cursor on the switch just flipped.
            showMenu();
            menu.setSelectedIndex(index, true);
        }
    }
}
