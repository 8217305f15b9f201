/*
 * The main menu: a 3x3 grid of text labels with a movable cursor. Cell (x, y) sits at column x
 * and row y. The game keys move the cursor; FIRE (and the controller's Select command) opens the
 * cell through AppController.handleMainMenuSelection, which reads the cell through select(),
 * selectedX and selectedY. The selected cell is drawn as pressed
 * until reset() or the next cursor move.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StartScreen extends Canvas
{
    private static final String[][] LABELS = {
        { "Health Summary", "Food", "Diabetic" },
        { "Analysis", "Chart", "Personal" },
        { "Connect", "Help", "Exit" }
    };

    /** Column (x) of the cell last selected. */
    public int selectedX;

    /** Row (y) of the cell last selected. */
    public int selectedY;

    private AppController controller;
    private int cursorX;
    private int cursorY;
    private boolean pressed;
    private Font font;

    public StartScreen(AppController controller)
    {
        this.controller = controller;
    }

    /**
     * Prepares the font used for the labels. Safe to call again and safe to skip: paint calls it.
     */
    public void load()
    {
        if (font == null)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    /** Copies the cursor into selectedX and selectedY and shows the cell as pressed. */
    public void select()
    {
        selectedX = cursorX;
        selectedY = cursorY;
        pressed = true;
    }

    /** Returns to idle: the cell is no longer shown as pressed. The cursor stays. */
    public void reset()
    {
        pressed = false;
        repaint();
    }

    protected void keyPressed(int keyCode)
    {
        int action;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return;
        }
        switch (action)
        {
            case UP:
                cursorY = (cursorY + 2) % 3;
                break;
            case DOWN:
                cursorY = (cursorY + 1) % 3;
                break;
            case LEFT:
                cursorX = (cursorX + 2) % 3;
                break;
            case RIGHT:
                cursorX = (cursorX + 1) % 3;
                break;
            case FIRE:
                controller.handleMainMenuSelection();
                return;
            default:
                return;
        }
        pressed = false;
        repaint();
    }

    protected void paint(Graphics g)
    {
        load();
        int width = getWidth();
        int height = getHeight();
        int cellWidth = width / 3;
        int cellHeight = height / 3;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        for (int y = 0; y < 3; y++)
        {
            for (int x = 0; x < 3; x++)
            {
                int left = x * cellWidth;
                int top = y * cellHeight;
                if (x == cursorX && y == cursorY)
                {
                    g.setColor(pressed ? 0xC03030 : 0x3050C0);
                    g.fillRect(left + 1, top + 1, cellWidth - 2, cellHeight - 2);
                    g.setColor(0xFFFFFF);
                }
                else
                {
                    g.setColor(0xA0A0A0);
                    g.drawRect(left + 1, top + 1, cellWidth - 3, cellHeight - 3);
                    g.setColor(0x000000);
                }
                drawLabel(g, LABELS[y][x], left + cellWidth / 2, top + cellHeight / 2, cellWidth - 4);
            }
        }
    }

    /** Draws a label centred on (cx, cy), split at its first space when it is too wide. */
    private void drawLabel(Graphics g, String label, int cx, int cy, int maxWidth)
    {
        int lineHeight = font.getHeight();
        int space = label.indexOf(' ');
        if (font.stringWidth(label) <= maxWidth || space < 0)
        {
            g.drawString(label, cx, cy - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.drawString(label.substring(0, space), cx, cy - lineHeight, Graphics.TOP | Graphics.HCENTER);
            g.drawString(label.substring(space + 1), cx, cy, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
