/*
 * Entry point that sets up the game and passes lifecycle events to the canvas. The first startApp
 * stores the instance in the static field, shows a new GameCanvas, waits briefly, hides the
 * loading state and starts a thread whose run method calls startGame after a further short delay.
 * Later startApp calls only notify the existing canvas, and pauseApp passes on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet implements Runnable
{
    public static GameMidlet midlet;
    public Display display; 
    private GameCanvas canvas; 
    
    public final void startApp() throws MIDletStateChangeException
    {
        // A non-null midlet means startApp already ran, so this call is a resume.
        if (midlet == null)
        {
            midlet = this;
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas();
            this.display.setCurrent(canvas);
            try
            {                        
                Thread.sleep(300);
            } catch (Exception e) { }
            GameCanvas.showLoading(false);
            new Thread(this).start();
        }
        else
        {
            this.canvas.showNotify();
        }
    }

    public final void run()
    {
        try
        {
            Thread.sleep(100);
        } catch (Exception e) { }
        this.canvas.startGame();
    }

    public final void destroyApp(boolean unconditional) { }

    public final void pauseApp()
    {
        canvas.pause();
    }

    /**
     * Needs startApp to have set midlet first; the engine is suspended before the platform is told
     * to destroy the MIDlet.
     */
    public static final void quit()
    {
        GameCanvas.suspendEngine();
        midlet.notifyDestroyed();
    }
}
