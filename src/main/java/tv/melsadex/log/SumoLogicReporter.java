/*
 * Sends sampled analytics events and error reports to a remote collector configured from a JSON
 * settings string. The constructor captures the package name, optionally registers the object as
 * the shared instance, and parses the settings. Parsing sets the enabled flag, sample rate,
 * collector address, error switch and a list of suppressed exception hashes. sendMessage, logEvent
 * and reportException each check those flags, draw a random sample and build a string map of
 * device fields plus event data. They hand that map to send, which enqueues an asynchronous
 * request.
 */
package tv.melsadex.log;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.melsadex.network.NetworkCall;
import tv.melsadex.network.NetworkCallback;
import tv.melsadex.network.NetworkClient;
import tv.melsadex.network.NetworkComponents;
import tv.melsadex.network.NetworkRequest;
import tv.melsadex.network.NetworkResponse;

public class SumoLogicReporter {
    private boolean enabled = false;
    private boolean errorsEnabled = false;
    private String collectorUrl = "";
    private double sampleRate = 0;
    private DeviceInfo settings;
    private List<String> disabledExceptions = new ArrayList<String>();
    private String packageName;
    /**
     * Set only when a reporter is constructed with asSingleton true; reset clears it, so
     * getInstance may return null.
     */
    private static SumoLogicReporter instance;
    private NetworkComponents networkComponents;
    private NetworkClient networkClient;

    public SumoLogicReporter(Context context, boolean asSingleton, String initSettings, DeviceInfo deviceInfo) {
        if (context != null) {
            this.packageName = context.getPackageName();
        }
        if (asSingleton) {
            instance = this;
        }

        this.settings = deviceInfo;
        networkComponents = new NetworkComponents();
        networkClient = networkComponents.createClient();
        configure(initSettings);
    }

    /**
     * Treats args as alternating key/value pairs, with nulls becoming empty strings. For example,
     * ("a", 1, "b", null) adds a=1 and b="", and a trailing unmatched key is dropped. The os entry
     * from deviceMap is overwritten with "Android".
     */
    private Map<String, String> eventMap(String event, DeviceInfo deviceInfo, Object... args) {
        String oddKey = null;
        Map<String, String> map = deviceMap(deviceInfo);
        map.put("os", "Android");
        map.put("event", event);

        for (Object arg : args) {
            if (arg == null) {
                arg = "";
            }
            if (oddKey == null) {
                oddKey = String.valueOf(arg);
            } else {
                map.put(String.valueOf(oddKey), String.valueOf(arg));
                oddKey = null;
            }
        }
        return map;
    }

    /**
     * Seeds the map with an os entry and copies only the non-empty device fields, except osv,
     * which is written unconditionally; a null device yields just the os entry.
     */
    private Map<String, String> deviceMap(DeviceInfo deviceInfo) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("os", "and");
        if (deviceInfo == null) {
            return map;
        }
        if (!TextUtils.isEmpty(deviceInfo.pid)) {
            map.put("pid", deviceInfo.pid);
        }
        if (!TextUtils.isEmpty(deviceInfo.mf)) {
            map.put("mf", deviceInfo.mf);
        }
        if (!TextUtils.isEmpty(deviceInfo.mft)) {
            map.put("mft", deviceInfo.mft);
        }
        if (!TextUtils.isEmpty(deviceInfo.app)) {
            map.put("app", deviceInfo.app);
        }
        map.put("osv", String.valueOf(deviceInfo.osVersion));
        if (!TextUtils.isEmpty(deviceInfo.dm)) {
            map.put("dm", deviceInfo.dm);
        }
        if (!TextUtils.isEmpty(deviceInfo.adp)) {
            map.put("adp", deviceInfo.adp);
        }
        if (!TextUtils.isEmpty(deviceInfo.sdkVersion)) {
            map.put("sdk", deviceInfo.sdkVersion);
        }
        if (!TextUtils.isEmpty(deviceInfo.appVersion)) {
            map.put("appv", deviceInfo.appVersion);
        }

