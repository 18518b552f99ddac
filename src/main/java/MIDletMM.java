// The MIDlet: creates the single GameScreen and forwards the lifecycle calls to it.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MIDletMM extends MIDlet
{
    public static MIDletMM m_MIDlet;
    public static GameScreen m_CanvasMM;

    public void startApp()
    {
        if (m_CanvasMM == null) {
            // GameScreen's constructor reads m_MIDlet, so it is set first.
            m_MIDlet = this;
            // Creates the Display before GameScreen's loop thread asks for it too.
            Display.getDisplay(this);
            m_CanvasMM = new GameScreen();
            Display.getDisplay(this).setCurrent(m_CanvasMM);
        }
        else {
            m_CanvasMM.resume();
        }
    }

    public void pauseApp()
    {
        m_CanvasMM.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
