package app.vpn;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.TaskRunner;

/**
 * Connection events for the API's /event endpoint. Each event is posted on its own thread
 * (TaskRunner kind 13), and a failed post is dropped.
 */
public final class Telemetry {

    /**
     * Copies the server's fields into data under "server". A null serverInfo adds nothing.
     */
    public static void addServerInfo(JSONObject serverInfo, JSONObject data) throws JSONException {
        if (serverInfo != null) {
            data.put("server", serverInfo);
        }
    }

    /**
     * A serverId of 0 means no server and is left out.
     */
    public static void sendEvent(String type, String message, int serverId, JSONObject data) throws JSONException {
        JSONObject event = new JSONObject()
                .put("type", type)
                .put("message", message)
                .put("ts", System.currentTimeMillis())
                .put("app_version", ApiClient.appVersion)
                .put("device_id", ApiClient.deviceId)
                .put("data", data);
        if (serverId > 0) {
            event.put("server_id", serverId);
        }
        new Thread(new TaskRunner(13, event)).start();
    }

    /**
     * A negative elapsedMs (no attempt started) is left out.
     */
    public static void reportFailure(String reason, String stage, JSONObject serverInfo, long elapsedMs) {
        try {
            JSONObject data = new JSONObject().put("reason", reason).put("stage", stage);
            if (elapsedMs >= 0) {
                data.put("elapsed_ms", elapsedMs);
            }
            addServerInfo(serverInfo, data);
            sendEvent("failure", reason + " (" + stage + ")", serverInfo != null ? serverInfo.optInt("id") : 0, data);
        } catch (JSONException e) {
            AppLog.log("Failure report not sent: " + e.getMessage());
        }
    }
}
