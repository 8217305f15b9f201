/*
 * Draws a spinning busy indicator with a status line beneath it. A Timer task started in the
 * constructor advances angle every interval milliseconds, wrapping at period, and then calls
 * repaint. paint turns angle into a start angle for four quarter-arcs that alternate between
 * outline and filled. setText sets the text shown under the spinner: centred if it fits, otherwise
 * wrapped one character at a time.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressScreen extends Canvas {
   private int angle = 0;
   /**
    * Steps per full turn; with period 20, each step rotates the spinner 18 degrees.
    */
   private int period = 20;
   private int interval = 100;
   private int width;
   private int height;
   private int originX;
   private int originY;
   private int diameter;
   private String text;

   public ProgressScreen() {
      int w = this.width = this.getWidth();
      int h = this.height = this.getHeight();
      // The spinner is a fifth of the smaller screen side, centred horizontally. For a 240x320
      // screen: diameter 48, originX 96, originY 58.
      this.diameter = Math.min(w, h) / 5;
      this.originX = w / 2 - this.diameter / 2;
      this.originY = h / 3 - this.diameter;
      TimerTask task = new TimerTask() {
         private final ProgressScreen screen;

         {
            this.screen = ProgressScreen.this;
         }

         public final void run() {
            // Runs on the timer thread; the modulo keeps angle within 0 to period-1.
            ProgressScreen.setAngle(this.screen, (ProgressScreen.getAngle(this.screen) + 1) % ProgressScreen.getPeriod(this.screen));
            ((Canvas)this.screen).repaint();
         }
      };
      Timer timer;
      (timer = new Timer()).schedule(task, 0L, (long)this.interval);
   }

   public final void setText(String text) {
      this.text = text;
      this.repaint();
   }

   public final void paint(Graphics graphics) {
      // Negated so the arcs advance clockwise; for example, angle 5 with period 20 gives -90
      // degrees.
      int startAngle = -(this.angle * 360 / this.period);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(0, 0, 0);
      graphics.drawArc(this.originX, this.originY, this.diameter - 1, this.diameter - 1, startAngle + 0, 90);
      graphics.fillArc(this.originX, this.originY, this.diameter, this.diameter, startAngle + 90, 90);
      graphics.drawArc(this.originX, this.originY, this.diameter - 1, this.diameter - 1, startAngle + 180, 90);
      graphics.fillArc(this.originX, this.originY, this.diameter, this.diameter, startAngle + 270, 90);
      Font font;
      int textWidth;
      int lineWidth;
      int drawX;
      if (this.text != null) {
         graphics.setColor(50, 50, 255);
         // Uses a bold small system font. Anchor 33 is HCENTER|BOTTOM, so the bottom centre of the
         // text sits at the given point.
         graphics.setFont(Font.getFont(0, 1, 8));
         if ((textWidth = (font = graphics.getFont()).stringWidth(this.text)) < this.width) {
            graphics.drawString(this.text, this.width / 2, this.originY + this.diameter * 2 + 5, 33);
         } else {
            // too wide for one line: draw char by char, wrapping before words that would overflow
            char[] chars = new char[this.text.length()];
            this.text.getChars(0, this.text.length(), chars, 0);
            textWidth = 0;
            int wordWidth = 0;
            lineWidth = 0;
            int lineHeight = font.getHeight();
            drawX = 0;
            int y = this.originY + this.diameter * 2 + 5;

            // At each space, the width of the following word is measured. If the line, that word
            // and a 5-pixel margin would exceed the screen width, drawing moves down one font
            // height and back to the left.
            for(int i = 0; i < chars.length; ++i) {
               char ch;
               if ((ch = chars[i]) == ' ') {
                  for(int j = 1; i + j < chars.length && chars[i + j] != ' '; ++j) {
                     wordWidth += font.charWidth(chars[i + j]);
                  }
               }

               if (lineWidth + wordWidth + 5 > this.width) {
                  y += lineHeight;
                  drawX = 0;
                  lineWidth = font.charWidth(ch);
               } else {
                  lineWidth += font.charWidth(ch);
               }

               // Anchor 20 is TOP|LEFT; each character is drawn 5 pixels in from the left, plus
               // the current line offset.
               graphics.drawChar(ch, drawX + 5, y, 20);
               drawX = lineWidth;
               wordWidth = 0;
            }

         }
      }
   }

   public static int setAngle(ProgressScreen screen, int value) {
      return screen.angle = value;
   }

   public static int getAngle(ProgressScreen screen) {
      return screen.angle;
   }

   public static int getPeriod(ProgressScreen screen) {
      return screen.period;
   }
}
