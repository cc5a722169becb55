// Stands in for the chat server: XMPP over TLS (embedded Apache Vysper 0.7) with login by platform token, and its ResServer for chat media.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.roster.Roster;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.imageio.ImageIO;

class Chat implements UserAuthorization, AccountManagement {
    /** Self-signed key for CN and SAN "localhost" (the MsgServer Domain); clients trust it through javax.net.ssl.trustStore. */
    static final Path KEYSTORE = Paths.get("stubs", "server", "chat.p12");
    static final String KEYSTORE_PASS = "changeit";
    /** The resource the client binds and addresses its peers with; Vysper binds a random one instead. */
    static final String RESOURCE = "Android";

    private final String domain;
    private final Function<String, String> userForToken;
    private final Path dir;
    private final XMPPServer server;
    private final ServerRuntimeContext ctx;
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private final Relay relay;
    private final AtomicInteger pushes = new AtomicInteger();

    /** Starts the XMPP server for the domain on a free loopback port; logins are checked with userForToken. */
    Chat(String domain, Function<String, String> userForToken, Path dir) throws IOException {
        this.domain = domain;
        this.userForToken = userForToken;
        this.dir = dir;
        server = new XMPPServer(domain);
        OpenStorageProviderRegistry reg = new OpenStorageProviderRegistry();
        reg.add(this);
        reg.add(new OpenRoster());
        server.setStorageProviderRegistry(reg);
        server.addEndpoint(new Endpoint() {
            public void setServerRuntimeContext(ServerRuntimeContext context) {
                acceptor.setHandler(new Handler(context));
            }

            public void start() throws IOException {
                acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
                acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            }

            public void stop() {
                acceptor.unbind();
                acceptor.dispose();
            }
        });
        server.setTLSCertificateInfo(new File(KEYSTORE.toString()), KEYSTORE_PASS);
        try {
            server.start();
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.addModule(new XmppPingModule());
        ctx = server.getServerRuntimeContext();
        ctx.getServerFeatures().setRelayingToFederationServers(false);
        relay = new Relay(reg);
        ((StanzaRelayBroker) ctx.getStanzaRelay()).setInternalRelay(relay);
    }

    int port() {
        return acceptor.getLocalAddress().getPort();
    }

    void stop() {
        server.stop();
        relay.stop();
    }

    /**
     * Sends a jabber:iq:push IQ, shaped as QhPushIQ.Provider reads it, from the server to the user's session.
     * Returns false when the user is not logged in to chat.
     */
    boolean push(String userName, String protocol, String subject, String title, String content, JsonObject params) {
        Entity to = new EntityImpl(userName, domain, null);
        if (ctx.getResourceRegistry().getBoundResources(to, false).isEmpty()) return false;
        String ns = "jabber:iq:push";
        Stanza iq = StanzaBuilder.createIQStanza(ctx.getServerEnitity(), to, IQStanzaType.SET, "push" + pushes.incrementAndGet())
                .startInnerElement("query", ns)
                .startInnerElement("subject", ns).addText(subject).endInnerElement()
                .startInnerElement("title", ns).addText(title).endInnerElement()
                .startInnerElement("content", ns).addText(content).endInnerElement()
                .startInnerElement("params", ns).addText(params.toString()).endInnerElement()
                .startInnerElement("protocol", ns).addText(protocol).endInnerElement()
                .endInnerElement().build();
        try {
            ctx.getStanzaRelay().relay(to, iq, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            return true;
        } catch (DeliveryException e) {
            return false;
        }
    }

    /** An app event pushed as protocol QhAppMsg: the client adds "[appName]content" with args to the app's events. */
    boolean pushAppEvent(String userName, String app, String appName, String content, String args) {
        JsonObject a = new JsonObject();
        a.addProperty("appId", app);
        a.addProperty("appName", appName);
        JsonObject params = new JsonObject();
        params.addProperty("action", "");
        params.addProperty("isShow", true);
        params.addProperty("tmpl", "");
        params.add("args", a);
        params.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return push(userName, "QhAppMsg", appName, content, args, params);
    }

    // POST <ResServer>?t=Voice|Image|File with one multipart file: {Result, RetObject:{FileAddress, Size}}, where FileAddress
    // is relative to the ResServer's root and Size is the byte count, for an image "width,height" (what a receiving client
    // reads); GET <root>/ResServer/<t>/<file> serves it back.
    void resServer(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            String raw = ex.getRequestURI().getRawQuery(), t = raw == null ? "" : raw.replaceAll(".*\\bt=(\\w*).*", "$1");
            Map<String, byte[]> files = StubServer.multipart(ex);
            JsonObject r = new JsonObject();
            r.addProperty("Result", t.matches("Voice|Image|File") && files.size() == 1);
            if (r.get("Result").getAsBoolean()) {
                Map.Entry<String, byte[]> f = files.entrySet().iterator().next();
                String name = StubServer.urlDecode(f.getKey());
                String path = "ResServer/" + t + "/" + UUID.randomUUID().toString().replace("-", "")
                        + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
                Files.createDirectories(dir.resolve("ResServer").resolve(t));
                Files.write(dir.resolve(path), f.getValue());
                JsonObject o = new JsonObject();
                o.addProperty("FileAddress", path);
                BufferedImage image = "Image".equals(t) ? ImageIO.read(new ByteArrayInputStream(f.getValue())) : null;
                o.addProperty("Size", image != null ? image.getWidth() + "," + image.getHeight() : String.valueOf(f.getValue().length));
                r.add("RetObject", o);
            }
            StubServer.send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path p = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!p.startsWith(dir.resolve("ResServer")) || !Files.isRegularFile(p)) {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(p));
    }

    // Login: Vysper's PLAIN passes "<user>@<domain>"; the password is "<domain>/<token>" of a token the platform issued to that user.
    public boolean verifyCredentials(Entity jid, String password, Object credentials) {
        String prefix = domain + "/";
        return password != null && password.startsWith(prefix) && jid.getNode() != null
                && jid.getNode().equals(userForToken.apply(password.substring(prefix.length())));
    }

    public boolean verifyCredentials(String user, String password, Object credentials) {
        return verifyCredentials(EntityImpl.parseUnchecked(user), password, credentials);
    }

    public void addUser(Entity user, String password) {
    }

    public void changePassword(Entity user, String password) {
    }

    /** The relay asks before delivering; every user who can log in exists. */
    public boolean verifyAccountExists(Entity jid) {
        return true;
    }

    /**
     * Vysper's session handler, but a session's stanzas are processed in order on its I/O thread (Vysper queues them to
     * a pool of 10 threads, which can reorder them). The client sets from itself (user@domain/Android, unbound here, or
     * a bare name); Vysper would answer unknown-sender, which Smack 4.1 cannot parse and closes the connection: every
     * stanza of a logged-in session is stamped with the session's user instead.
     */
    private static class Handler extends XmppIoHandlerAdapter {
        private final ServerRuntimeContext context;
        private final ProtocolWorker worker = new ProtocolWorker();

        Handler(ServerRuntimeContext context) {
            this.context = context;
            setServerRuntimeContext(context);
        }

        @Override
        public void messageReceived(IoSession io, Object message) throws Exception {
            if (!(message instanceof Stanza)) {
                super.messageReceived(io, message);
                return;
            }
            Stanza stanza = (Stanza) message;
            SessionContext session = (SessionContext) io.getAttribute(ATTRIBUTE_VYSPER_SESSION);
            if (stanza.getFrom() != null && session.getInitiatingEntity() != null)
                stanza = StanzaBuilder.createForward(stanza, session.getInitiatingEntity(), null).build();
            worker.processStanza(context, session, stanza, (SessionStateHolder) io.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER));
        }
    }

