import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The career: story scenes, level matches, the side quest, progress saved and resumed, the ending. */
@RunWith(Emu.class)
public class CareerTest {
    @BeforeClass
    public static void start() {
        Emu.holdMs = 150; // the table can be slow to take a key
        Play.toMainMenu();
    }

    /** Scene-text ids on screen now (text rows shown for the current choice), e.g. "1 2 3". */
    static String shown() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < SceneOverlay.commandCount; i++) {
            short[] row = SceneOverlay.commands[i];
            if (row[1] == 2 && (row[9] == 0 || row[9] == GameState.choiceNumber)) {
                b.append(b.length() > 0 ? " " : "").append(row[2]);
            }
        }
        return b.toString();
    }

    /** Waits for the scene's next key pause (or choice) and returns what it shows. */
    static String page() {
        Emu.waitFor("a scene page", 20000, () -> GameState.state == 5 && GameState.sceneStep == 1
                && GameState.isPauseRequested() && (GameState.menuHead == null || GameState.choiceNumber > 0));
        return GameState.level + ": " + shown();
    }

    /** The players at the table. */
    static String names() {
        StringBuilder b = new StringBuilder();
        for (Racer r : GameEngine.seats) {
            b.append(r.active ? new String(r.nameChars) + "," : "");
        }
        return b.toString();
    }

    /** Plays the match to its end after 'folds' folds: won (covering every stack) or lost (broke). */
    static void play(boolean win, int folds) {
        Emu.waitFor("the table", 30000, () -> GameState.state == 1);
        Play.waitTurn(30000);
        GameEngine.pace = 0;
        GameEngine.alwaysWin = win; // the cheats "always win" and "players all-in"
        GameEngine.allInHands = 10000;
        long end = System.currentTimeMillis() + 90000;
        while (GameState.state == 1 && System.currentTimeMillis() < end) {
            if (GameEngine.tableState == 7 && GameState.menuHead != null) {
                if (folds-- > 0) {
                    // no hand won
                } else if (win) {
                    GameEngine.seats[0].chipStack.setAmount(100000);
                    Emu.tap(Emu.RIGHT); // call
                } else {
                    GameEngine.seats[0].chipStack.setAmount(0);
                }
                Emu.tap(Emu.FIRE); // or fold
            } else if (GameEngine.tableState == 8 && GameState.isPauseRequested()) {
                Emu.tap(Emu.FIRE);
            }
            Emu.pause(20);
        }
        assertEquals(win, GameEngine.victory);
    }

    /** Taps FIRE until the game is in state 'state', again when a tap changed nothing in 3 s. */
    static void fireTo(int state) {
        for (int i = 0; i < 6 && GameController.currentState() != state; i++) {
            int from = GameController.currentState();
            Emu.tap(Emu.FIRE);
            long end = System.currentTimeMillis() + 3000;
            while (GameController.currentState() == from && System.currentTimeMillis() < end) {
                Emu.pause(20);
            }
        }
        assertEquals(state, GameController.currentState());
    }

    /** From the main menu, continues the saved career. */
    static void chooseCareer() {
        fireTo(20); // career: the saved one is offered
        assertEquals(21, GameController.currentMenu.typeIndex);
        fireTo(5); // continue
    }

    @Test
    public void careerFromTheIntroToTheEnding() {
        Emu.tap(Emu.FIRE); // career
        Emu.waitFor("the name entry", 5000, () -> GameController.currentState() == 14);
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.FIRE); // start
        assertEquals("0: 1 2 3", page()); // the intro
        Emu.tap(Emu.FIRE);
        assertEquals("0: 4 6 7", page());
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the title page", 5000, () -> GameState.level == 1 && GameState.sceneStep == 2);
        assertEquals("TABLE ONE", new String(GameState.titleLines[0]));
        assertEquals("1: 1 2 3", page());
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the table", 20000, () -> GameState.state == 1 && GameEngine.seats[1] != null);
        assertEquals("LACROIX", new String(GameEngine.seats[1].nameChars)); // the level's named opponents
        assertEquals("AMBRA", new String(GameEngine.seats[4].nameChars));
        play(true, 0);
        assertEquals("1: 4 6", page());
        Emu.tap(Emu.FIRE);

        // Level 2 offers the side quest; the preselected second option accepts it.
        assertEquals("2: 1 2", page());
        Emu.tap(Emu.FIRE);
        assertEquals("2: 4", page());
        assertTrue(GameState.menuHead != null);
        Emu.tap(Emu.FIRE);
        assertEquals(1, GameState.questFlags[0]);
        assertEquals("2: 7", page());
        Emu.tap(Emu.FIRE);
        Play.quitTable();
        int resumeAt = GameState.scriptPos;

        // Leaving and choosing the career again: back at the level 2 match, past its scene.
        chooseCareer();
        Emu.waitFor("the title page", 10000, () -> GameState.state == 5 && GameState.level == 2);
        Emu.waitFor("the table", 20000, () -> GameState.state == 1);
        assertEquals(resumeAt, GameState.scriptPos);
        play(false, 0); // a loss before level 6 ends the career
        assertEquals(3, GameState.state);
        Emu.waitFor("the statistics", 5000, () -> GameController.currentState() == 11);
        fireTo(4); // the main menu

        // Closed and started again (one emulator per JVM): Play.restart() runs the program's start
        // again, the record stores kept; the career's statics go back to their first values, so
        // what follows comes from the CAREER record that GameState.start() reads.
        Play.restart();
        GameState.level = 0;
        GameState.scriptPos = 0;
        GameState.questFlags = new byte[6];
        chooseCareer();
        Emu.waitFor("the title page", 10000, () -> GameState.state == 5 && GameState.level == 2);
        assertEquals(1, GameState.questFlags[0]);
        play(true, 0);
        assertEquals("2: 8", page());
        Emu.tap(Emu.FIRE);
        assertEquals("2: 9", page()); // the side quest done: Ambra pays
        Emu.tap(Emu.FIRE);

        // The level-skip cheat: 0*66#, 0 to switch it on, then 0 on a scene skips level 3.
        Emu.waitFor("the title page", 5000, () -> GameState.level == 3 && GameState.sceneStep == 2);
        Emu.tap('0', Emu.STAR, '6', '6', Emu.POUND, '0');
        assertTrue(GameState.levelSkipEnabled);
        for (int i = 0; i < 3 && GameState.level < 4; i++) {
            Emu.waitFor("a title page", 5000, () -> GameState.sceneStep == 2); // loaded
            Emu.tap('0');
        }
        // Level 4's ending follows the hands won, a quarter or more; 8 folds keep them few.
        assertEquals("4: 1 2 3", page());
        GameEngine.allInHands = 10000; // every opponent all-in: each hand comes to the player
        Emu.tap(Emu.FIRE);
        play(true, 8);
        assertEquals(GameState.handWinPercent >= 25 ? "4: 4" : "4: 6", page());
        Emu.tap(Emu.FIRE);
        // Level 5's follows the showdowns won: all of them.
        assertEquals("5: 1 2 3", page());
        Emu.tap(Emu.FIRE);
        play(true, 0);
        assertEquals("5: 4", page());
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the title page", 5000, () -> GameState.level == 6 && GameState.sceneStep == 2);
        assertEquals("FINAL TABLE", new String(GameState.titleLines[0]));
        Emu.tap('0'); // no level after the last
        assertEquals("6: 1 2 3", page());
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the table", 20000, () -> GameState.state == 1 && GameEngine.seats[1] != null);
        assertEquals("PLAYER,ALEX,", names());
        play(true, 0);
        assertEquals("6: 4", page());
        Emu.tap(Emu.FIRE);
        assertEquals("7: 1 2 3", page()); // the ending of a career won
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the statistics", 10000, () -> GameController.currentState() == 11);
        fireTo(4);

        // A new career instead: the saved one is deleted, the intro plays, no side quest taken.
        fireTo(20);
        Emu.tap(Emu.DOWN);
        fireTo(5); // new game: are you sure? yes
        assertEquals("0: 1 2 3", page());
        assertEquals(0, GameState.questFlags[0]);
        assertFalse(GameState.hasSave(1, false));

        // This time level 2's side bet is declined (the first option): its match won, nobody pays.
        Emu.tap(Emu.FIRE);
        page();
        Emu.tap(Emu.FIRE);
        page();
        Emu.tap(Emu.FIRE);
        play(true, 0);
        page();
        Emu.tap(Emu.FIRE);
        assertEquals("2: 1 2", page());
        Emu.tap(Emu.FIRE);
        assertEquals("2: 4", page());
        Emu.tap(Emu.LEFT);
        assertEquals("2: 3", page());
        Emu.tap(Emu.FIRE);
        assertEquals("2: 6", page());
        Emu.tap(Emu.FIRE);
        play(true, 0);
        assertEquals("2: 8", page());
        Emu.tap(Emu.FIRE);
        assertEquals("3: 1 2", page());
        assertEquals(0, GameState.questFlags[0]);
    }
}
