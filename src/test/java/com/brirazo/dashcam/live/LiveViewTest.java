/*
 * Robolectric tests that take the app from its splash screen to the live view and check it against
 * a DashcamStandIn camera. They cover frames drawn for each channel, channel switches by swipe,
 * label and dot, full screen and back, the event and photo buttons, how the stream and keep-alive
 * end on leaving, the restart after a socket error, and the check of each frame's size. Most tests
 * call openLive first, which fills the shared fields camera, main, live and screen that the
 * helpers and assertions read. stopCamera ends the camera after every test. The last two tests
 * build a LiveViewUDP on their own, and the final one binds its own UDP socket on the live port to
 * send hand-made frames.
 */
package com.brirazo.dashcam.live;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.view.mjpegplayer.LiveViewUDP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Predicate;

import standin.DashcamStandIn;

/**
 * Live view (UdpLiveFragment, LiveViewUDP, UdpFrameReceiver) opened from Home's live button, against the stand-in.
 * Robolectric's SurfaceView gives no canvas, so the Screen shadow backs the surface with a bitmap: the app's own
 * lockCanvas / drawBitmap / unlockCanvasAndPost path runs and what it drew is read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveViewTest.Screen.class)
public class LiveViewTest {

    /** A SurfaceView whose surface is a bitmap of the view's size. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * The real SurfaceView this shadow stands behind; its size at the first lockCanvas fixes
         * the bitmap's size.
         */
        @RealObject private SurfaceView view;
        /**
         * Created on the first lockCanvas and then reused, so each frame is drawn over the last
         * one and centre reads the latest drawing; guarded by Screen's monitor so centre never
         * reads it while lockCanvas creates it.
         */
        private Bitmap pixels;
        /**
         * Counts unlockCanvasAndPost calls, that is, frames the app finished drawing; volatile so
         * that runUntil predicates on the test thread see each new value.
         */
        volatile int posted;
        /**
         * Only lockCanvas and unlockCanvasAndPost are overridden here; everything else comes from
         * FakeSurfaceHolder.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                synchronized (Screen.this) {
                    if (pixels == null) {
                        // Math.max(1, …) keeps createBitmap from throwing on a view that is not
                        // laid out yet: a 0×0 view gets a 1×1 bitmap instead of an
                        // IllegalArgumentException.
                        pixels = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                    }
                    // Each lock returns a new Canvas on the same bitmap, so whatever the app draws
                    // stays in pixels after the canvas is dropped.
                    return new Canvas(pixels);
                }
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // The bitmap already holds the drawing at this point, so posting only has to count
                // the frame.
                posted++;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** The colour drawn in the middle of the surface (the stand-in paints front frames blue, rear ones orange). */
        synchronized int centre() {
            // Before the first lock this returns 0, which fails both BLUE and ORANGE because every
            // channel is 0; for a 320×180 view it samples pixel (160, 90).
            return pixels == null ? 0 : pixels.getPixel(pixels.getWidth() / 2, pixels.getHeight() / 2);
        }
    }

    /**
     * BLUE and ORANGE compare channels with a 60-point margin instead of matching exact colours,
     * so small shifts in decoded colour still pass; pure blue gives 255 > 0 + 60.
     */
    private static final Predicate<Integer> BLUE = c -> Color.blue(c) > Color.red(c) + 60;
    private static final Predicate<Integer> ORANGE = c -> Color.red(c) > Color.blue(c) + 60;

    /**
     * The fields below are set by openLive and shared by the helpers; camera stays null in the
     * tests that never call openLive.
     */
    private DashcamStandIn camera;
    private ActivityController<MainActivity> main;
    private UdpLiveFragment live;
    private Screen screen;

    /**
     * Runs after every test, including failed ones, so the camera's sockets don't carry over into
     * the next test.
     */
    @After
    public void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void liveViewDrawsBothCamerasAndSwitchesBySwipeLabelAndDot() {
        openLive(DashcamStandIn.Options.defaults());
        // "udp live=0" is the camera's log of a request for channel 0's stream.
        assertTrue(camera.requests().contains("udp live=0"));
        // Waiting for at least two keep-alives shows they are sent again and again, not only once.
        assertTrue(runUntil(() -> camera.keepAliveCount() >= 2, 5000));
        View root = live.getView();
        // One indicator dot per channel: two for a camera with front and rear.
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.indicator)).getChildCount());
        assertEquals("Front", text(root, R.id.text_channel_mid));
        assertEquals("Rear", text(root, R.id.text_channel_end));

        // A drag from 80% to 10% of the pager's width moves it to the next page.
        swipe(root.findViewById(R.id.view_pager_empty), 0.8f, 0.1f);          // swipe left: rear
        showing(1, ORANGE);
        assertEquals("Rear", text(root, R.id.text_channel_mid));
        // After the switch the labels shift, so the previous channel's label now sits at the
        // start.
        assertEquals("Front", text(root, R.id.text_channel_start));

        root.findViewById(R.id.text_channel_start).performClick();          // the side label: front
        showing(0, BLUE);

        // The second dot is tapped at its centre in window coordinates, through the decor view
        // like a real finger.
        View dot = ((ViewGroup) root.findViewById(R.id.indicator)).getChildAt(1);
        int[] at = new int[2];
        dot.getLocationInWindow(at);
        tap(at[0] + dot.getWidth() / 2f, at[1] + dot.getHeight() / 2f);    // the second dot: rear
        showing(1, ORANGE);
        assertTrue(camera.requests().contains("udp live=1"));
    }

    @Test
    public void singleChannelCameraShowsOnlyTheFront() {
        // With rec_cam_channel set to 1 the camera reports a single channel.
        openLive(DashcamStandIn.Options.defaults().set("rec_cam_channel", 1));
        View root = live.getView();
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.indicator)).getChildCount());
        assertEquals(View.GONE, root.findViewById(R.id.text_channel_end).getVisibility());
        View front = root.findViewById(R.id.text_channel_mid);
        // The front label must be centred in channel_labels to within 2 px.
        assertEquals(root.findViewById(R.id.channel_labels).getWidth() / 2f, front.getLeft() + front.getWidth() / 2f, 2);
        swipe(root.findViewById(R.id.view_pager_empty), 0.8f, 0.1f);
        // Gives a page change 1.5 s to happen, so the assertions below show that none took place.
        run(1500);
        assertEquals(0, ((ViewPager) root.findViewById(R.id.view_pager_empty)).getCurrentItem());
        assertEquals(0, camera.streamingChannel());
        assertFalse(camera.requests().contains("udp live=1"));
        assertTrue(BLUE.test(screen.centre()));
    }

    @Test
    public void doubleTapGoesFullScreenAndBackReturns() {
        openLive(DashcamStandIn.Options.defaults());
        MainActivity activity = main.get();
        View liveView = live.getView().findViewById(R.id.udp_live_view);
        // Two clicks in quick succession count as the double tap.
        liveView.performClick();
        liveView.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Asking for landscape does not change the configuration by itself here, so rotate applies
        // the landscape qualifier that a device would then report.
        rotate("land");
        assertTrue(live.fullScreen);
        assertEquals(View.GONE, live.getView().findViewById(R.id.live_hide_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, live.getView().findViewById(R.id.view_live_box).getLayoutParams().width);

        // The first back press in full screen asks for portrait again instead of leaving the
        // fragment.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        rotate("port");
        assertFalse(live.fullScreen);
        assertEquals(View.VISIBLE, live.getView().findViewById(R.id.live_hide_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertTrue(live.isResumed());                                       // back left full screen, not the live view
    }

    @Test
    public void recordEventAddsARecording() {
        openLive(DashcamStandIn.Options.defaults());
        int files = camera.recordings().size();
        // btn_left is the event button; the camera should add one recording.
        live.getView().findViewById(R.id.btn_left).performClick();
        assertTrue(runUntil(() -> camera.recordings().size() == files + 1, 5000));
        assertTrue(camera.requests().contains("cmd ?event_trigger"));
        assertTrue(camera.recordings().get(0).name.endsWith("_E.MP4"));
    }

    @Test
    public void takePhotoDisablesTheButtonUntilTheReplyAndReportsAnError() {
        openLive(DashcamStandIn.Options.defaults());
        View photo = live.getView().findViewById(R.id.btn_right);
        int files = camera.recordings().size();
        photo.performClick();
        // The button is disabled as soon as it is clicked, before any reply arrives.
        assertFalse(photo.isEnabled());
        assertTrue(runUntil(photo::isEnabled, 5000));
        assertTrue(camera.requests().contains("cmd ?photo_shot"));
        assertEquals(files + 2, camera.recordings().size());                // a front and a rear photo
        // A successful shot shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // Offline, the camera stops answering, so the next shot fails.
        camera.setOffline(true);
        run(400);                                                           // past the button's debounce
        photo.performClick();
        assertFalse(photo.isEnabled());
        // The button is enabled again after a failed shot too, and the failure adds no files.
        assertTrue(runUntil(photo::isEnabled, 8000));
        assertEquals(files + 2, camera.recordings().size());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals(main.get().getString(R.string.txt_network_unstable), message.getText().toString());
    }

    @Test
    public void leavingTheLiveViewEndsStreamAndKeepAlive() {
        openLive(DashcamStandIn.Options.defaults());
        assertTrue(runUntil(() -> camera.keepAliveCount() >= 1, 5000));
        // Baseline, so the check below counts only disconnects caused by leaving.
        int disconnects = camera.count("cmd_disconnect_socket");
        main.get().onBackPressed();
        assertTrue(main.get().getFragmentStack().getCurrentFragment() instanceof HomeFragment);
        // Leaving the live view sends cmd_disconnect_socket to the camera.
        assertTrue(runUntil(() -> camera.count("cmd_disconnect_socket") > disconnects, 5000));
        assertTrue(runUntil(() -> !camera.isStreaming(), 5000));
        // After 1.5 s to settle, a further 2.5 s with no new keep-alives and no new posted frames
        // shows that both have stopped.
        run(1500);
        int keepAlives = camera.keepAliveCount();
        int posted = screen.posted;
        run(2500);
        assertEquals(keepAlives, camera.keepAliveCount());
        assertEquals(posted, screen.posted);
        assertFalse(camera.isStreaming());
    }

    @Test
    public void streamRestartsAfterASocketError() {
        openLive(DashcamStandIn.Options.defaults());
        // Baseline of stream requests, so the restart shows up as a new "udp live=0".
        int starts = count("udp live=0");
        // the network drops the receiver's socket: its receive fails as on a lost Wi-Fi link
        Object receiver = ReflectionHelpers.getField(live.getView().findViewById(R.id.udp_live_view), "frameThread");
        ((DatagramSocket) ReflectionHelpers.getField(receiver, "socket")).close();
        // After the receive fails, the app asks the camera for channel 0's stream again.
        assertTrue(runUntil(() -> count("udp live=0") > starts, 5000));
        int posted = screen.posted;
        // More than two new frames, so drawing has really resumed rather than one frame slipping
        // through.
        assertTrue(runUntil(() -> screen.posted > posted + 2, 10000));
        assertTrue(BLUE.test(screen.centre()));
        assertEquals(0, camera.streamingChannel());
    }

    /** A switch the camera doesn't answer is asked again a second later, and no more once the user has left the live view. */
    @Test
    public void unansweredSwitchStopsWhenLeavingTheLiveView() {
        openLive(DashcamStandIn.Options.defaults());
        camera.setOffline(true);                                            // busy: the switch request goes unanswered
        swipe(live.getView().findViewById(R.id.view_pager_empty), 0.8f, 0.1f);
        run(1500);
        main.get().onBackPressed();
        run(1500);
        int disconnects = camera.count("cmd_disconnect_socket");
        camera.setOffline(false);
        run(3000);
        assertEquals(disconnects, camera.count("cmd_disconnect_socket"));
        assertFalse(camera.isStreaming());
    }

    /** stop() right behind the connect that starts the receiver (a second connect in quick succession) returns at once. */
    @Test
    public void stopRightAfterTheReceiverStartsReturns() throws Exception {
        LiveViewUDP view = new LiveViewUDP(AppHarness.context(), null);
        view.layout(0, 0, 320, 180);
        // Repeated five times because the race depends on timing; from the second round on, each
        // connect is a second connect on the same view.
        for (int i = 0; i < 5; i++) {
            view.connect(true, null, AppHarness.HOST);
            Object receiver = ReflectionHelpers.getField(view, "frameThread");
            // Busy-waits up to about 5 s while the main looper has nothing queued.
            for (int t = 0; t < 5000 && shadowOf(Looper.getMainLooper()).isIdle(); t++) {
                Thread.sleep(1);                                            // until the connect task's result, which starts the receiver, is queued
            }
            // Posted behind the queued connect result, so stop() runs right after the receiver
            // starts.
            new Handler(Looper.getMainLooper()).post(view::stop);
            Thread unblock = new Thread(() -> {                             // ends a hung stop() after 3 s, so the test can fail
                try {
                    Thread.sleep(3000);
                    ((DatagramSocket) ReflectionHelpers.getField(receiver, "socket")).close();
                } catch (InterruptedException e) {
                    // stop() returned in time
                }
            });
            unblock.start();
            long start = System.currentTimeMillis();
            // Runs the queued connect result and stop() on this thread; if stop() hangs, this call
            // blocks until unblock closes the socket after 3 s.
            shadowOf(Looper.getMainLooper()).idle();
            unblock.interrupt();
            // The 2 s bound sits below the 3 s unblock, so a stop() that only returned because of
            // the forced close still fails.
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
    }

    /** UdpFrameReceiver draws a frame only when the bytes received match the size its header announced. */
    @Test
    public void frameIsDrawnOnlyWhenItsSizeMatchesTheHeader() throws Exception {
        // Created unbound so setReuseAddress can take effect before bind; reuse lets the live port
        // be bound even if an earlier socket left it in use.
        try (DatagramSocket fake = new DatagramSocket(null)) {
            fake.setReuseAddress(true);
            fake.bind(new InetSocketAddress(InetAddress.getByName(AppHarness.HOST), DashcamStandIn.LIVE_PORT));
            // A 20 ms timeout makes each receive inside runUntil return quickly instead of
            // blocking the wait.
            fake.setSoTimeout(20);
            LiveViewUDP view = new LiveViewUDP(AppHarness.context(), null);
            view.layout(0, 0, 320, 180);
            // Shadow.extract yields this view's Screen shadow, because @Config registers Screen
            // for every SurfaceView.
            Screen surface = Shadow.extract(view);
            view.connect(true, null, AppHarness.HOST);
            // The app's first datagram is its stream request; its source address is where the
            // frames are sent.
            DatagramPacket hello = new DatagramPacket(new byte[64], 64);
            assertTrue(runUntil(() -> {
                try {
                    fake.receive(hello);
                    return true;
                } catch (java.io.IOException e) {
                    return false;                                           // nothing yet: the app is still connecting
                }
            }, 5000));
            assertEquals("live=0", new String(hello.getData(), 0, hello.getLength(), "US-ASCII"));
            // Frames go back to the address and port the request came from.
            SocketAddress app = hello.getSocketAddress();

            byte[] red = jpeg(Color.RED), green = jpeg(Color.GREEN), blue = jpeg(Color.BLUE);
            send(fake, app, red, red.length);
            // The header announces one byte more than the data that follows.
            send(fake, app, green, green.length + 1);                      // fewer bytes than announced
            assertTrue(runUntil(() -> surface.posted == 1, 5000));          // the red frame, complete once the next header came
            // The red frame must fill the centre: red high, green low.
            assertTrue(Color.red(surface.centre()) > 200 && Color.green(surface.centre()) < 50);
            // The header announces one byte less than the data that follows.
            send(fake, app, green, green.length - 1);                      // more bytes than announced
            send(fake, app, blue, blue.length);
            // An empty body gives a lone 12-byte header datagram announcing 100 bytes; only its
            // arrival completes the blue frame.
            send(fake, app, new byte[0], 100);                             // a header that ends the blue frame
            assertTrue(runUntil(() -> surface.posted >= 2, 5000));
            // A further 300 ms shows that no late frame is drawn.
            run(300);
            assertEquals(2, surface.posted);                               // neither green frame was drawn
            assertTrue(Color.blue(surface.centre()) > 200 && Color.green(surface.centre()) < 50);
            // Stopped inside the try, so the receiver ends before the socket is closed.
            view.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** From the app's start, connected to a stand-in with these options, to the live view opened by Home's button. */
    private void openLive(DashcamStandIn.Options options) {
        // Starts the camera with these options before the app looks for it.
        camera = AppHarness.camera(options);
        AppHarness.wifiOn();
        AppHarness.acceptedBefore(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives the splash 1.5 s to start MainActivity, whose intent is then used to build main.
        run(1500);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent);
        // as on Android, the activity starts with the orientation its manifest entry asks for
        main.get().setRequestedOrientation(manifestOrientation());
        // The orientation is set before setup, so onCreate already sees it.
        main.setup();
        // Waits until the app counts as connected before opening the live view.
        assertTrue(runUntil(() -> AppState.getInstance().isEnabled(), 15000));
        run(500);
        main.get().findViewById(R.id.btn_live).performClick();
        run(100);
        // The current fragment of the stack is taken to be the live view that btn_live opened.
        live = (UdpLiveFragment) main.get().getFragmentStack().getCurrentFragment();
        // The live view's SurfaceView is backed by the Screen shadow, whose bitmap and post count
        // the tests read.
        screen = Shadow.extract(live.getView().findViewById(R.id.udp_live_view));
        showing(0, BLUE);
        // framesSent > 0 confirms the frames came from the camera over the network.
        assertTrue(camera.framesSent() > 0);
    }

    /** The stand-in streams this camera and the app draws its frames, in its colour. */
    private void showing(int channel, Predicate<Integer> colour) {
        // Waits first for the camera to stream the channel, then for at least two frames posted
        // after that with the channel's colour in the centre.
        assertTrue(runUntil(() -> camera.streamingChannel() == channel, 10000));
        int posted = screen.posted;
        assertTrue(runUntil(() -> screen.posted >= posted + 2 && colour.test(screen.centre()), 10000));
        run(600);                                                           // the controls come back 500 ms after the connect
    }

    /**
     * Reads screenOrientation from MainActivity's manifest entry; NameNotFoundException is
     * rethrown unchecked because the test cannot go on without it.
     */
    private static int manifestOrientation() {
        try {
            return AppHarness.context().getPackageManager()
                    .getActivityInfo(new ComponentName(AppHarness.context(), MainActivity.class), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts exact matches, whereas requests().contains only shows that a request was made at
     * least once.
     */
    private int count(String request) {
        int n = 0;
        for (String r : camera.requests()) {
            if (r.equals(request)) n++;
        }
        return n;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void rotate(String orientation) {
        // "+land" or "+port" is added to the current qualifiers, and configurationChange hands the
        // new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        main.configurationChange();
        run(100);
    }

    /** A finger drawn across the pager from one fraction of its width to another. */
    private void swipe(View pager, float from, float to) {
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float y = at[1] + pager.getHeight() / 2f;
        // Event times are based on uptimeMillis, the clock MotionEvent times use.
        long down = SystemClock.uptimeMillis();
        float x0 = at[0] + pager.getWidth() * from, x1 = at[0] + pager.getWidth() * to;
        touch(down, down, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y);
        }
        touch(down, down + 110, MotionEvent.ACTION_UP, x1, y);
        run(100);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
        run(100);
    }

    private void touch(long down, long time, int action, float x, float y) {
        // Metastate 0: no modifier keys held.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // Sent through the decor view so the normal hit testing picks the view under the point.
        main.get().getWindow().getDecorView().dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    private static byte[] jpeg(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // White pixels at (x, x % 20) every third column.
        for (int x = 0; x < 320; x += 3) {                                  // detail, so the frame spans several datagrams
            bitmap.setPixel(x, x % 20, Color.WHITE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // At quality 100 the detail keeps the JPEG large.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A frame as the camera sends it: "--jpeg--", the announced size (little-endian), the data in datagrams of 1024 bytes. */
    private static void send(DatagramSocket socket, SocketAddress to, byte[] data, int announced) throws Exception {
        // The first datagram holds the 12-byte header plus as much data as fits in 1024 bytes;
        // 5000 bytes of data go out as 1024 (1012 of data), 1024, 1024, 1024 and 916.
        byte[] first = new byte[Math.min(1024, 12 + data.length)];
        System.arraycopy("--jpeg--".getBytes("US-ASCII"), 0, first, 0, 8);
        for (int i = 0; i < 4; i++) {
            // Little-endian: an announced 1025 (0x401) gives the bytes 01 04 00 00.
            first[8 + i] = (byte) (announced >> (8 * i));
        }
        // The count of data bytes already sent in the first datagram; for empty data it is 0, so
        // only the header goes out.
        int sent = first.length - 12;
        System.arraycopy(data, 0, first, 12, sent);
        socket.send(new DatagramPacket(first, first.length, to));
        while (sent < data.length) {
            int n = Math.min(1024, data.length - sent);
            socket.send(new DatagramPacket(data, sent, n, to));
            sent += n;
        }
        // A 20 ms pause between frames, so each one reaches the app before the next.
        Thread.sleep(20);
    }
}
