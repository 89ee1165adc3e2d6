package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A stored text template: its id, which is also its place in the list, and its text.
 */
public final class IndexedName implements StateHolder {
    private int id;
    public String name = "";

    public IndexedName() {
    }

    public IndexedName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public final void readFrom(DataInputStream in) {
        try {
            this.id = in.readInt();
            this.name = in.readUTF();
        } catch (IOException e) {
        }
    }

    public final void writeTo(DataOutputStream out) {
        try {
            out.writeInt(this.id);
            out.writeUTF(this.name);
        } catch (IOException e) {
        }
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final StateHolder copy() {
        return new IndexedName();
    }
}
