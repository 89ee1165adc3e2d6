package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import ralbezo.Ralbezo;

/**
 * Reads the user's profile from the server on its own thread and hands it to the screen that asked
 * for it: the profile, or the server's error text. Its static half stores the typed values of the
 * records (null, byte[] or String[]) behind a one-byte tag.
 */
public final class SessionTask extends Thread implements StatusListener {
    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_BYTES = 1;
    private static final byte TYPE_STRINGS = 2;

    private MessageSink2 sink;
    private int counter = -1;

    public SessionTask(ActionScreen screen) {
        this.sink = screen;
    }

    public final void run() {
        Request request = RequestFactory.newStatusOnlyRequest();
        new SessionSender(Ralbezo.getInstance()).start(request, this, false, false, false);
    }

    /**
     * Status 20 gives the stored profile, read under the same keys the profile request writes.
     */
    public final void showResult(ResponseParser response, String action) {
        Hashtable params;
        if (response.getStatus() == 20 && (params = response.getParams()) != null) {
            ProfileSettings profile = new ProfileSettings();
            profile.pin = (String) params.get(ProfileSettings.pinKey);
            profile.mode = (String) params.get(ProfileSettings.modeKey);
            profile.day = (String) params.get(ProfileSettings.dayKey);
            profile.month = (String) params.get(ProfileSettings.monthKey);
            profile.year = (String) params.get(ProfileSettings.yearKey);
            this.sink.deliver(profile);
        } else {
            this.sink.deliver(response.messageFor(null));
        }
    }

    public final void showText(String text) {
    }

    public final int getCount() {
        return this.counter;
    }

    public final void setCount(int count) {
        this.counter = count;
    }

    public static Object readValue(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case TYPE_NULL:
                return null;
            case TYPE_BYTES:
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return data;
            case TYPE_STRINGS:
                String[] values = new String[in.readInt()];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = in.readUTF();
                }
                return values;
            default:
                throw new AppException("unknown value type");
        }
    }

    public static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(TYPE_NULL);
        } else if (value instanceof byte[]) {
            byte[] data = (byte[]) value;
            out.writeByte(TYPE_BYTES);
            out.writeInt(data.length);
            out.write(data);
        } else if (value instanceof String[]) {
            String[] values = (String[]) value;
            out.writeByte(TYPE_STRINGS);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeUTF(values[i]);
            }
        } else {
            throw new AppException("unsupported value type");
        }
    }
}
