/*
 * Builds query strings for the dashcam's three CGI endpoints and passes them, with a caller's
 * listener, to HttpHelper. The host is re-read from settings on every request, so a changed
 * address applies from the next call on. One shared instance holds two kinds of state: the
 * SettingPreferences that the fetch methods write the device's reported values into, and the
 * recording-state fields that both the debounced and the immediate start/stop paths read and
 * update. fetchSettings and fetchDpAudioRec parse replies and report through ResultCallback, while
 * most other methods hand the listener to HttpHelper unchanged. KeepAliveTask is the only code
 * here that opens its own connection, and openRecPlayerView runs it once on a short-lived pool.
 */
package com.brirazo.dashcam.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;

/**
 * Client for the dashcam's HTTP interface at the address of the "camera_address" setting. It uses
 * three endpoints: one for setting values, one for querying values and one for commands.
 */
public class CameraApi {

    /**
     * Shared instance, created lazily by getInstance and never reset, so it keeps the settings
     * built from the first context for the life of the process.
     */
    private static CameraApi instance;
    /**
     * Preferences store that fetchSettings and fetchDpAudioRec write device values into;
     * getSettings hands out this same object.
     */
    private SettingPreferences settings;

    private static final String TAG = "CameraApi";

    private CameraApi(Context context) {
        settings = new SettingPreferences(context);
    }

    /**
     * Returns the shared client and creates it on the first call; any context passed on a later
     * call is ignored. Construction also creates the Handler field with the no-argument
     * constructor, so the first call must come from a thread that has a Looper.
     */
    public static CameraApi getInstance(Context context) {
        if(instance == null) {
            instance = new CameraApi(context);
        }
        return instance;
    }

    /** The dashcam's address: the setting "camera_address", 192.168.1.1 unless it is changed. */
    public String getHost(){
        return settings.getString("camera_address", "192.168.1.1");
    }

    /**
     * The three URL builders differ only in path: req-cmd.cgi for one-shot commands, req-get.cgi
     * for queries and req-set.cgi for changing values. Each call rebuilds the URL from getHost.
     */
    private String getCommandUrl(){
        return "http://" + getHost() + "/req-cmd.cgi";
    }

    private String getQueryUrl(){
        return "http://" + getHost() + "/req-get.cgi";
    }

    private String getSetUrl(){
        return "http://" + getHost() + "/req-set.cgi";
    }

    public SettingPreferences getSettings(){
        return settings;
    }

    /**
     * Adds a pair only for an argument that is zero or more, so a caller passes a negative value
     * to leave a setting out. isFirst records whether an "&" is needed before the next pair.
     * Example: (1, -1, 2, -1, -1, -1) gives "?rec_driving_mode=1&rec_cam_channel=2". If every
     * argument is negative, the request carries just "?".
     */
    public void setRecordingOptions(int recDrivingMode, int recParkingMode, int recCamChannel, int recGsensorLvDriving, int recGsensorLvParking, int recRadarLv, final HttpHelper.ResponseListener listener){
        boolean isFirst = true;

        StringBuilder params = new StringBuilder();
        params.append("?");
        if(recDrivingMode >= 0) {
            params.append("rec_driving_mode").append("=").append(recDrivingMode);
            isFirst = false;
        }
        // A parking mode of 4 drops this pair, and it also drops the parking G-sensor level and
        // radar level below, whatever their values.
        if(recParkingMode >= 0 && recParkingMode != 4) {
            if(!isFirst) params.append("&");
            params.append("rec_parking_mode").append("=").append(recParkingMode);
            isFirst = false;
        }
        if(recCamChannel >= 0) {
            if(!isFirst) params.append("&");
            params.append("rec_cam_channel").append("=").append(recCamChannel);
            isFirst = false;
        }
        if(recGsensorLvDriving >= 0) {
            if(!isFirst) params.append("&");
            params.append("rec_gsensor_lv_driving").append("=").append(recGsensorLvDriving);
            isFirst = false;
        }
        if(recGsensorLvParking >= 0 && recParkingMode != 4) {
            if(!isFirst) params.append("&");
            params.append("rec_gsensor_lv_parking").append("=").append(recGsensorLvParking);
            isFirst = false;
        }
        // This is the last pair, so isFirst is not updated after it.
        if(recRadarLv >= 0 && recParkingMode != 4) {
            if(!isFirst) params.append("&");
            params.append("rec_radar_lv").append("=").append(recRadarLv);
        }

        HttpHelper.post(getSetUrl(), params.toString(), listener);
    }