    /** Everyone is everyone's contact (subscription both), so Vysper relays IQs between any two users; rosters list nobody. */
    private static class OpenRoster extends MemoryRosterManager {
        @Override
        public Roster retrieve(Entity owner) {
            return new Roster() {
                public Iterator<RosterItem> iterator() {
                    return Collections.emptyIterator();
                }

                public RosterItem getEntry(Entity contact) {
                    return new RosterItem(contact.getBareJID(), SubscriptionType.BOTH);
                }
            };
        }
    }

    /**
     * The client sends its IQs to user@domain and answers to user@domain/Android. Vysper delivers no IQ to a bare JID and
     * binds random resources, so IQs to either go to the user's newest session, or are answered with service-unavailable
     * when the user has none; local senders are shown as user@domain/Android.
     */
    private class Relay extends DeliveringInternalInboundStanzaRelay {
        Relay(OpenStorageProviderRegistry reg) {
            super(ctx.getServerEnitity(), ctx.getResourceRegistry(), reg);
            setServerRuntimeContext(ctx);
            executor.shutdown();
            executor = Executors.newSingleThreadExecutor();   // delivers in order (Vysper uses a pool of 10)
        }

        @Override
        public void relay(Entity to, Stanza stanza, DeliveryFailureStrategy failure) throws DeliveryException {
            boolean iq = "iq".equals(stanza.getName());
            Entity from = stanza.getFrom();
            if (to.isNodeSet() && (to.isResourceSet() ? resourceRegistry.getBoundResources(to, false).isEmpty() : iq)) {
                List<String> bound = resourceRegistry.getBoundResources(to.getBareJID(), false);
                String type = stanza.getAttributeValue("type");
                if (!bound.isEmpty()) {
                    to = new EntityImpl(to.getBareJID(), bound.get(bound.size() - 1));
                } else if (iq && from != null && from.isNodeSet() && ("set".equals(type) || "get".equals(type))) {
                    super.relay(from, StanzaBuilder.createIQStanza(to, from, IQStanzaType.ERROR, stanza.getAttributeValue("id"))
                            .startInnerElement("error", "jabber:client").addAttribute("type", "cancel")
                            .startInnerElement("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement()
                            .endInnerElement().build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
                    return;
                }
            }
            if (from != null && from.isNodeSet() && from.isResourceSet() && !RESOURCE.equals(from.getResource()))
                stanza = StanzaBuilder.createForward(stanza, new EntityImpl(from.getBareJID(), RESOURCE), stanza.getTo()).build();
            super.relay(to, stanza, failure);
        }

        void stop() {
            executor.shutdownNow();
        }
    }
}
