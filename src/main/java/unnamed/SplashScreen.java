/*
 * The first screen of a cold start: shows the application title and version, then, after
 * about 1.5 seconds or at the first key press, shows the next screen. The constructor puts
 * itself on the display; the caller need not keep the object.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Canvas
{
    private static final long DELAY = 1500L;

    private Display display;
    private Displayable next;
    private String title;
    private String version;
    private Timer timer;
    private boolean done;

    public SplashScreen(Display display, Displayable next, AppController controller)
    {
        this.display = display;
        this.next = next;
        title = controller.getTitle();
        version = controller.getVersion();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                dismiss();
            }
        }, DELAY);
        display.setCurrent(this);
    }

    /** Shows the next screen, once. */
    private synchronized void dismiss()
    {
        if (!done)
        {
            done = true;
            timer.cancel();
            display.setCurrent(next);
        }
    }

    protected void keyPressed(int keyCode)
    {
        dismiss();
    }

    protected void pointerPressed(int x, int y)
    {
        dismiss();
    }

    protected void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(big);
        g.drawString(title == null ? "" : title, width / 2, height / 2 - big.getHeight(),
            Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (version != null)
        {
            g.drawString("version " + version, width / 2, height / 2 + 2,
                Graphics.TOP | Graphics.HCENTER);
        }
    }
}
