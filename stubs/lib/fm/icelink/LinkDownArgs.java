// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the arguments of the link-down event.
package fm.icelink;

public class LinkDownArgs extends BaseLinkArgs {
    private final Exception exception;

    LinkDownArgs(Link link, Exception exception) {
        super(link);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
