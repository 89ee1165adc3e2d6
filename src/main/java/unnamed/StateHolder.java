package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record that Dispatcher keeps in the RMS: it writes itself to and reads itself from a record's
 * bytes. copy() gives an empty instance of the same class for the loaders to read into.
 */
public interface StateHolder {

    void readFrom(DataInputStream in) throws IOException;

    void writeTo(DataOutputStream out) throws IOException;

    int getId();

    void setId(int id);

    StateHolder copy();
}
