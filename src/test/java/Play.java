/**
 * Test helpers that read the game's state. They live outside Emu, whose own class is shared with
 * the parent loader and so sees other copies of the game's classes.
 */
public final class Play {
    /** From the start: waits for the title screen and opens the main menu. */
    public static void toMainMenu() {
        Emu.waitFor("the title screen", 20000, () -> GameController.currentState() == 7);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
    }
}
