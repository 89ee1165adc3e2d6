package unnamed;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Receives the packets of a datagram client while it runs, queues them for its send loop and
 * wakes that loop.
 */
final class DatagramReceiver implements Runnable {
    private final DatagramClient client;

    DatagramReceiver(DatagramClient client) {
        this.client = client;
    }

    public final void run() {
        while (DatagramClient.isRunning(this.client)) {
            DatagramConnection connection = DatagramClient.getConnection(this.client);
            if (connection == null) {
                return;
            }
            try {
                Datagram datagram = connection.newDatagram(1500);
                connection.receive(datagram);
                byte[] raw = new byte[datagram.getLength()];
                System.arraycopy(datagram.getData(), datagram.getOffset(), raw, 0, raw.length);
                Packet packet;
                // special packets: data byte 0 is 0 for the handshake accept
                if (raw.length > 4 && (raw[4] & 0x4) != 0) {
                    if (raw.length > 6 && raw[6] == 0) {
                        packet = new ConnectionAcceptedPacket(raw);
                    } else {
                        packet = new ByteBlock(raw);
                    }
                } else {
                    packet = new ByteArrayInput(raw);
                }
                synchronized (this.client) {
                    DatagramClient.getIncoming(this.client).addElement(packet);
                    this.client.notify();
                }
            } catch (FormatException e) {
                // a malformed packet is dropped
            } catch (Exception e) {
                // the connection was closed
                return;
            }
        }
    }
}
