/*
 * Tests of CameraApi's requests, of fetchSettings' judgement of the settings reply, and of
 * HttpHelper's judgement of an HTTP answer. Each callback appends its string to results through
 * listener() or fetch(); runUntil waits for the expected number of entries, and then order and
 * content are compared. The camera field comes from MainFlow and is set to a DashcamStandIn in the
 * tests that need one. The last two tests run a local com.sun HttpServer instead, whose request
 * path chooses the status and body.
 */
package com.brirazo.dashcam.main;

import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import standin.DashcamStandIn;

/** The rules the connection rests on: what CameraApi sends, how fetchSettings judges the reply, how HttpHelper judges an answer. */
@RunWith(RobolectricTestRunner.class)
public class CameraApiTest extends MainFlow {

    /**
     * Synchronized so callbacks and the test's reads don't race; entries appear in the order the
     * callbacks ran.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void requestsReachTheCameraAsItsProtocolWritesThem() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        CameraApi api = CameraApi.getInstance(AppHarness.context());
        // A null callback is accepted here; this fetch adds nothing to results, though its "get
        // ?settings" is still logged.
        api.fetchSettings(true, null);
        api.getWifiSsid(listener());
        api.getWifiPassword(listener());
        api.setLanguage(3, listener());
        api.setWifiAp("CAM 2", "Abcdefgh12!", 1, listener());
        api.confirmStage1(listener());
        api.setRecordingState(false, listener());
        // Same state as the call above, so no request goes out.
        api.setRecordingState(false, listener());     // no change: nothing sent
        api.setRecordingState(true, listener());
        // AppState is not enabled yet, so the call sends nothing.
        api.setWifiTimeoutHold(true, listener());     // not connected: nothing sent
        AppState.getInstance().setEnabled(true);
        api.setWifiTimeoutHold(true, listener());
        api.triggerEventRecording(listener());
        api.disconnectSocket(listener());
        // 10 results, one for each listener request that reaches the camera.
        assertTrue(runUntil(() -> results.size() == 10, 10000));

        // The camera logs the requests in the order they were called; the disconnect goes to port
        // 8081 as a plain GET.
        assertEquals(Arrays.asList("get ?settings", "get ?wifi_ap_ssid", "get ?wifi_ap_password", "set ?language=3",
                "set ?wifi_ap_ssid=CAM 2&wifi_ap_password=Abcdefgh12!&wifi_ap_band=1", "set ?stage1_confirm",
                "cmd ?stop_recording=0", "cmd ?start_recording", "cmd ?hold_wifi_timeout", "cmd ?event_trigger",
                "8081 GET /?cmd=cmd_disconnect_socket"), camera.requests());
        // The first two results are the SSID and password values the camera held.
        assertEquals(Arrays.asList("DASHCAM", "Abcdefgh1!"), results.subList(0, 2));
        assertEquals(3, camera.intValue("language"));
        assertEquals("CAM 2", camera.value("wifi_ap_ssid"));
        assertEquals(1, camera.intValue("wifi_ap_band"));
        assertTrue(camera.isRecording() && camera.isWifiTimeoutHeld());
    }

    @Test
    public void settingsOfAnUnsupportedModelOrInDiagnosticsModeFail() {
        // A system_id other than DashcamStandIn.SYSTEM_ID marks another model.
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().set("system_id", 42).set("fw_version", "1.20").set("gsensor_evt_count", 7));
        SettingPreferences prefs = new SettingPreferences(AppHarness.context());
        CameraApi api = CameraApi.getInstance(AppHarness.context());

        // fetch adds exactly one result per call, so results.get(0), get(1) and get(2) belong to
        // the three fetches in turn.
        fetch(api);
        assertEquals("error", results.get(0));        // another model: nothing stored
        assertNull(prefs.getString("fw_version", null));

        camera.setValue("system_id", DashcamStandIn.SYSTEM_ID);
        camera.setMode("diagnostics");
        fetch(api);
        // In diagnostics mode the settings are saved, yet the fetch still reports an error.
        assertEquals("error", results.get(1));        // stored, but not a connection
        assertEquals("1.20", prefs.getString("fw_version", null));
        assertEquals("diagnostics", prefs.getString("mode", null));

        camera.setMode("normal");
        fetch(api);
        assertEquals("success", results.get(2));
        assertEquals(7, prefs.getInt("gsensor_evt_count", -1));
        assertEquals("aaaaaaaaaa", prefs.getString("wifi_ap_password_length", null));
    }

    @Test
    public void failedEmptyAndNon200AnswersAreErrors() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress(); 10 is the
        // connection backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(AppHarness.HOST), 0), 10);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the path after its first '-': "/200-error 3" answers 200 with "error 3",
            // and "/500-OK" answers 500 with "OK".
            byte[] body = path.substring(path.indexOf('-') + 1).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that there is no body, which gives the empty answer.
            exchange.sendResponseHeaders(path.startsWith("/500") ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://" + AppHarness.HOST + ":" + server.getAddress().getPort();
            for (String path : Arrays.asList("/200-Failed to set", "/200-", "/500-OK", "/200-error 3", "/200-OK")) {
                // Spaces are sent as %20 so the URL is valid; getPath() decodes them again on the
                // server.
                HttpHelper.post(base + path.replace(" ", "%20"), "?settings", listener());
            }
            // GET judges answers differently from POST: an empty 200 is a success with "", and a
            // 500 reads "error : responseCode 500".
            HttpHelper.get(base + "/200-", listener());
            HttpHelper.get(base + "/500-OK", listener());
            assertTrue(runUntil(() -> results.size() == 7, 10000));
        } finally {
            server.stop(0);
        }
        // Results come back in the order the requests were made.
        assertEquals(Arrays.asList("error : response failed", "error : response empty", "error : network response : 500",
                "error 3", "OK", "", "error : responseCode 500"), results);
    }

    @Test
    public void aStalledGetAnswerTimesOutAndTheNextRequestsGoOn() throws Exception {
        CountDownLatch end = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(AppHarness.HOST), 0), 10);
        // A thread pool lets the stalled handler wait without holding up the other request's
        // handler.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            boolean stall = exchange.getRequestURI().getPath().equals("/stall");
            // Announces 10 bytes but writes only the 2 of "OK", so the client waits on the rest.
            exchange.sendResponseHeaders(200, stall ? 10 : 2);
            exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            try {
                if (stall) end.await();  // the other 8 bytes never come
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + AppHarness.HOST + ":" + server.getAddress().getPort();
            HttpHelper.get(base + "/stall", listener());
            HttpHelper.post(base + "/ok", "?settings", listener());   // queued behind it
            // The long limit leaves room for the client's read timeout to run out.
            assertTrue(runUntil(() -> results.size() == 2, 120000));
        } finally {
            // Counted down in finally so the stalled handler is released and server.stop is not
            // left waiting on it.
            end.countDown();
            server.stop(0);
        }
        // The stalled GET ends in a read timeout, and the POST queued behind it then succeeds.
        assertEquals(Arrays.asList("error : Read timed out", "OK"), results);
    }

    /**
     * Success and error strings land in the same list, so a test checks the mix and order of
     * outcomes at once.
     */
    private HttpHelper.ResponseListener listener() {
        return new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                results.add(result);
            }

            @Override
            public void onError(String error) {
                results.add(error);
            }
        };
    }

    /**
     * Waits for exactly one new entry, "success" or "error", before returning.
     */
    private void fetch(CameraApi api) {
        int before = results.size();
        api.fetchSettings(true, new CameraApi.ResultCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError() {
                results.add("error");
            }
        });
        assertTrue(runUntil(() -> results.size() > before, 10000));
    }
}
