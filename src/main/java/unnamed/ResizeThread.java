package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shrinks a captured picture to the screen width, keeping its proportions, off the event thread,
 * then lets the screen show the preview.
 */
final class ResizeThread extends Thread {
    private final ImageScreen screen;

    ResizeThread(ImageScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        try {
            Image source = this.screen.image;
            int width = source.getWidth();
            int height = source.getHeight();
            int targetWidth = Utils.getScreenWidth();
            // Only larger pictures are scaled; a picture that already fits is shown as it is.
            if (targetWidth > 0 && width > targetWidth) {
                int targetHeight = Math.max(1, height * targetWidth / width);
                int[] pixels = new int[width * height];
                source.getRGB(pixels, 0, width, 0, 0, width, height);
                int[] scaled = new int[targetWidth * targetHeight];
                // Nearest neighbour: each target pixel takes the source pixel it falls on.
                for (int y = 0; y < targetHeight; ++y) {
                    int row = (y * height / targetHeight) * width;
                    for (int x = 0; x < targetWidth; ++x) {
                        scaled[y * targetWidth + x] = pixels[row + x * width / targetWidth];
                    }
                }
                pixels = null;
                this.screen.image = Image.createRGBImage(scaled, targetWidth, targetHeight, false);
            }
        } catch (Throwable t) {
            // the picture is shown unscaled
        }
        System.gc();
        this.screen.showPreview();
    }
}
