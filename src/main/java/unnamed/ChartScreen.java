/*
 * A bar chart of up to seven values, oldest on the left, with a day label under each bar. The
 * bars are scaled to the larger of the highest value and the goal. A dashed goal line, labelled
 * with goalLabel, is drawn when goal > 0. Without data it shows "No values have been saved". The
 * screen has its own Back command, which returns through the controller's navigateBack.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChartScreen extends Canvas implements CommandListener
{
    private static final int MARGIN = 2;

    private AppController controller;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private String title = "";
    private float[] values;
    private String[] labels;
    private float goal;
    private boolean hasData;
    private float maxValue;
    private String maxLabel;
    private String goalLabel;

    public ChartScreen(AppController controller)
    {
        this.controller = controller;
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Sets what the chart shows.
     *
     * @param title the heading, unit included
     * @param values up to 7 values, oldest first, or null
     * @param labels a label under each bar ("dd/MM" or "-"), or null
     * @param goal the goal, in the same unit as the values; 0 = none
     * @param hasData false = show that nothing was saved
     * @param unit the display unit (already part of the title)
     * @param maxValue the highest of the values
     * @param maxLabel maxValue formatted for display
     * @param goalLabel goal formatted for display
     * @param controller the controller that handles Back
     */
    public void setData(String title, float[] values, String[] labels, float goal, boolean hasData,
        String unit, float maxValue, String maxLabel, String goalLabel, AppController controller)
    {
        this.title = (title == null) ? "" : title;
        this.values = values;
        this.labels = labels;
        this.goal = goal;
        this.hasData = hasData;
        this.maxValue = maxValue;
        this.maxLabel = maxLabel;
        this.goalLabel = goalLabel;
        this.controller = controller;
        repaint();
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            controller.navigateBack((byte)-1);
        }
    }

    protected void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(title, width / 2, MARGIN, Graphics.TOP | Graphics.HCENTER);
        if (!hasData || values == null || values.length == 0)
        {
            g.drawString("No values have been saved", width / 2, height / 2,
                Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        // plot area: below the title and the max label, above two rows of day labels
        int top = MARGIN + 2 * lineHeight + MARGIN;
        int bottom = height - 2 * lineHeight - MARGIN;
        int left = MARGIN;
        int right = width - MARGIN;
        float scale = (goal > maxValue) ? goal : maxValue;
        int plotHeight = bottom - top;
        if (maxLabel != null)
        {
            g.drawString("Max: " + maxLabel, left, MARGIN + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.drawLine(left, bottom, right, bottom);
        int count = values.length;
        int column = (right - left) / count;
        for (int i = 0; i < count; i++)
        {
            int x = left + i * column;
            int barHeight = 0;
            if (scale > 0 && values[i] > 0)
            {
                barHeight = (int)(values[i] / scale * plotHeight);
            }
            g.setColor(0x3050C0);
            g.fillRect(x + 2, bottom - barHeight, column - 4, barHeight);
            if (labels != null && i < labels.length && labels[i] != null)
            {
                // alternate rows so that neighbouring labels do not overlap
                g.setColor(0x000000);
                g.drawString(labels[i], x + column / 2, bottom + 1 + (i % 2) * lineHeight,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (goal > 0 && scale > 0)
        {
            int y = bottom - (int)(goal / scale * plotHeight);
            g.setColor(0xC03030);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(left, y, right, y);
            g.setStrokeStyle(Graphics.SOLID);
            if (goalLabel != null)
            {
                g.drawString("Goal: " + goalLabel, right, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
