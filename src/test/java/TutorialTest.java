import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Help's practice hand plays itself, stops at its explanations and question, and ends in the menu. */
@RunWith(Emu.class)
public class TutorialTest {
    /** Plays the practice hand through to the main menu. */
    static void practiceToTheMenu() {
        Emu.waitFor("the practice table", 10000, () -> GameEngine.isReplay && GameState.isPauseRequested());
        int explanations = 0;
        boolean asked = false;
        long end = System.currentTimeMillis() + 60000;
        while (GameController.currentState() != 4 && System.currentTimeMillis() < end) {
            if (GameState.waitingForChoice) {
                asked = true;
                Emu.tap(Emu.FIRE); // the preselected answer: accept, raise
            } else if (GameState.isPauseRequested() && GameState.menuHead == null) {
                explanations++;
                Emu.pause(300);
                Emu.tap(Emu.FIRE);
            }
            Emu.pause(50);
        }
        assertEquals(4, GameController.currentState());
        assertTrue(asked && explanations >= 4);
    }

    @Test
    public void practiceHandRaisesWhenTheQuestionIsAccepted() {
        Play.toMainMenu();
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // help
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // practice
        practiceToTheMenu();
        // The scripted keys raised on the turn, the opponent folded and the pot went to the player.
        Racer me = GameEngine.seats[0];
        assertEquals(1, me.raises);
        assertEquals(1, GameEngine.seats[1].folds);
        assertEquals(1000 + 40, me.chipStack.amount); // blinds, call and the opponent's bet

        // The same hand from a quick game's pause menu: help, practice.
        PauseSaveTest.quickGame();
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        Play.pick(3, 3);
        practiceToTheMenu();
    }
}
