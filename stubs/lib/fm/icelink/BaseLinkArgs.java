// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the base of the link event arguments.
package fm.icelink;

public class BaseLinkArgs {
    private final Link link;

    BaseLinkArgs(Link link) {
        this.link = link;
    }

    public Link getLink() {
        return link;
    }

    public String getPeerId() {
        return link.getPeerId();
    }

    public Object getPeerState() {
        return link.getPeerState();
    }
}
