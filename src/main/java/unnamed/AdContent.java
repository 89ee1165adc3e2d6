package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One ad as AdClient hands it out: its type ("text" or "image") as the key and the text or the
 * image as the value.
 */
public final class AdContent {
    private final String key;
    private final Object value;

    public AdContent(String type, String text) {
        this.key = type;
        this.value = text;
    }

    public AdContent(String type, Image image) {
        this.key = type;
        this.value = image;
    }

    public final String getKey() {
        return this.key;
    }

    public final Object getValue() {
        return this.value;
    }
}
