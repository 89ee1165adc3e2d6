package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import ralbezo.Ralbezo;

/**
 * Sends one request line over a socket to the service and reads the reply line. With keep-alive
 * the socket stays open for the next request to the same host: IdleCheckTask drops it after twice
 * the ping interval plus ten seconds of silence, IdleTimeoutTask after its timeout.
 */
public final class ServerConnection extends Action {
    private static long pingInterval = 30000L;
    /** The connection kept open by the last keep-alive request. */
    private static ServerConnection kept;

    private String host;
    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;
    private long lastActivity;
    private Timer timer;
    private IdleTimeoutTask idleTimeout;
    private boolean cancelled = false;

    public ServerConnection(Ralbezo app, StatusListener listener, String host, boolean altFlag) {
        super(app, listener);
        this.host = host;
    }

    public final String sendRequest(String query, boolean keepAlive) throws ServiceException {
        this.takeKeptConnection();
        if (this.socket == null) {
            // a host without a port uses the service's port
            String address = this.host.indexOf(':') == -1 ? this.host + ":30101" : this.host;
            try {
                this.socket = (StreamConnection) Connector.open("socket://" + address, Connector.READ_WRITE);
                this.input = this.socket.openInputStream();
                this.output = this.socket.openOutputStream();
            } catch (SecurityException e) {
                this.disconnect();
                throw new ServiceException(1);
            } catch (Exception e) {
                this.disconnect();
                throw new ServiceException(2);
            }
        }

        if (this.cancelled) {
            this.disconnect();
            throw new ServiceException(2);
        }
        try {
            this.output.write((query + "\n").getBytes());
            this.output.flush();
        } catch (Exception e) {
            this.disconnect();
            throw new ServiceException(2);
        }

        String reply;
        try {
            reply = this.readLine();
        } catch (Exception e) {
            this.disconnect();
            throw new ServiceException(3);
        }

        if (keepAlive && !this.cancelled) {
            this.keep();
        } else {
            this.disconnect();
        }
        this.listener.showText(null);
        return reply;
    }

    /** Reads up to the next newline; empty lines are the server's pings. */
    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        while (true) {
            int c = this.input.read();
            if (c == -1) {
                throw new IOException("Connection closed");
            }
            this.lastActivity = System.currentTimeMillis();
            if (c == '\n') {
                if (line.length() > 0) {
                    return line.toString();
                }
            } else if (c != '\r') {
                // one byte is one char, as in the HTTP transport
                line.append((char) c);
            }
        }
    }

    private void takeKeptConnection() {
        ServerConnection old;
        synchronized (ServerConnection.class) {
            old = kept;
            if (old == null || !old.host.equals(this.host)) {
                return;
            }
            kept = null;
        }
        old.stopTimers();
        this.socket = old.socket;
        this.input = old.input;
        this.output = old.output;
        this.lastActivity = old.lastActivity;
    }

    private void keep() {
        ServerConnection old;
        synchronized (ServerConnection.class) {
            old = kept;
            kept = this;
        }
        if (old != null) {
            old.disconnect();
        }
        this.lastActivity = System.currentTimeMillis();
        this.timer = new Timer();
        this.timer.schedule(new IdleCheckTask(this), pingInterval, pingInterval);
        this.idleTimeout = new IdleTimeoutTask(this);
        this.timer.schedule(this.idleTimeout, this.idleTimeout.getTimeout());
    }

    private void stopTimers() {
        if (this.idleTimeout != null) {
            this.idleTimeout.disable();
            this.idleTimeout = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /** Closes the socket and stops its timers. */
    public final void disconnect() {
        synchronized (ServerConnection.class) {
            if (kept == this) {
                kept = null;
            }
        }
        this.stopTimers();
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    /** Cancels a running request. */
    public final void execute() {
        this.cancelled = true;
        this.disconnect();
    }

    static long getPingInterval() {
        return pingInterval;
    }

    static long getLastActivity(ServerConnection connection) {
        return connection.lastActivity;
    }

    static void closeConnectionOf(ServerConnection connection) {
        connection.disconnect();
    }
}
