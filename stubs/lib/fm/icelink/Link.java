// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the connection to one peer. It keeps the offer/answer state; no media flows.
package fm.icelink;

import fm.SingleAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Link {
    private final String peerId;
    private final List<SingleAction<LinkReceiveRTPArgs>> onReceiveRTP = new CopyOnWriteArrayList<SingleAction<LinkReceiveRTPArgs>>();
    private final List<SingleAction<LinkReceiveRTCPArgs>> onReceiveRTCP = new CopyOnWriteArrayList<SingleAction<LinkReceiveRTCPArgs>>();
    boolean localDescription;
    boolean remoteDescription;
    boolean remoteCandidate;
    boolean up;

    Link(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    public Object getPeerState() {
        return null;
    }

    public void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        onReceiveRTP.add(value);
    }

    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        onReceiveRTP.remove(value);
    }

    public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        onReceiveRTCP.add(value);
    }

    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        onReceiveRTCP.remove(value);
    }

    /** Nothing is sent: returns 0 bytes. */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet) {
        return 0;
    }
}
