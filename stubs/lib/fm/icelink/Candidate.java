// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): an ICE candidate with its JSON form.
package fm.icelink;

import org.json.JSONException;
import org.json.JSONObject;

public class Candidate {
    private int sdpMediaIndex;
    private String sdpCandidateAttribute;

    public Candidate(int sdpMediaIndex, String sdpCandidateAttribute) {
        this.sdpMediaIndex = sdpMediaIndex;
        this.sdpCandidateAttribute = sdpCandidateAttribute;
    }

    public static Candidate fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new Candidate(o.getInt("sdpMediaIndex"), o.getString("sdpCandidateAttribute"));
    }

    public String toJson() {
        try {
            return new JSONObject().put("sdpMediaIndex", sdpMediaIndex).put("sdpCandidateAttribute", sdpCandidateAttribute).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
