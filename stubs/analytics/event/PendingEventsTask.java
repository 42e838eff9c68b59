// Small replacement for the analytics SDK's pending-event store (the SDK can't be had): keeps a batch
// that can't be sent yet in shared preferences "pending_events" under the batch's key.
package analytics.event;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import logging.Logger;

public class PendingEventsTask extends ReportTask {
    public final List<Event> events;
    public final String tag;
    public final String sessionId;
    public final String type;

    public PendingEventsTask(List<Event> events, String tag, String sessionId, String type) {
        this.events = events;
        this.tag = tag;
        this.sessionId = sessionId;
        this.type = type;
    }

    @Override
    public void run() {
        JSONArray list = new JSONArray();
        try {
            for (Event event : events) {
                list.put(event.toJson());
            }
        } catch (JSONException e) {
            Logger.error("hmsSdk", "pending events to json error");
            return;
        }
        SpUtils.putString(ConfigUtils.getContext(), "pending_events", ConfigUtils.buildSpKey(tag, type, sessionId), list.toString());
    }
}
