/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl, which MicroEmulator 2.0.4 does not carry: only the
 * members the camera screen (unnamed.DisplayHost) calls. MicroEmulator's Manager.createPlayer(String)
 * returns no player for a capture locator, so on this host the camera stand-in stubs.BlankCamera
 * is the only VideoControl.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
