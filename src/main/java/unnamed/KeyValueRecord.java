/*
 * Name and value pair usable as a StateHolder. writeTo and readFrom use the same field order, two
 * UTF strings and then an int, so a record written by one reads back field for field by the other.
 * I/O errors are swallowed, so a failed read leaves the fields set so far.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class KeyValueRecord implements StateHolder {

    /**
     * Both strings start empty so that writeUTF, which rejects null, can write a default-built
     * record.
     */
    public String name = "";
    public String value = "";
    private int flags;

    public KeyValueRecord() {
    }

    private KeyValueRecord(String name, String value, int flags) {
        this.name = name;
        this.value = value;
        this.flags = 0;
    }

    public KeyValueRecord(String name, String value) {
        this(name, value, 0);
    }

    public final String toString() {
        return this.name + " " + this.value;
    }

    public final void writeTo(DataOutputStream output) {
        try {
            output.writeUTF(this.name);
            output.writeUTF(this.value);
            output.writeInt(this.flags);
        } catch (IOException e) {
        }
        return;
    }

    public final void readFrom(DataInputStream input) {
        try {
            this.name = input.readUTF();
            this.value = input.readUTF();
            this.flags = input.readInt();
        } catch (IOException e) {
        }
        return;
    }

    /**
     * The id is fixed at 0 and setId discards its argument.
     */
    public final int getId() {
        return 0;
    }

    public final void setId(int id) {
    }

    public final StateHolder copy() {
        return new KeyValueRecord();
    }

}
