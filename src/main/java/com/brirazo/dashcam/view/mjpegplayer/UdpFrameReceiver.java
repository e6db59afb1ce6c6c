/*
 * Receives a JPEG stream over UDP on its own thread and draws each complete frame, fitted and
 * centred, onto a SurfaceHolder. run() sends a request to the host on port 9090, then reads
 * datagrams: a packet starting with the --jpeg-- tag closes the previous image and announces the
 * next one's size, and other packets add bytes to it. An image whose byte count matches the
 * announced size is decoded and drawn; a mismatch is counted and dropped. close() ends the loop,
 * and socket errors reach stateListener as ConnectionState ordinals.
 */
package com.brirazo.dashcam.view.mjpegplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;

import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.PullToRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class UdpFrameReceiver extends Thread {

    /**
     * Set by LiveViewUDP after construction; cleared after a socket error is reported, so it fires
     * only once.
     */
    public LiveViewUDP.StateListener stateListener;

    private final SurfaceHolder holder;
    private int viewWidth, viewHeight;
    private int lastViewWidth, lastViewHeight;
    private int frameWidth = 0, frameHeight = 0;
    private int lastFrameWidth = 0, lastFrameHeight = 0;
    private boolean running;
    private Canvas canvas = null;
    private Bitmap frame;
    private Rect dstRect;
    private Rect srcRect;
    private Paint paint;
    private DatagramSocket socket;
    private InetAddress address;
    private boolean live;
    public  int displayMode;
    private int lastDisplayMode;

    public UdpFrameReceiver(SurfaceHolder holder, boolean live, View v, String ip)
    {
        this.holder = holder;
        this.live = live;
        running = true;
        stateListener = null;
        // Taken at construction; may be zero if the view is not laid out, until surface callbacks
        // call setViewSize.
        viewWidth = v.getWidth();
        viewHeight = v.getHeight();

        try {
            address = Inet6Address.getByName(ip);
            // If the socket cannot be opened it stays null, and run() reports an error on its
            // first pass.
            socket = new DatagramSocket();
            // A receive waiting over 20 seconds throws SocketTimeoutException, an IOException but
            // not a SocketException, so run() logs it and keeps looping.
            socket.setSoTimeout(20000);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        dstRect = new Rect(0, 0, viewWidth, viewHeight);
        srcRect = null;
        // Equal start values, so the first frame is not taken as a display mode change; a later
        // change forces dstRect to be recomputed.
        displayMode = 500;
        lastDisplayMode = 500;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Opaque black, used to clear the whole canvas before each frame so areas outside dstRect
        // stay black.
        paint.setARGB(255, 0, 0, 0);

    }

    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onStateChange(state);
        }
    }

    // Synchronized with close(): after a close, run() keeps the closed socket and ends at once.
    private synchronized void reconnect() throws SocketException {
        // Does nothing after close(), since running is false. The request text is live=0 when live
        // is true and live=1 otherwise; a failed send is only logged.
        if (socket != null && running) {
            socket.close();
            socket.disconnect();
            socket = new DatagramSocket();

            String packet_live = "live="+ (live ? 0: 1);
            byte[] buff = packet_live.getBytes();

            DatagramPacket msg = new DatagramPacket(buff, buff.length, address, 9090);
            try {
                socket.send(msg);
                running = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits the frame in the view at its aspect ratio and centres it. For a 1080x1920 view and a
     * 1280x720 frame, aspect is 1.78, rectW 1080, rectH 607, dy 960-303=657, giving
     * (0,657,1080,1264). A rectH taller than the view is capped instead and the width shrinks.
     */
    private void updateDstRect(int frameWidth, int frameHeight)
    {
        float aspect = (float) frameWidth / (float) frameHeight;
        int rectW = viewWidth;
        int rectH = (int) (rectW / aspect);

        if (rectH > viewHeight) {
            rectH = viewHeight;
            rectW = (int) (rectH * aspect);
        }

        int dx = viewWidth / 2 - rectW / 2;
        int dy = viewHeight / 2 - rectH / 2;
        dstRect = new Rect(dx, dy, dx + rectW, dy + rectH);
        srcRect = null;
    }

    /**
     * Closing the socket makes a blocked receive() in run() throw SocketException, so the loop
     * ends.
     */
    synchronized void close()
    {
        if (socket != null) {
            socket.close();
            socket.disconnect();
        }

        running = false;
    }

    void setViewSize(int width, int height)
    {
        synchronized (holder) {
            viewWidth = width;
            viewHeight = height;
        }
    }

    @Override
    public void run()
    {
        try {
            reconnect();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // A datagram longer than this buffer is cut to 1024 bytes.
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        DatagramPacket msg = new DatagramPacket(buf, buf.length, address, 9090);
        int imgSize = 0;
        // total and errorCount start at 1. errorCount grows only on a size mismatch; for example,
        // total 10 and errorCount 2 give a ratio of 20.
        int total = 1;
        int errorCount = 1;
        float ratio;
        while (running) {
            canvas = null;
            try
            {
                // No socket (the ip did not resolve or it could not be opened) is a socket failure.
                if (socket == null) throw new SocketException("no socket");
                socket.receive(msg);
                byte[] packetData = msg.getData();
                String jpegFileTag = new String(packetData, 0,packetData.length, StandardCharsets.UTF_8);
                // Logs a tag found past the start of a packet; such a packet is still added as
                // plain image data.
                if (jpegFileTag.indexOf("--jpeg--") > 0)
                    Logger.debugTagged(PullToRefreshLayout.TAG,"--jpeg-- pos : "+jpegFileTag.indexOf("--jpeg--"),true);
                if(jpegFileTag.startsWith("--jpeg--")) {
                    // imgSize is 0 until the first tag packet, so there is no finished image to
                    // check then.
                    if (imgSize > 0) {
                        if (imgSize != out.size()){
                            frame = null;
                            total = total + 1;
                            errorCount = errorCount + 1;
                            ratio =  ( (float) errorCount/ total) * 100;
                            Logger.debugTagged("udp image","total count : "+total+" error count : "+errorCount+" ratio : "+ratio,true);
                        } else {
                            frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.toByteArray().length);
                            total = total + 1;
                        }

                        if (frame != null) {
                            frameWidth = frame.getWidth();
                            frameHeight = frame.getHeight();

                            // Only one branch runs per frame; each recomputes dstRect from the
                            // current view size, so a change missed here is caught on a later
                            // frame.
                            if ((frameWidth != lastFrameWidth) ||
                                (frameHeight != lastFrameHeight)) {
                                updateDstRect(frame.getWidth(), frame.getHeight());
                                lastFrameWidth = frameWidth;
                                lastFrameHeight = frameHeight;
                            } else if ((viewWidth != lastViewWidth) ||
                                    (viewHeight != lastViewHeight)) {
                                updateDstRect(frame.getWidth(), frame.getHeight());
                                lastViewWidth = viewWidth;
                                lastViewHeight = viewHeight;
                            } else if (displayMode != lastDisplayMode) {
                                updateDstRect(frame.getWidth(), frame.getHeight());
                                lastDisplayMode = displayMode;
                            }

                            try
                            {
                                // lockCanvas returns null when the surface is unavailable, and the
                                // frame is skipped; unlockCanvasAndPost runs only for a canvas
                                // obtained.
                                canvas = holder.lockCanvas();
                                synchronized (holder)
                                {
                                    if ((canvas != null) && (frame != null))
                                    {
                                        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                                        canvas.drawBitmap(frame, srcRect, dstRect, null);
                                    }
                                }
                            }

                            finally { if (canvas != null) holder.unlockCanvasAndPost(canvas); }
                        }
                        // Cleared whether the image was drawn, dropped or failed to decode, so the
                        // next image starts empty.
                        out.reset();
                    }
                    // header: 8-byte tag followed by the little-endian image size
                    imgSize = (packetData[11] << 24) + ((packetData[10] & 255) << 16) + ((packetData[9] & 255) << 8) + (packetData[8] & 255);
                    out.write(packetData, 12, msg.getLength()-12);
                } else {
                    // msg.getLength() is the received count, so stale bytes left in buf from a
                    // longer earlier packet are not copied.
                    out.write(packetData, 0, msg.getLength());
                }
            } catch (SocketException e) {
                // A SocketException ends the thread; other failures, such as a timeout or a tag
                // packet shorter than 12 bytes, are logged and reading goes on.
                notifyState(LiveViewUDP.ConnectionState.CONNECTION_ERROR.ordinal());
                running = false;
                this.stateListener = null;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
