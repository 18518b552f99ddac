// Option values set from the options menu and read by the engine.
public final class GameOptions
{
    /** The value of option 4, from GameEngine.valueForLevel. */
    public static int quickGameBuyIn;
}
