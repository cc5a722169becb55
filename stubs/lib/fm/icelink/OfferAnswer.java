// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): an SDP offer or answer with its JSON form.
package fm.icelink;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferAnswer {
    private boolean isOffer;
    private String sdpMessage;

    public OfferAnswer(boolean isOffer, String sdpMessage) {
        this.isOffer = isOffer;
        this.sdpMessage = sdpMessage;
    }

    public boolean getIsOffer() {
        return isOffer;
    }

    public static OfferAnswer fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new OfferAnswer(o.getBoolean("isOffer"), o.getString("sdpMessage"));
    }

    public String toJson() {
        try {
            return new JSONObject().put("isOffer", isOffer).put("sdpMessage", sdpMessage).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
