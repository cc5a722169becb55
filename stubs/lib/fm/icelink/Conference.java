// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): a conference that keeps one link per peer. Offers, answers and candidates go out through
// the OfferAnswer/Candidate events and come back through receiveOfferAnswer/receiveCandidate (the app's own signalling);
// a link is up once both descriptions and a remote candidate are in. No media flows.
package fm.icelink;

import fm.SingleAction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Conference {
    private final Stream[] streams;
    private final LinkedHashMap<String, Link> links = new LinkedHashMap<String, Link>();
    private final List<SingleAction<LinkInitArgs>> onLinkInit = new CopyOnWriteArrayList<SingleAction<LinkInitArgs>>();
    private final List<SingleAction<LinkUpArgs>> onLinkUp = new CopyOnWriteArrayList<SingleAction<LinkUpArgs>>();
    private final List<SingleAction<LinkDownArgs>> onLinkDown = new CopyOnWriteArrayList<SingleAction<LinkDownArgs>>();
    private final List<SingleAction<LinkOfferAnswerArgs>> onLinkOfferAnswer = new CopyOnWriteArrayList<SingleAction<LinkOfferAnswerArgs>>();
    private final List<SingleAction<LinkCandidateArgs>> onLinkCandidate = new CopyOnWriteArrayList<SingleAction<LinkCandidateArgs>>();
    private Certificate dtlsCertificate;
    private String relayUsername;
    private String relayPassword;

    /**
     * The server address is ignored in this stub, unlike IceLink, where it names the STUN/TURN
     * server that ICE uses to gather candidates.
     */
    public Conference(String serverAddress, Stream[] streams) {
        this.streams = streams;
    }

    public void setDtlsCertificate(Certificate value) {
        dtlsCertificate = value;
    }

    public void setRelayUsername(String value) {
        relayUsername = value;
    }

    public void setRelayPassword(String value) {
        relayPassword = value;
    }

    public void addOnLinkInit(SingleAction<LinkInitArgs> value) {
        onLinkInit.add(value);
    }

    public void removeOnLinkInit(SingleAction<LinkInitArgs> value) {
        onLinkInit.remove(value);
    }

    public void addOnLinkUp(SingleAction<LinkUpArgs> value) {
        onLinkUp.add(value);
    }

    public void removeOnLinkUp(SingleAction<LinkUpArgs> value) {
        onLinkUp.remove(value);
    }

    public void addOnLinkDown(SingleAction<LinkDownArgs> value) {
        onLinkDown.add(value);
    }

    public void removeOnLinkDown(SingleAction<LinkDownArgs> value) {
        onLinkDown.remove(value);
    }

    public void addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
        onLinkOfferAnswer.add(value);
    }

    public void addOnLinkCandidate(SingleAction<LinkCandidateArgs> value) {
        onLinkCandidate.add(value);
    }

    public synchronized Link[] getLinks() {
        return links.values().toArray(new Link[0]);
    }

    /** Starts a link to peerId: raises link init, then the offer and a local candidate. */
    public synchronized void link(String peerId) {
        Link link = getOrCreateLink(peerId);
        if (!link.localDescription) {
            link.localDescription = true;
            sendDescription(link, true);
        }
    }

    public synchronized void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId) {
        Link link = getOrCreateLink(peerId);
        link.remoteDescription = true;
        if (offerAnswer.getIsOffer()) {
            link.localDescription = true;
            sendDescription(link, false);
        }
        checkUp(link);
    }

    public synchronized void receiveCandidate(Candidate candidate, String peerId) {
        Link link = getOrCreateLink(peerId);
        link.remoteCandidate = true;
        checkUp(link);
    }

    public synchronized void unlink(String peerId) {
        Link link = links.remove(peerId);
        if (link != null) {
            for (Stream s : streams) s.raiseLinkDown(link);
            LinkDownArgs args = new LinkDownArgs(link, new Exception("Link to " + peerId + " was unlinked."));
            for (SingleAction<LinkDownArgs> a : onLinkDown) a.invoke(args);
        }
    }

    public synchronized void unlinkAll() {
        for (Link link : getLinks()) unlink(link.getPeerId());
    }

    private Link getOrCreateLink(String peerId) {
        Link link = links.get(peerId);
        if (link == null) {
            link = new Link(peerId);
            links.put(peerId, link);
            LinkInitArgs args = new LinkInitArgs(link);
            for (SingleAction<LinkInitArgs> a : onLinkInit) a.invoke(args);
            for (Stream s : streams) s.raiseLinkInit(link);
        }
        return link;
    }

    private void sendDescription(Link link, boolean offer) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(link) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Stream s : streams) sdp.append("m=").append(s.getType().name().toLowerCase(Locale.ROOT)).append(" 9 RTP/AVP 0\r\n");
        LinkOfferAnswerArgs oa = new LinkOfferAnswerArgs(link, new OfferAnswer(offer, sdp.toString()));
        for (SingleAction<LinkOfferAnswerArgs> a : onLinkOfferAnswer) a.invoke(oa);
        // In this stub, each description is followed by this one fixed loopback host candidate,
        // unlike IceLink, which gathers candidates from the device's network interfaces and the
        // ICE server.
        LinkCandidateArgs c = new LinkCandidateArgs(link, new Candidate(0, "candidate:1 1 udp 2130706431 127.0.0.1 9 typ host"));
        for (SingleAction<LinkCandidateArgs> a : onLinkCandidate) a.invoke(c);
    }

    private void checkUp(Link link) {
        // In this stub, a link comes up as soon as the signalling flags are set, with no ICE
        // connectivity checks, unlike IceLink, which raises link-up only once a candidate pair
        // connects.
        if (!link.up && link.localDescription && link.remoteDescription && link.remoteCandidate) {
            link.up = true;
            LinkUpArgs args = new LinkUpArgs(link);
            for (SingleAction<LinkUpArgs> a : onLinkUp) a.invoke(args);
        }
    }
}