        return map;
    }

    private Map<String, String> buildErrorMap(DeviceInfo deviceInfo, Throwable tr) {
        Map<String, String> map = deviceMap(deviceInfo);
        map.put("event", "error");

        // With an empty stack trace, traces[0] throws; reportException's catch absorbs that, so
        // nothing is sent.
        if (tr != null) {
            StackTraceElement[] traces = tr.getStackTrace();
            map.put("mess", tr.getClass().getSimpleName() + " " + tr.getMessage());
            map.put("class", traces[0].getClassName());
            map.put("li", String.valueOf(traces[0].getLineNumber()));
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            tr.printStackTrace(printWriter);
            map.put("ex", result.toString());
        }

        return map;
    }

    public static SumoLogicReporter getInstance() {
        return instance;
    }

    /**
     * Returns silently when no builder is available. Otherwise the request runs asynchronously, so
     * failures surface only through the callback and never reach the caller.
     */
    private void send(Map<String, String> payload) {

        NetworkRequest.Builder builder = networkComponents.createRequestBuilder();
        if (builder == null) {
            return;
        }

        NetworkRequest request = builder
                .url(collectorUrl)
                .post(payload)
                .build();

        networkClient.newCall(request).enqueue(new NetworkCallback() {
            @Override
            public void onFailure(NetworkCall call, Exception exception) {
                SdkLog.debug2("RemoteLog", "Fail sending sumologic request: " + exception);
            }

            @Override
            public void onResponse(NetworkCall call, NetworkResponse response) {
                // Closing the body releases the response without reading its content.
                response.body().close();
            }
        });
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Malformed JSON, or a missing sumologic, amount, collector or errors key, lands in the catch
     * and leaves reporting disabled. Fields assigned before such a failure keep their new values.
     * Each successful call appends to disabledExceptions without clearing it.
     */
    private void parseSettings(String initSettings) {
        if (TextUtils.isEmpty(initSettings)) {
            return;
        }
        JSONObject config = null;

        try {
            config = new JSONObject(initSettings).getJSONObject("sumologic");
            sampleRate = config.getDouble("amount");
            collectorUrl = config.getString("collector");
            errorsEnabled = config.getBoolean("errors");
            if (config.has("disabledExceptionAndroid")) {
                JSONArray excepts = config.getJSONArray("disabledExceptionAndroid");
                for (int i = 0; i < excepts.length(); i++) {
                    disabledExceptions.add(excepts.getString(i));
                }
            }
            // Always sample specific apps
            if (config.has("apps")) {
                JSONArray specific = config.getJSONArray("apps");
                if (this.packageName != null) {
                    for (int i = 0, len = specific.length(); i < len; i++) {
                        if (this.packageName.equals(specific.getString(i))) {
                            // nextDouble returns values below 1.0, so a rate of 1 passes every
                            // shouldSample check.
                            sampleRate = 1;
                            break;
                        }
                    }
                }
            }
            enabled = true;
        } catch (Exception e) {
            enabled = false;
            SdkLog.warn("RemoteLog", "Could not parse sumologic settings: " + e);
        }
    }

    private boolean shouldSample() {
        // Draws from [0, 1) on each call, so a rate of 0.25 passes about a quarter of calls, and a
        // rate of 0 passes only when exactly 0.0 is drawn.
        return new Random().nextDouble() <= sampleRate;
    }

    public void configure(String initSettings) {
        if (initSettings == null) {
            return;
        }
        parseSettings(initSettings);
    }

    public void sendMessage(String message, String error) {
        // Plain messages count as errors, so they need both the enabled flag and the errors
        // switch.
        if (!enabled || !errorsEnabled) {
            return;
        }
        if (!shouldSample()) {
            return;
        }
        // Unlike logEvent, no event key is set; only device fields plus mess, and messe when
        // present, are sent.
        Map<String, String> map = deviceMap(settings);
        map.put("mess", message);
        if (error != null) {
            map.put("messe", error);
        }
        try {
            send(map);
        } catch (Throwable ignored) {
        }
    }

    public void logEvent(String event, Object... params) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (!shouldSample()) {
            return;
        }
        try {
            send(eventMap(event, settings, params));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void logException(Throwable exception) {
        reportException(exception, false);
    }

    public void reportException(Throwable exception, boolean verbose) {
        if (!enabled || !errorsEnabled) {
            return;
        }
        if (!shouldSample()) {
            return;
        }
        // The suppression key is the decimal hashCode of the message followed by each frame's
        // toString. A disabledExceptionAndroid entry must equal that decimal string exactly to
        // match.
        StackTraceElement[] traces = exception.getStackTrace();
        String exceptionHash = exception.getMessage();
        for (StackTraceElement trace : traces) {
            exceptionHash += trace.toString();
        }
        exceptionHash = String.valueOf(exceptionHash.hashCode());
        for (String disabled : disabledExceptions) {
            if (exceptionHash.equals(disabled)) {
                return;
            }
        }
        if (verbose) {
            SdkLog.debug2("RemoteLog", "Send exception " + exceptionHash);
        }
        try {
            // Throwables from building the map or enqueueing the request never reach the caller;
            // their trace is printed only in verbose mode.
            send(buildErrorMap(settings, exception));
        } catch (Throwable t) {
            if (verbose) {
                t.printStackTrace();
            }
        }
    }

    public DeviceInfo getSettings() {
        return settings;
    }
}
