package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralbezo.Ralbezo;

/**
 * The wait dialog: the wrapped message above the spinner of the splash screen, with one command
 * (exit or close) that the MIDlet handles. first is the screen shown again when the dialog closes,
 * second the screen told about the close.
 */
public final class MessageCanvas extends Canvas implements Runnable {
    private final Command command;
    private BaseScreen first;
    private BaseScreen second;
    private String message;
    private String[] lines;
    private final Font font;
    private Image strip;
    private int frameIndex;
    private boolean running;

    public MessageCanvas(String title, String body, Ralbezo app, Command cmd, boolean allowSound) {
        this.setTitle(title);
        this.message = body;
        this.command = cmd;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        try {
            this.strip = Image.createImage("/c.png");
        } catch (IOException e) {
            try {
                this.strip = Dispatcher.getImage("c.png");
            } catch (ServiceException e2) {
            }
        }
        this.addCommand(cmd);
        this.setCommandListener(app);
        if (allowSound) {
            AlertType.INFO.playSound(app.getDisplay());
        }
        this.running = true;
        new Thread(this).start();
    }

    public final Command getCommand() {
        return this.command;
    }

    public final void setFirst(BaseScreen screen) {
        this.first = screen;
    }

    public final BaseScreen getFirst() {
        return this.first;
    }

    public final void setSecond(BaseScreen screen) {
        this.second = screen;
    }

    public final BaseScreen getSecond() {
        return this.second;
    }

    public final synchronized void setMessage(String text) {
        this.message = text;
        this.lines = null;
        this.repaint();
    }

    protected final void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.setFont(this.font);
        String[] text;
        synchronized (this) {
            if (this.lines == null && this.message != null) {
                this.lines = Utils.wrapText(this.message, this.font, width - 8, width - 8, true);
            }
            text = this.lines;
        }
        int y = 4;
        if (text != null) {
            for (int i = 0; i < text.length; i++) {
                g.drawString(text[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += this.font.getHeight();
            }
        }
        if (this.strip != null) {
            // One of the nine frames of the strip, centred below the text.
            int frameWidth = this.strip.getWidth() / 9;
            int x = (width - frameWidth) / 2;
            int top = y + ((height - y - this.strip.getHeight()) / 2);
            g.setClip(x, top, frameWidth, this.strip.getHeight());
            g.drawImage(this.strip, x - (this.frameIndex * frameWidth), top, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, width, height);
        }
    }

    public final synchronized void run() {
        while (this.running) {
            try {
                this.wait(150L);
            } catch (InterruptedException e) {
            }
            this.frameIndex = (this.frameIndex + 1) % 9;
            this.repaint();
        }
    }

    /**
     * Ends the animation.
     */
    public final synchronized void stop() {
        this.running = false;
        this.notify();
    }
}
