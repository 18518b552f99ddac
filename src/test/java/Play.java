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

    /** In the open menu: for each row in turn, moves the cursor there with up/down and fires. */
    public static void pick(int... rows) {
        for (int row : rows) {
            for (int i = 0; i < 20 && GameController.currentMenu.selectedIndex != row; i++) {
                Emu.tap(GameController.currentMenu.selectedIndex < row ? Emu.DOWN : Emu.UP);
            }
            Emu.tap(Emu.FIRE);
        }
    }

    /**
     * The program closed and started again, in this JVM: the profile in memory is dropped and the
     * game runs its own start from its first state (assets, SETTINGS) to the title and the main
     * menu, where the player's seat reads USER_STATS. The record stores stay, as on a phone.
     */
    public static void restart() {
        GameEngine.humanPlayer = null;
        GameEngine.handsDealt = 0;
        GameController.requestState((byte) 1);
        toMainMenu();
    }

    /**
     * Waits for the player's turn at the table. A hand that ends without one (everyone folded to
     * the player's big blind) is closed with a key, and the next hand is dealt.
     */
    public static void waitTurn(long ms) {
        Emu.waitFor("the player's turn", ms, () -> {
            if (GameEngine.tableState == 8 && GameState.isPauseRequested()) {
                Emu.tap(Emu.FIRE);
            }
            return GameEngine.tableState == 7 && GameState.menuHead != null;
        });
    }

    /** Waits for the table; then, once the scene is up, pauses and quits to the main menu. */
    public static void quitTable() {
        waitTurn(20000);
        Emu.waitFor("the table", 20000, () -> GameState.sceneReady);
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        pick(4); // quit to menu: are you sure?
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
    }
}
