/*
 * Keeps an image's name, dimensions and encoded bytes for storage. The constructor decodes the
 * bytes once to learn width and height, then drops the decoded Image so only the bytes are held.
 * writeTo writes name, width, height, length and bytes, and readFrom reads them back in the same
 * order through readBody. The id is fixed at 0 and setId ignores its argument.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageEntry implements StateHolder {
    public byte[] data;
    private int dataLength = 0;
    private int height = 0;
    private Image image;
    private String name = "";
    private int width = 0;

    public ImageEntry() {
    }

    public ImageEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
        // Throws if the bytes are not a decodable image, so no entry is built from bad data.
        image = Image.createImage(this.data, 0, this.data.length);
        width = image.getWidth();
        height = image.getHeight();
        image = null;
        dataLength = this.data.length;
    }

    public final StateHolder copy() {
        // Returns a blank entry, not a copy of this one's fields.
        return new ImageEntry();
    }

    public final int getId() {
        return 0;
    }

    public final void readBody(DataInputStream in) throws IOException {
        width = in.readInt();
        height = in.readInt();
        dataLength = in.readInt();
        data = new byte[dataLength];
        in.readFully(this.data);
    }

    public final void readFrom(DataInputStream in) {
        try {
            name = in.readUTF();
            readBody(in);
            return;
        } catch (Exception ie) {
            return;
        }
    }

    public final void setId(int id) {
    }

    public final void writeTo(DataOutputStream out) {
        try {
            out.writeUTF(name);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(dataLength);
            out.write(data);
            return;
        } catch (IOException ie) {
            return;
        }
    }
}
