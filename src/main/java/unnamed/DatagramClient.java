/*
 * Runs one request-reply exchange with a UDP service over a MIDP DatagramConnection. request opens
 * the connection, sends an InitPacket and starts DatagramReceiver and ShutdownTask threads. It
 * then blocks on acceptLock until pump sees the accept packet, and on finishLock until a finish
 * packet arrives or close runs. runLoop calls pump over and over; pump drains the incoming Vector,
 * feeds data packets to the MessageQueues window and sends at most one packet per timeout tick.
 * ready, closed and the two lock objects are the state shared between the calling thread and the
 * loop threads.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;

import ralbezo.Ralbezo;

public final class DatagramClient extends Action
                                  implements VectorConsumer {

	/**
	 * Keeps runLoop going; only close clears it.
	 */
	private boolean active = true;
	private int pollCounter = 0;
	private short sessionId;
	private int chunkCounter;
	/**
	 * Sequence number for the next outgoing data packet. request resets it to 1 and queueData
	 * advances it by each packet count; being a byte it wraps past 127.
	 */
	private byte fragmentIndex = (byte) 1;
	
	/**
	 * Static, so every instance shares it; each constructor resets it and each request hands it to
	 * a new RecordStoreHelper.
	 */
	private static String sessionKey = ""; 
	
	private byte[] pendingBytes;
	/**
	 * Packets built by queueData or queueControl, which pump sends in FIFO order when the window
	 * reports ready.
	 */
	private Vector pendingPackets = new Vector();
	
	private MessageQueues windows;
	
	private long lastSentTime;
	/**
	 * Minimum gap between two sends, and the longest wait runLoop makes between pump calls.
	 */
	private static int timeoutMs = 500;
	
	/**
	 * Set by pump on the accept packet. Until then pump sends nothing, and execute closes the
	 * client instead of queueing a control packet.
	 */
	private boolean ready = false;
	
	private boolean running = true;
	private Vector incoming = new Vector();
	private DatagramConnection connection;
	private String address;
	private Object acceptLock = new Object();
	private Object finishLock = new Object();
	private String reply;
	private StringBuffer replyBuffer;
	
	private boolean closed = false;
	
	private ChunkUtil packetizer;
	
	private RecordStoreHelper packetFactory;

	public DatagramClient(Ralbezo parent, StatusListener listener) {
		super(parent, listener);
		this.address = new StringBuffer()
													.append("datagram://")
													.append(Settings.getInstance().getUdpHost())
													.append(":30101")
													.toString();
		sessionKey = "";
		windows = new MessageQueues(33);
		// Registers this client as the listener of the queues; onVectorReady is its VectorConsumer
		// callback.
		windows.setListener(this);
	}

	public final String request(String request) throws ServiceException {
		this.reply = "";
		try {
			try {
				connection = (DatagramConnection) Connector.open(this.address);
			} catch (SecurityException e) {
				throw new ServiceException(1);
			} catch (Exception e) {
				throw new ServiceException(2);
			}
			// If close has already run, the new connection is released at once and the request
			// fails with code 2.
			if (this.closed) {
				try {
					connection.close();
					connection = null;
					System.gc();
				} catch (Exception ce) {
				}
				throw new ServiceException(2);
			}
			packetFactory = new RecordStoreHelper(DatagramClient.sessionKey, (byte) 1);
			packetizer = new ChunkUtil();
			fragmentIndex = (byte) 1;
			try {
				Packet init = new InitPacket(0, new Random().nextInt(), 0, 1, (short) 0);
				init.updateChecksum();
				byte[] buffer = init.toBytes();
				// A client connection addresses its datagrams itself; MicroEmulator rejects a
				// "datagram://" address given here.
				this.connection.send(this.connection.newDatagram(buffer, buffer.length));
				DatagramReceiver reader = new DatagramReceiver(this);
				BaseView.scheduler.startThread(reader);
				ShutdownTask timer = new ShutdownTask(this);
				BaseView.scheduler.startThread(timer);
				synchronized (this.acceptLock) {
					// the accept may have come before this wait
					if (!this.ready && !this.closed) {
						this.acceptLock.wait();
					}
				}
				if (!this.closed) {
					// The trailing newline ends the request; onVectorReady watches for the same
					// marker to detect the end of the reply.
					this.pendingBytes = new StringBuffer().append(request).append("\n").toString().getBytes();
					queueData(this.pendingBytes);
				}
				if (!this.closed) {
					// Only a type-1 special packet in pump, or close, wakes this wait;
					// onVectorReady only stores the reply.
					synchronized (finishLock) {
						if (!this.closed) {
							finishLock.wait();
						}
					}
				}
				// reply starts as "" on each call, so a close without any reply also ends as code
				// 3.
				if (Utils.isEmpty(reply)) {
					throw new ServiceException(3);
				}
			} catch (Exception e) {
				// Any exception after the connection opened lands here. While the client is still
				// open, execute either queues a control packet or closes it.
				if (!this.closed) {
					execute();
				}
				throw new ServiceException(3);
			}
		} catch (ServiceException e) {
			throw e;
		}
		return reply;
	}

	public final void execute() {
		if (ready) {
			queueControl();
		} else {
			close();
		}
	}

	private void close() {
		// Clears the loop flags and wakes both waits in request before releasing the connection. A
		// second call only repeats the notifies, because the null check skips the close.
		this.active = false;
		this.running = false;
		this.closed = true;
		synchronized (acceptLock) {
			acceptLock.notify();
		}
		synchronized (finishLock) {
			finishLock.notify();
		}
		if (this.connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
			System.gc();
		}
	}

	/**
	 * Splits the bytes into Payloads of up to 1500 bytes; for example, 3200 bytes become 1500,
	 * 1500 and 200. endsWriting is set only when the last byte fills a whole partition, as with
	 * exactly 1500 or 3000 bytes. A null argument returns false and queues nothing.
	 */
	private boolean queueData(byte[] request) {
		if (request != null) {
			Payload payload;
			int length = request.length;
			Vector queue = new Vector();
			byte[] partition = null;
			int k = 0;
			for (int i = 0; i < length; i++) {
				if (partition == null || i % 1500 == 0) {
					if (length - i > 1500) {
						partition = new byte[1500];
					} else {
						partition = new byte[length - i];
					}
					k = 0;
				}
				partition[k] = request[i];
				if (k == 1499) {
					payload = new Payload(partition, true, false, false);
					queue.addElement(payload);
					if (i == length - 1) {
						payload.endsWriting = true;
					}
				}
				k++;
			}
			if (k < 1500) {
				queue.addElement(new Payload(partition, true, false, false));
			}
			int j = queue.size();
			for (int i = 0; i < j; i++) {
				payload = (Payload) queue.elementAt(i);
				Packet[] packets = ChunkUtil.splitBytes(this.packetFactory, payload.data, payload.data.length, this.sessionId, this.fragmentIndex, payload.endsAssembly, payload.compressed, payload.endsWriting);
				// Advances by the number of packets emitted: starting at 1, a payload of 3 packets
				// makes the next payload start at 4.
				this.fragmentIndex = (byte) (packets.length + this.fragmentIndex);
				for (int n = 0, m = packets.length; n < m; n++) {
					pendingPackets.addElement(packets[n]);
				}
			}
			this.pendingBytes = null;
			return true;
		}
		return false;
	}

	/**
	 * A part ending in a newline closes the reply, which is trimmed, stored in reply and answered
	 * with a control packet.
	 */
	public final void onVectorReady(Vector chunks) {
		boolean finished = false;
		if (this.replyBuffer == null) {
			this.replyBuffer = new StringBuffer();
		}			
		String part = new String(ChunkUtil.joinBytes(chunks));
		if (part.endsWith("\n")) {
			finished = true;
			part = part.trim();
		}
		this.replyBuffer.append(part);
		if (finished) {
			this.reply = this.replyBuffer.toString();
			queueControl();
		}
	}

	private void queueControl() {
		Packet packet = this.packetFactory.createEmptyPacket(this.sessionId);
		pendingPackets.addElement(packet);
	}

	private int pump() throws IOException {
		Packet packet;
		while (!this.incoming.isEmpty()) {
			packet = (ByteArrayInput) this.incoming.elementAt(0);
			this.incoming.removeElementAt(0);
			if (packet.isChecksumValid()) {
				if (packet.isSpecial()) {
					// The first data byte of a special packet selects the case: 0 carries the
					// session id and marks the client ready, 1 ends the session.
					switch (packet.getData()[0]) {
						case 0:
							this.sessionId = packet.getClientId();
							this.ready = true;
							synchronized (this.acceptLock) {
								this.acceptLock.notify();
							}
							break;
						case 1:
							synchronized (finishLock) {
								finishLock.notify();
							}
							close();
							break;
					}
				} else {
					try {
						if (packet.isChecksumValid()) {
			
							this.windows.process(packet);
							
							packet = this.windows.peekIfIdle(0);
							if (packet == null) {
								this.pollCounter = 0;
							}
			
						} else {
							throw new FormatException("Packet received doesn't have valid checksum");
						}
					} catch (FormatException e) {
					}
				}
			}
		}
		long time = System.currentTimeMillis();
		// Time left before the next send is allowed; zero or less means a send is due now.
		long sleepTime = lastSentTime + timeoutMs - time;
		if (sleepTime <= 0L) {
			packet = null;
			if (this.ready) {
				// On every second due tick the packet that windows.peekIfIdle(0) returns, if any,
				// is sent ahead of new data.
				if (++this.pollCounter % 2 == 0) {
					packet = this.windows.peekIfIdle(0);
				}
				if (packet == null) {
					boolean fetched = true;
					if (!this.windows.isReady()) {
						fetched = false;
					}
					if (fetched && this.pendingPackets.isEmpty()) {
						fetched = queueData(null);
					}
					if (fetched) {
						packet = (Packet) this.pendingPackets.elementAt(0);
						this.pendingPackets.removeElementAt(0);
					} else {
						// When the window is not ready, the fallback order is the window's own
						// packet, then an empty packet if an ack is pending, then a new packet
						// from createPacket.
						packet = this.windows.peek();
						if (packet == null && this.windows.hasPendingAck()) {
							packet = packetFactory.createEmptyPacket(this.sessionId);
						}
						if (packet == null) {
							packet = packetFactory.createPacket(this.sessionId);
						}
					}
				}
				packet.setAck(this.windows.takeAck());
				this.chunkCounter = 0;
				if (packet != null) {
					windows.enqueue(packet);
				}
			}
			if (packet == null) {
				return DatagramClient.timeoutMs;
			} else {
				packet.updateChecksum();
				byte[] buffer = packet.toBytes();
				if (connection == null) {
					return DatagramClient.timeoutMs;
				}
				connection.send(connection.newDatagram(buffer, buffer.length));
				lastSentTime = time;
			}
		}
		
		// Clamped to 0..500 ms; with lastSentTime 1000 and now 1200 it returns 300. After a send
		// sleepTime was at most 0, so 0 comes back, and runLoop calls pump again at once, which
		// then computes about 500.
		return Math.max(0, Math.min((int) sleepTime,
				DatagramClient.timeoutMs));
	}

	/**
	 * Synchronized so that wait(ms) releases this monitor between pump calls. lastSentTime starts
	 * two timeouts in the past, so the first pump call is already due. Exceptions from pump are
	 * swallowed and the default wait is used.
	 */
	public final synchronized void runLoop() {
		this.lastSentTime = (System.currentTimeMillis() - 2 * timeoutMs);
		while (this.active) {
			try {
				int sleepTimeMs = DatagramClient.timeoutMs;
				try {
					sleepTimeMs = pump();
				} catch (Exception e) {
				}
				if (sleepTimeMs > 0) {
					try {
						wait(sleepTimeMs);
					} catch (InterruptedException e) {
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Package-level accessors; anything added to the Vector from getIncoming is handled at the
	 * next pump call.
	 */
	static boolean isRunning(DatagramClient client) {
		return client.running;
	}

	static DatagramConnection getConnection(DatagramClient client) {
		return client.connection;
	}

	static Vector getIncoming(DatagramClient client) {
		return client.incoming;
	}

}
