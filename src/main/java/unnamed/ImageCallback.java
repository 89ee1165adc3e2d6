/*
 * Callback that receives an ImageItem once its image is ready.
 */
package unnamed;

import javax.microedition.lcdui.ImageItem;

public interface ImageCallback {
    public void onImageReady(ImageItem item);
}
