package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persists a key/value pair with an enabled flag and a type.
 */
public final class AdItem implements StateHolder {
    /**
     * An StateHolder that stores a key, a value, an enabled flag and a type as one record.
     */
    public String key;
    public String value;
    public boolean enabled;
    public int type;

    public AdItem() {
        this.key = "";
        this.value = "";
        this.enabled = false;
        // A fresh item starts with type 1, not 0.
        this.type = 1;
    }

    public AdItem(String key, String value, boolean enabled, int type) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
        this.type = type;
    }

    public final void readFrom(DataInputStream stream) {
        try {
            // Fields are read in the same order writeTo writes them; an IOException leaves the
            // remaining fields as they were.
            this.key = stream.readUTF();
            this.value = stream.readUTF();
            this.enabled = stream.readBoolean();
            this.type = stream.readInt();
        }
        catch (IOException ioException) {}
    }

    public final void writeTo(DataOutputStream stream) {
        try {
            stream.writeUTF(this.key);
            stream.writeUTF(this.value);
            stream.writeBoolean(this.enabled);
            stream.writeInt(this.type);
        }
        catch (IOException ioException) {}
    }

    public final StateHolder copy() {
        // Returns a new default item, not a copy of the current values.
        return new AdItem();
    }

    public final int getId() {
        // Always 0; setId ignores its argument, so items carry no id.
        return 0;
    }

    public final void setId(int n) {
    }
}
