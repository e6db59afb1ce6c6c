/*
 * Stand-in for the dashcam device, written for this project (not the device's software): the UDP
 * live view. "live=0" (front) or "live=1" (rear) on port 9090 starts a stream of JPEG frames back
 * to the sender; "cmd=udp_keep_alive" on port 9091 keeps it going.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frame format, as the app's UdpFrameReceiver reads it: a first datagram of ASCII "--jpeg--", the
 * JPEG size as a little-endian uint32 and the first data bytes; then datagrams of further data.
 * No datagram is longer than 1024 bytes.
 */
final class LiveStream {

    static final int LIVE_PORT = 9090;
    static final int KEEP_ALIVE_PORT = 9091;
    static final int MAX_DATAGRAM = 1024;
    private static final byte[] TAG = "--jpeg--".getBytes(StandardCharsets.US_ASCII);

    private final DashcamStandIn cam;
    private final DatagramSocket liveSocket;
    private final DatagramSocket keepAliveSocket;
    private final Thread liveThread;
    private final Thread keepAliveThread;

    private volatile Stream current;
    private volatile long lastKeepAlive;
    final AtomicInteger keepAlives = new AtomicInteger();
    final AtomicInteger framesSent = new AtomicInteger();
    volatile int frameIntervalMillis;
    volatile long timeoutMillis;

    LiveStream(DashcamStandIn cam, InetAddress address, int frameIntervalMillis, long timeoutMillis) throws IOException {
        this.cam = cam;
        this.frameIntervalMillis = frameIntervalMillis;
        this.timeoutMillis = timeoutMillis;
        liveSocket = bind(address, LIVE_PORT);
        try {
            keepAliveSocket = bind(address, KEEP_ALIVE_PORT);
        } catch (IOException e) {
            liveSocket.close();
            throw e;
        }
        liveThread = new Thread(this::receiveLive, "standin-udp-9090");
        keepAliveThread = new Thread(this::receiveKeepAlive, "standin-udp-9091");
        liveThread.setDaemon(true);
        keepAliveThread.setDaemon(true);
        liveThread.start();
        keepAliveThread.start();
    }

    private static DatagramSocket bind(InetAddress address, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        return s;
    }

    private void receiveLive() {
        byte[] buf = new byte[256];
        while (!liveSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                liveSocket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                if (cam.isOffline()) continue;
                cam.record("udp " + text);
                if ("live=0".equals(text) || "live=1".equals(text)) {
                    start(p.getSocketAddress(), text.endsWith("1") ? 1 : 0);
                }
            } catch (IOException e) {
                // socket closed by close()
            }
        }
    }

    private void receiveKeepAlive() {
        byte[] buf = new byte[256];
        while (!keepAliveSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                keepAliveSocket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                if (!cam.isOffline() && "cmd=udp_keep_alive".equals(text)) {
                    keepAlives.incrementAndGet();
                    lastKeepAlive = System.currentTimeMillis();
                }
            } catch (IOException e) {
                // socket closed by close()
            }
        }
    }

    /** Replaces a running stream with one to {@code target}. channel 0 = front, 1 = rear. */
    synchronized void start(SocketAddress target, int channel) {
        stopStream();
        Stream s = new Stream(target, channel);
        current = s;
        s.thread.start();
    }

    synchronized void stopStream() {
        Stream s = current;
        current = null;
        if (s != null) {
            s.running = false;
            s.thread.interrupt();
            if (Thread.currentThread() != s.thread) {
                try {
                    s.thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** -1 when no stream runs, else 0 (front) or 1 (rear). */
    int channel() {
        Stream s = current;
        return s != null && s.running ? s.channel : -1;
    }

    SocketAddress target() {
        Stream s = current;
        return s != null && s.running ? s.target : null;
    }

    void close() {
        stopStream();
        liveSocket.close();
        keepAliveSocket.close();
        try {
            liveThread.join(2000);
            keepAliveThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Stream implements Runnable {
        final SocketAddress target;
        final int channel;
        final Thread thread;
        final long started = System.currentTimeMillis();
        volatile boolean running = true;

        Stream(SocketAddress target, int channel) {
            this.target = target;
            this.channel = channel;
            thread = new Thread(this, "standin-live-" + (channel == 0 ? "front" : "rear"));
            thread.setDaemon(true);
        }

        @Override
        public void run() {
            int counter = 0;
            while (running && current == this && !liveSocket.isClosed()) {
                long timeout = timeoutMillis;
                if (timeout > 0 && System.currentTimeMillis() - Math.max(started, lastKeepAlive) > timeout) {
                    break;
                }
                try {
                    send(Pictures.liveFrame(channel == 0, counter++));
                    framesSent.incrementAndGet();
                } catch (IOException e) {
                    if (liveSocket.isClosed()) break;
                }
                try {
                    Thread.sleep(frameIntervalMillis);
                } catch (InterruptedException e) {
                    break;
                }
            }
            running = false;
        }

        private void send(byte[] jpeg) throws IOException {
            byte[] first = new byte[Math.min(MAX_DATAGRAM, 12 + jpeg.length)];
            System.arraycopy(TAG, 0, first, 0, 8);
            first[8] = (byte) jpeg.length;
            first[9] = (byte) (jpeg.length >> 8);
            first[10] = (byte) (jpeg.length >> 16);
            first[11] = (byte) (jpeg.length >>> 24);
            int sent = first.length - 12;
            System.arraycopy(jpeg, 0, first, 12, sent);
            liveSocket.send(new DatagramPacket(first, first.length, target));
            while (sent < jpeg.length && running) {
                int n = Math.min(MAX_DATAGRAM, jpeg.length - sent);
                liveSocket.send(new DatagramPacket(jpeg, sent, n, target));
                sent += n;
            }
        }
    }
}
