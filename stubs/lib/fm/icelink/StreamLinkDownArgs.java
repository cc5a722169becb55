// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the arguments of a link event.
package fm.icelink;

public class StreamLinkDownArgs extends BaseLinkArgs {
    StreamLinkDownArgs(Link link) {
        super(link);
    }
}