    /**
     * Unlike the optional-field setters, this always sends all four pairs. Only positionSystem is
     * clamped, with a negative value sent as 0, while the other three go out as given. Example:
     * (-1, 1, 2, 5) gives "?position_system=0&security_led=1&btn_led_dimming=2&speaker_volume=5".
     */
    public void setDeviceOptions(int positionSystem, int securityLed, int ledDimming, int volume, final HttpHelper.ResponseListener listener){
        String params = String.format(Locale.US,
                "?%s=%s&%s=%s&%s=%s&%s=%s",
                "position_system", positionSystem < 0 ? 0 : positionSystem,
                "security_led", securityLed,
                "btn_led_dimming", ledDimming,
                "speaker_volume", volume);
        HttpHelper.post(getSetUrl(), params, listener);
    }

    /**
     * Uses the same skip-negative scheme as setRecordingOptions. For example, (-1, 2, 0) gives
     * "?ovl_position=2&ovl_speed_unit=0".
     */
    public void setOverlayOptions(int datetime, int position, int speedUnit, final HttpHelper.ResponseListener listener){
        boolean isFirst = true;

        StringBuilder params = new StringBuilder();
        params.append("?");
        if(datetime >= 0) {
            params.append("ovl_date_time").append("=").append(datetime);
            isFirst = false;
        }
        if(position >= 0) {
            if(!isFirst) params.append("&");
            params.append("ovl_position").append("=").append(position);
            isFirst = false;
        }
        if(speedUnit >= 0) {
            if(!isFirst) params.append("&");
            params.append("ovl_speed_unit").append("=").append(speedUnit);
        }

        HttpHelper.post(getSetUrl(), params.toString(), listener);
    }

    /**
     * Always sends both values, with no check on their range.
     */
    public void setDpRecording(int dpAudioRec, int dpDataRec, final HttpHelper.ResponseListener listener) {
        String params = String.format(Locale.US,
                "?%s=%s&%s=%s",
                "dp_audio_rec", dpAudioRec,
                "dp_data_rec", dpDataRec);
        HttpHelper.post(getSetUrl(), params, listener);
    }

    /**
     * Sends the language code to the set endpoint as given.
     */
    public void setLanguage(int lang, final HttpHelper.ResponseListener listener) {
        String params = String.format(Locale.US,
                "?%s=%s",
                "language", lang);
        HttpHelper.post(getSetUrl(), params, listener);
    }

    /**
     * A query names a field without a value, so the request is "?wifi_ap_ssid" on the query
     * endpoint, and the reply reaches the listener unparsed.
     */
    public void getWifiSsid(final HttpHelper.ResponseListener listener){
        String params = String.format(Locale.US,
                "?%s",
                "wifi_ap_ssid");
        HttpHelper.post(getQueryUrl(), params, listener);
    }

