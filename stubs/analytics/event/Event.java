// Small replacement for the analytics SDK's event (the SDK can't be had). time is the event's time in ms, as text.
package analytics.event;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public String eventId;
    public String type;
    public String content;
    public String time;

    public Event(String eventId, String type, String content, String time) {
        this.eventId = eventId;
        this.type = type;
        this.content = content;
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", eventId);
        json.put("type", type);
        json.put("properties", content);
        json.put("time", time);
        return json;
    }
}
