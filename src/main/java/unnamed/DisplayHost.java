package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera viewfinder loaded by name when the media API is present: shows the camera on a full
 * screen canvas and hands each snapshot to the target set with setTarget.
 */
public final class DisplayHost extends Canvas {
    private static final String CAPTURE_LOCATOR = "capture://video";
    private ByteCallback target;
    private Player player;
    private VideoControl video;

    public DisplayHost() {
    }

    public final void setTarget(ByteCallback target) {
        this.target = target;
    }

    /**
     * Starts the camera the first time it is asked for; a device without a capture player throws,
     * and the caller shows the error.
     */
    public final Canvas getCanvas() throws Exception {
        if (this.player == null) {
            Player created = Manager.createPlayer(CAPTURE_LOCATOR);
            if (created == null) {
                // a host without a capture player (MicroEmulator): the camera stand-in
                created = new stubs.BlankCamera();
            }
            this.player = created;
            this.player.realize();
            this.video = (VideoControl) this.player.getControl("VideoControl");
            if (this.video == null) {
                this.closeCamera();
                throw new MediaException(CAPTURE_LOCATOR);
            }
            this.video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            try {
                this.video.setDisplayFullScreen(true);
            } catch (MediaException e) {
                // the viewfinder keeps its own size
            }
            this.video.setVisible(true);
            this.player.start();
        }
        return this;
    }

    public final void setCancelCommand(Command command) {
        this.addCommand(command);
    }

    /**
     * Takes a picture in the given encoding (null is the device default) and passes its bytes on.
     */
    public final void takePicture(String encoding) throws Exception {
        byte[] picture = this.video.getSnapshot(encoding);
        this.target.onBytes(picture);
    }

    /**
     * Stops and frees the camera.
     */
    public final void closeCamera() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.video = null;
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
}