    /**
     * Queries the single dp_audio_rec field and stores it as a boolean. The reply is trimmed
     * first, so "1" with surrounding whitespace counts as true, and anything else, such as "0" or
     * "2", counts as false.
     */
    public void fetchDpAudioRec(final ResultCallback callback){
        String url = getQueryUrl();
        Logger.debug("url : " + url, false);
        String fields = String.format("?%s", "dp_audio_rec");

        HttpHelper.post(url, fields, new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The value is stored and onSuccess is called only when the reply is non-empty and
                // a callback was given. An empty reply or a null callback leaves the stored value
                // as it was and calls nothing.
                if(!TextUtils.isEmpty(response) && callback != null) {
                    try {
                        boolean dpAudioRec = "1".equals(response.trim());
                        settings.saveValue("dp_audio_rec", dpAudioRec);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // Runs after the save attempt even when saving threw, because the catch only
                    // prints the stack trace.
                    callback.onSuccess();
                } }

            @Override
            public void onError(String error) {
                Logger.error("onError : " + error, true);
                if(callback != null) {
                    callback.onError();
                }
            } }); }

    /**
     * Puts the path into the query as given after "filelist=", and passes the raw reply to the
     * listener.
     */
    public void getFileList(String path, final HttpHelper.ResponseListener listener){
        String params = String.format("?filelist=%s", path);
        HttpHelper.post(getQueryUrl(), params, listener);
    }

    /**
     * Always sends all three pairs, with ssid and password placed in the query as given.
     */
    public void setWifiAp(String ssid, String password, int band, final HttpHelper.ResponseListener listener) {
        String params = String.format(Locale.US,
                "?%s=%s&%s=%s&%s=%s",
                "wifi_ap_ssid", ssid,
                "wifi_ap_password", password,
                "wifi_ap_band", band);
        HttpHelper.post(getSetUrl(), params, listener);
    }

    /**
     * Latest state requested through setRecording; notifier reads it when it fires.
     */
    boolean recording;
    /**
     * State last sent to the camera, shared by both recording paths. It starts as true, so a first
     * request to record sends nothing, while a first request to stop does send a command.
     */
    private boolean lastRecording = true;
    /**
     * Created with the no-argument constructor, so notifier runs on the Looper of the thread that
     * built the instance.
     */
    Handler handler = new Handler();
    /**
     * Sends a command only when the requested state differs from the last one sent, then records
     * it as sent, so repeated requests for the same state cause no traffic. It passes a null
     * listener, so the reply is not reported to anyone.
     */
    Runnable notifier = new Runnable() {
        @Override
        public void run() {
            if(recording != lastRecording) {
                String params = "?" + (recording ? "start_recording" : "stop_recording=0");
                HttpHelper.post(getCommandUrl(), params, null);
            }
            lastRecording = recording;
        }
    };

    /**
     * Debounces requests: each call cancels any pending notifier and schedules it again 250 ms
     * later, so a burst of calls ends in one request for the final value. Example: true, false,
     * true within 100 ms leaves one notifier that sees true and, if lastRecording was false, sends
     * "?start_recording".
     */
    public void setRecording(boolean recording) {
        Logger.debugTagged(TAG, "call recording state : " + recording, true);
        this.recording = recording;
        if(handler != null){
            handler.removeCallbacks(notifier);
            handler.postDelayed(notifier, 250);
        }
    }

    /**
     * With no listener, this falls back to the debounced setRecording path. With a listener, the
     * command goes out at once and is compared against, then updates, the same lastRecording, but
     * the recording field is left unchanged here.
     */
    public void setRecordingState(boolean recording, final HttpHelper.ResponseListener listener){
        Logger.debugTagged(TAG, "call recording state : " + recording, true);
        if(listener == null  ) {
            setRecording(recording);
        }
        else {


            if(recording != lastRecording) {
                String params = "?" + (recording ? "start_recording" : "stop_recording=0");
                HttpHelper.post(getCommandUrl(), params, listener);
            }
            lastRecording = recording;
        }
    }

    /**
     * useSettings chooses between current values ("?settings") and factory defaults
     * ("?default_settings"). The same flag later chooses which preference keys the values are
     * saved under.
     */
    public void fetchSettings(final boolean useSettings, final ResultCallback callback){
        String url = getQueryUrl();
        String fields = "?" + (useSettings ? "settings" : "default_settings");
        Logger.debug("url : " + url, false);

        HttpHelper.post(url, fields, new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The body carries the Wi-Fi password, so only its length is logged
                Logger.debug("response " + useSettings + " : length " + (response == null ? 0 : response.length()), false);

                try {
                    // Every key below is read with getString or getInt, which throw JSONException
                    // when a key is missing or has the wrong type. That exception lands in the
                    // catch below, so a reply lacking any one field saves nothing and reports
                    // onError.
                    JSONObject json = new JSONObject(response);

                    final String mode = json.getString("mode");
                    final boolean existPincode = json.getInt("exist_pincode") == 1;
                    final boolean activateUser = json.getInt("activate_user") == 1;

                    final int country = json.getInt("country");
                    final int language = json.getInt("language");

                    final String wifiApSsid = json.getString("wifi_ap_ssid");

                    final String wifiApPassword = json.getString("wifi_ap_password");

                    final int wifiApBand = json.getInt("wifi_ap_band");

                    final int recDrivingMode = json.getInt("rec_driving_mode");
                    final int recParkingMode = json.getInt("rec_parking_mode");
                    final int recCamChannel = json.getInt("rec_cam_channel");
                    final int recGsensorLvDriving = json.getInt("rec_gsensor_lv_driving");
                    final int recGsensorLvParking = json.getInt("rec_gsensor_lv_parking");
                    final int recRadarLv = json.getInt("rec_radar_lv");

                    final boolean dpAudioRec = json.getInt("dp_audio_rec") == 1;
                    final boolean dpDataRec = json.getInt("dp_data_rec") == 1;

                    final int positionSystem = json.getInt("position_system");
                    final int securityLed = json.getInt("security_led");
                    final int ledDimming = json.getInt("btn_led_dimming");
                    final int volume = json.getInt("speaker_volume");

                    final boolean ovlDatetime = json.getInt("ovl_date_time") == 1;
                    final boolean ovlPosition = json.getInt("ovl_position") == 1;
                    final int ovlSpeedUnit = json.getInt("ovl_speed_unit");

                    final String verHw = json.getString("hw_version");
                    final String verFw = json.getString("fw_version");
                    final String verMicom = json.getString("micom_version");
                    final String verFrontRadar = json.getString("radar_front_version");
                    final String verRearRadar = json.getString("radar_rear_version");
                    final String verBootloader = json.getString("bootloader_version");

                    // Device model identifier. It decides whether anything is saved and, outside
                    // diagnostics mode, whether the caller gets onSuccess or onError.
                    int systemId = json.getInt("system_id");

                    final int gsensorEvtCount = json.getInt("gsensor_evt_count");
                    final int radarEvtCount = json.getInt("radar_evt_count");

                    Logger.debug("[COUNTRY] country : " + country + ", language : " + language, false);
                    Logger.debug("[WI-FI] ssid : " + wifiApSsid + ", password length : " + wifiApPassword.length() + ", band : " + wifiApBand, false);
                    Logger.debug("[REC] drivingMode : " + recDrivingMode + ", parkingMode : " + recParkingMode + ", channel : " + recCamChannel + ", gSensorLvDriving : " + recGsensorLvDriving + ", gSensorLvParking : " + recGsensorLvParking + ", radarLv : " + recRadarLv, false);
                    Logger.debug("[DP] dpAudioRec : " + dpAudioRec + ", dpDataRec : " + dpDataRec, false);
                    Logger.debug("[SS] posSystem : " + positionSystem + ", securityLed : " + securityLed + ", ledDimming : " + ledDimming + ", volume : " + volume, false);
                    Logger.debug("[OVL] dateTime : " + ovlDatetime + ", position : " + ovlPosition + ", speedUnit : " + ovlSpeedUnit, false);
                    Logger.debug("[VER] verHw : " + verHw + ", verFw : " + verFw + ", verMicom : " + verMicom + ", verFrontRadar : " + verFrontRadar + ", verRearRadar : " + verRearRadar + ", verBootloader : " + verBootloader, false);

                    // Nothing is written for an unsupported model. For a supported one, most
                    // values go to a plain key for current settings or a "default_" key for
                    // defaults. The pincode flag, user flag, mode and both event counts always use
                    // the plain key.
                    if(SupportConfig.isModelSupported(systemId)) {

                        settings.saveValue("exist_pincode", existPincode);
                        settings.saveValue("activate_user", activateUser);
                        settings.saveValue("mode", mode);

                        settings.saveValue(useSettings ? "country" : "default_country", country);
                        settings.saveValue(useSettings ? "language" : "default_language", language);

                        settings.saveValue(useSettings ? "wifi_ap_ssid" : "default_wifi_ap_ssid", wifiApSsid);

                        // Only a placeholder of the password's length is stored, never the password itself
                        StringBuilder auth = new StringBuilder();
                        // Example: a 10-character password becomes "aaaaaaaaaa".
                        for (int i = 0; i < wifiApPassword.length(); i++)
                            auth.append("a");

                        // The two keys differ in form: "wifi_ap_password_length" for current
                        // settings and "default_wifi_ap_password" for defaults. Code reading the
                        // value must use the matching key.
                        settings.saveValue(useSettings ? "wifi_ap_password_length" : "default_wifi_ap_password", auth.toString());
                        settings.saveValue(useSettings ? "wifi_ap_band" : "default_wifi_ap_band", wifiApBand);

                        settings.saveValue(useSettings ? "rec_driving_mode" : "default_rec_driving_mode", recDrivingMode);
                        settings.saveValue(useSettings ? "rec_parking_mode" : "default_rec_parking_mode", recParkingMode);
                        settings.saveValue(useSettings ? "rec_cam_channel" : "default_rec_cam_channel", recCamChannel);
                        settings.saveValue(useSettings ? "rec_gsensor_lv_driving" : "default_rec_gsensor_lv_driving", recGsensorLvDriving);
                        settings.saveValue(useSettings ? "rec_gsensor_lv_parking" : "default_rec_gsensor_lv_parking", recGsensorLvParking);
                        settings.saveValue(useSettings ? "rec_radar_lv" : "default_rec_radar_lv", recRadarLv);

                        settings.saveValue(useSettings ? "dp_audio_rec" : "default_dp_audio_rec", dpAudioRec);
                        settings.saveValue(useSettings ? "dp_data_rec" : "default_dp_data_rec", dpDataRec);

                        settings.saveValue(useSettings ? "position_system" : "default_position_system", positionSystem);
                        settings.saveValue(useSettings ? "security_led" : "default_security_led", securityLed);
                        settings.saveValue(useSettings ? "btn_led_dimming" : "default_btn_led_dimming", ledDimming);
                        settings.saveValue(useSettings ? "speaker_volume" : "default_speaker_volume", volume);

                        settings.saveValue(useSettings ? "ovl_date_time" : "default_ovl_date_time", ovlDatetime);
                        settings.saveValue(useSettings ? "ovl_position" : "default_ovl_position", ovlPosition);
                        settings.saveValue(useSettings ? "ovl_speed_unit" : "default_ovl_speed_unit", ovlSpeedUnit);

                        settings.saveValue(useSettings ? "hw_version" : "default_hw_version", verHw);
                        settings.saveValue(useSettings ? "fw_version" : "default_fw_version", verFw);
                        settings.saveValue(useSettings ? "micom_version" : "default_micom_version", verMicom);
                        settings.saveValue(useSettings ? "radar_front_version" : "default_radar_front_version", verFrontRadar);
                        settings.saveValue(useSettings ? "radar_rear_version" : "default_radar_rear_version", verRearRadar);
                        settings.saveValue(useSettings ? "bootloader_version" : "default_bootloader_version", verBootloader);

                        // Both event counts are saved under the same keys whatever the flag, so a
                        // defaults fetch overwrites the counts stored by a settings fetch.
                        settings.saveValue("gsensor_evt_count", gsensorEvtCount);
                        settings.saveValue("radar_evt_count", radarEvtCount);
                    }

                    // Outcomes are checked in this order. "diagnostics" mode reports onError, even
                    // for a supported model whose values were just saved. Otherwise a supported
                    // model gets onSuccess, and an unsupported one gets onError with nothing
                    // saved.
                    if("diagnostics".equals(mode)) {
                        if(callback != null) {
                            callback.onError();
                        }
                    }
                    else {

                        if(SupportConfig.isModelSupported(systemId)) {
                            if(callback != null) {
                                callback.onSuccess();
                            }
                        }
                        else {
                            if(callback != null) {
                                callback.onError();
                            }
                        }

                    }

                } catch (JSONException e) {
                    Logger.error("JSONException e : " + e.toString(), true);
                    if(callback != null) {
                        callback.onError();
                    }
                } }

            @Override
            public void onError(String error) {
                Logger.error("onError : " + error, true);
                if(callback != null) {
                    callback.onError();
                } } });
    }

    /**
     * Runs one KeepAliveTask off the calling thread and returns at once. Since only one task is
     * submitted, only one of the pool's threads is started. shutdown lets that task finish and
     * then lets the thread end.
     */
    public void openRecPlayerView(){
        ExecutorService pool = Executors.newFixedThreadPool(5);
        pool.execute(new KeepAliveTask(getCommandUrl(), "?view_rec_player"));
        pool.shutdown();
    }

    /**
     * Sends only the band, unlike setWifiAp, which sends name, password and band together.
     */
    public void setWifiApBand(int band, HttpHelper.ResponseListener listener) {
        String params = String.format(Locale.US,
                "?%s=%s",
                "wifi_ap_band", band);
        HttpHelper.post(getSetUrl(), params, listener);
    }

    /**
     * Uses a GET on port 8081 with the command in the URL, rather than the CGI endpoints on the
     * default port.
     */
    public void disconnectSocket(HttpHelper.ResponseListener listener){
        String url = "http://" + getHost() + ":8081?cmd=cmd_disconnect_socket";
        HttpHelper.get(url, listener);
    }

    /**
     * Sends a GET on port 8082 to req-set.cgi, with every value in the URL and userAgent=android
     * appended.
     */
    public void setLangAndDatetime(String datetime, HttpHelper.ResponseListener listener){
        String url = "http://" + getHost() + ":8082/req-set.cgi" + String.format(Locale.US, "?lang=%s&datetime=%s&userAgent=android", datetime, datetime);
        HttpHelper.get(url, listener);
    }

    /**
     * Sends only while AppState reports enabled. Otherwise no request is made and the listener is
     * never called.
     */
    public void setWifiTimeoutHold(boolean hold, final HttpHelper.ResponseListener listener){
        if(AppState.getInstance().isEnabled()) {
            String params = String.format(Locale.US,
                    "?%s",
                    hold ? "hold_wifi_timeout" : "resume_wifi_timeout");
            HttpHelper.post(getCommandUrl(), params, listener);
        }
    }

    /**
     * Sends the one-word event_trigger command to the command endpoint; the reply goes to the
     * listener as is.
     */
    public void triggerEventRecording(final HttpHelper.ResponseListener listener){
        Logger.debugTagged(TAG, "call eventRecording", true);
        HttpHelper.post(getCommandUrl(), "?event_trigger", listener);
    }

    /**
     * Sends the factory_setting command. Nothing here asks for confirmation or clears the stored
     * preferences.
     */
    public void factoryReset(final HttpHelper.ResponseListener listener){
        Logger.debugTagged(TAG, "call factory reset", true);
        HttpHelper.post(getCommandUrl(), "?factory_setting", listener);
    }

    /**
     * Sends ready_stop_fw_update on the command endpoint. It carries no file data, only the
     * notice.
     */
    public void notifyFirmwareUploadComplete(final HttpHelper.ResponseListener listener){
        Logger.debugTagged(TAG, "call firmwareUploadComplete", true);
        HttpHelper.post(getCommandUrl(), "?ready_stop_fw_update", listener);
    }

    /**
     * Returns the raw reply to the listener. Unlike fetchSettings, this stores nothing.
     */
    public void getWifiPassword(final HttpHelper.ResponseListener listener){
        HttpHelper.post(getQueryUrl(), "?wifi_ap_password", listener);
    }

    /**
     * Sends sdcard_format as a plain command; the outcome is reported only through the listener.
     */
    public void formatSdCard(HttpHelper.ResponseListener listener){
        Logger.debugTagged(TAG, "call sdFormat", true);
        HttpHelper.post(getCommandUrl(), "?sdcard_format", listener);
    }

    /**
     * Unlike the other one-word actions, this goes to the set endpoint, not the command endpoint.
     */
    public void confirmStage1(HttpHelper.ResponseListener listener){
        HttpHelper.post(getSetUrl(), "?stage1_confirm", listener);
    }

    /**
     * Commands carry no value, so String.format only adds the leading "?" to the command name.
     */
    public void saveSettingParam(final HttpHelper.ResponseListener listener) {
        String params = String.format(Locale.US,
                "?%s",
                "save_setting_param");
        HttpHelper.post(getCommandUrl(), params, listener);
    }

    /**
     * Same form as saveSettingParam: it sends only the command name, "?apply_wifi_param", to the
     * command endpoint.
     */
    public void applyWifiParam(final HttpHelper.ResponseListener listener) {
        String params = String.format(Locale.US,
                "?%s",
                "apply_wifi_param");
        HttpHelper.post(getCommandUrl(), params, listener);
    }

    /**
     * Sends photo_shot to the command endpoint; any reply is passed to the listener unchanged.
     */
    public void takePhoto(final HttpHelper.ResponseListener listener){
        Logger.debugTagged(TAG, "call takePhoto", true);
        HttpHelper.post(getCommandUrl(), "?photo_shot", listener);
    }

    /**
     * Performs one POST to url, with the query string carried in a "Params" request header rather
     * than in the URL. It only logs the outcome and returns nothing to its caller.
     */
    public class KeepAliveTask implements Runnable {
        private String url;
        private String params;

        KeepAliveTask(String url, String params){
            this.url = url;
            this.params = params;
        }
        @Override
        public void run() {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            // The reply is read in 6-character chunks and appended until read reports the end of
            // the stream.
            char[] buffer = new char[6];
            try{
                URL url = new URL(this.url);
                conn = (HttpURLConnection)url.openConnection();

                conn.setRequestMethod("POST");

                //connection timeout
                conn.setConnectTimeout(3000);
                // A connect taking over 3 s, or a read stalling over 2 s, throws, and the catch
                // below logs it.
                conn.setReadTimeout(2000);
                conn.setDoInput(true);

                conn.setRequestProperty("Params", this.params);

                // The body is read only for HTTP 200. Any other code is logged, and the reply is
                // not read.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder response = new StringBuilder();
                    int resultBytes = 0;
                    while((resultBytes = reader.read(buffer, 0, buffer.length)) > 0) {
                        response.append(new String(buffer, 0, resultBytes));
                    }

                    if(!TextUtils.isEmpty(response.toString())) {
                        // A reply starting with "Failed" logs an error line but still falls
                        // through to the keepalive log below.
                        if(response.toString().startsWith("Failed")) {
                            Logger.debugAlways("error : response failed");
                        }

                        Logger.debugAlways("keepalive " + response.toString());
                    }
                    else {
                        Logger.debugAlways("error : response empty");
                    }
                }
                else {
                    Logger.debugAlways("error : network response : " + conn.getResponseCode());
                }
            }catch(Exception e) {
                // Any failure, including a bad URL or a timeout, is only logged. The finally block
                // still closes the reader and disconnects.
                Logger.debugAlways("error : " + e.getMessage());
            }
            finally {
                if(reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Reports the result of fetchSettings and fetchDpAudioRec without carrying data. After
     * onSuccess, the caller reads the stored values from getSettings.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError();
    }
}
