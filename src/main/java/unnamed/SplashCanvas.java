/*
 * Draws a full-screen splash: a white background, a centred logo, a nine-frame spinner cut from a
 * strip image, and text built from localized string 1 plus the application version near the
 * bottom. The constructor loads the fonts and images. The first paint measures the screen, wraps
 * the text and starts run on a new thread. run advances frameIndex every 150 ms and requests a
 * repaint until stopAnimation clears running. paint and run share frameIndex, and the layout
 * values stay fixed after the first paint.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralbezo.Ralbezo;

public final class SplashCanvas extends Canvas implements Runnable {
    private Image logo;
    private int screenWidth = -1;
    private int screenHeight = -1;
    private String[] lines;
    private Font normalFont;
    private Font mediumFont;
    private int lineHeight;
    private boolean started;
    private boolean running;
    private int frameHeight;
    private int textTop;
    private Image[] frames;
    private int frameIndex;
    private boolean animationStarted;

    public SplashCanvas() {
        // The label font is the small one; the other font is medium.
        this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.mediumFont.getHeight();
        this.lineHeight = this.normalFont.getHeight();
        this.started = false;
        this.frameHeight = 0;
        this.frameIndex = 0;
        this.running = false;
        this.animationStarted = false;
        setFullScreenMode(true);
        try {
            this.logo = Image.createImage("/logo.png");
            this.logo.getHeight();
        } catch (IOException e) {
        }
        Image sheet = null;
        try {
            // The strip is first read from the application resources and, failing that, from
            // Dispatcher. If both fail, frames stays null and no spinner is drawn.
            sheet = Image.createImage("/c.png");
        } catch (IOException e2) {
            try {
                sheet = Dispatcher.getImage("c.png");
            } catch (ServiceException e3) {
            }
        }
        if (sheet != null) {
            // Cut the horizontal strip into 9 spinner frames
            this.frameHeight = sheet.getHeight();
            // Integer division drops leftover pixels: a 275-pixel-wide strip gives 30-pixel
            // frames, and its last 5 pixels are never shown.
            int frameWidth = sheet.getWidth() / 9;
            this.frames = new Image[9];
            for (int i = 0; i < 9; i++) {
                Image frame = Image.createImage(frameWidth, this.frameHeight);
                Graphics g = frame.getGraphics();
                // Fills the new frame with the Graphics' current colour before the strip is drawn
                // on top of it.
                g.fillRect(0, 0, frameWidth, this.frameHeight);
                // The strip is shifted left by i frame widths so that only frame i falls inside
                // the clip.
                g.drawImage(sheet, -(i * frameWidth), 0, Graphics.TOP | Graphics.LEFT);
                this.frames[i] = frame;
            }
        }
    }

    protected final void paint(Graphics g) {
        // Setup runs only once. screenWidth, screenHeight, textTop and lines then stay fixed for
        // later paints.
        if (!this.started) {
            this.started = true;
            setFullScreenMode(true);
            if (this.screenWidth == -1) {
                this.screenWidth = getWidth();
                this.screenHeight = getHeight();
                // The text block is anchored to the bottom edge, and its last line is drawn 4
                // pixels above it.
                this.textTop = this.screenHeight;
                this.lines = Utils.wrapText(new StringBuffer().append(LangStrings.getString(1)).append(" ").append(Ralbezo.appVersion).toString(), this.normalFont, this.screenWidth, this.screenWidth, true);
            }
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0, 0, 0);
        int centerX = this.screenWidth / 2;
        // The spinner is centred three quarters of the way down the screen.
        int spinnerY = (this.screenHeight * 3) / 4;
        if (this.frames != null) {
            // The x and y values are the image centre.
            g.drawImage(this.frames[this.frameIndex], centerX, spinnerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The logo starts at the vertical centre and moves up to a quarter of the height when its
        // bottom would pass the spinner's top. Example: height 320 puts the spinner at 240, so
        // 40-pixel frames start at 220. A 120-pixel logo (bottom 220) stays at 160, while a
        // 140-pixel logo (bottom 230) moves to 80.
        int logoY = this.screenHeight / 2;
        if (!(this.frames == null || this.logo == null)) {
            int spinnerTop = spinnerY - (this.frames[0].getHeight() / 2);
            int logoBottom = logoY + (this.logo.getHeight() / 2);
            if (spinnerTop < logoBottom) {
                logoY = this.screenHeight / 4;
            }
        }
        if (this.logo != null) {
            g.drawImage(this.logo, centerX, logoY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.lines != null) {
            int lineCount = this.lines.length;
            int labelY = this.textTop - 4;
            g.setFont(this.normalFont);
            // Lines are drawn from last to first, moving up one line height each time, so the
            // final line sits lowest.
            for (int i = lineCount - 1; i >= 0; i--) {
                g.drawString(this.lines[i], centerX, labelY, Graphics.BASELINE | Graphics.HCENTER);
                labelY -= this.lineHeight;
            }
        }
        // The animation thread is started only once, on the first paint, not in the constructor.
        if (!this.animationStarted) {
            this.animationStarted = true;
            this.running = true;
            new ThreadPool(10).startThread(this);
        }
    }

    /**
     * synchronized so that wait may be called; wait(150) releases the monitor and returns after
     * about 150 ms. frameIndex counts 0 to 8 and wraps to match the 9 frames, so one full turn
     * takes about 1.35 s.
     */
    public final synchronized void run() {
        while (this.running) {
            try {
                wait(150L);
            } catch (InterruptedException e) {
            }
            if (this.frameIndex == 8) {
                this.frameIndex = 0;
            } else {
                this.frameIndex++;
            }
            repaint();
        }
    }

    /**
     * Only clears the flag. run sees it after its current wait, so one more frame step and repaint
     * can still follow.
     */
    public final void stopAnimation() {
        this.running = false;
    }
}
