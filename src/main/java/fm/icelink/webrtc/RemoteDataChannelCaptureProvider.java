/*
 * Turns RTP packets received on a link into data-channel frames for one application stream index.
 * The constructor maps each codec by its payload type as a decimal string and wraps the two
 * handlers. start registers those handlers on the link and stop removes them. On RTP, a packet
 * whose payload type matches a codec is depacketized, decoded and raised as a frame. RTCP for any
 * application stream goes to every codec and is queued on the paired render provider, which drains
 * it before encoding.
 */
package fm.icelink.webrtc;

import fm.ByteExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteDataChannelCaptureProvider extends DataChannelCaptureProvider
{
	private DataChannelCodec[] _codecs;
    private Link _link;
    private RemoteDataChannelRenderProvider _renderProvider;
    private int _streamIndex;
    /**
     * Keyed by the payload type as text; the RTP handler builds the same text from the packet's
     * payload type byte.
     */
    private HashMap<String, DataChannelCodec> _codecHash;
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

    public RemoteDataChannelCaptureProvider(Link link, int streamIndex, DataChannelCodec[] codecs, RemoteDataChannelRenderProvider renderProvider)
    {
        _codecHash = new HashMap<String, DataChannelCodec>();

        setLink(link);
        setStreamIndex(streamIndex);
        setCodecs(codecs);
        setRenderProvider(renderProvider);

        for (DataChannelCodec codec : codecs) {
            // Codecs sharing a payload type overwrite each other here, so the last one in the
            // array handles that type.
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
        }

        final RemoteDataChannelCaptureProvider owner = this;

        // The wrappers give start and stop stable references to register and remove. Their catch
        // blocks drop exceptions because each handler method logs its own.
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    owner.onLinkReceiveRTP(e);
                } catch (Exception ignored) {
                }
            }
        };

        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    owner.onLinkReceiveRTCP(e);
                } catch (Exception ignored) {
                }
            }
        };
    }

    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
    {
        try {
            // Unlike the RTP handler, this does not filter by stream index.
            if (Global.equals(e.getStream().getType(), StreamType.Application)) {
                for (DataChannelCodec codec : getCodecs()) {
                    codec.processRTCP(e.getPackets());
                }

                if (getRenderProvider() != null) {
                    // Only queued here; render dequeues these before encoding its next frame.
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        }
        catch (Exception exception) {
            Log.error("Could not capture remote data channel RTCP frame.", exception);
        }
    }

    private void onLinkReceiveRTP(final LinkReceiveRTPArgs e)
    {
        try {
            // Packets for other stream types or stream indexes are ignored.
            if (Global.equals(e.getStream().getType(), StreamType.Application) && e.getStreamIndex() == getStreamIndex()) {

                final Holder<DataChannelCodec> codecHolder = new Holder<DataChannelCodec>(null);
                final String payloadTypeString = ByteExtensions.toString(e.getPacket().getPayloadType());

                // Payload types with no mapped codec are skipped without logging.
                if (HashMapExtensions.tryGetValue(_codecHash, payloadTypeString, codecHolder)) {
                    final DataChannelCodec codec = codecHolder.getValue();
                    final byte[] encodedFrame = codec.depacketize(e.getPacket());
                    // A null from depacketize or decode ends processing of this packet without
                    // raising a frame.
                    if (encodedFrame != null) {
                        final DataChannelBuffer frame = codec.decodeInternal(encodedFrame, e.getPacket());
                        if (frame != null) {
                            super.raiseFrame(frame);
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
            Log.error("Could not capture remote data channel frame.", exception);
        }
    }

    private void setCodecs(DataChannelCodec[] codecs)
    {
        _codecs = codecs;
    }

    private void setLink(Link link)
    {
        _link = link;
    }

    private void setRenderProvider(RemoteDataChannelRenderProvider renderProvider)
    {
        _renderProvider = renderProvider;
    }

    private void setStreamIndex(int streamIndex)
    {
        _streamIndex = streamIndex;
    }

    public void destroy()
    {
        // Each codec is destroyed in its own try, so a failure is logged and the remaining codecs
        // are still destroyed.
        for (DataChannelCodec codec : getCodecs()) {
            Log.infoFormat("Destroying data-channel decoder: {0}", codec.getKey());
            try {
                codec.destroyInternal();
            } catch (Exception exception) {
                Log.error(StringExtensions.format("Could not destroy data-channel decoder: {0}", codec.getKey()), exception);
            }
        }
    }

    public DataChannelCodec[] getCodecs() { return _codecs; }

    public String getLabel()
    {
        final ArrayList<String> encodingNames = new ArrayList<String>();

        for (DataChannelCodec codec : getCodecs()) {
            encodingNames.add(codec.getEncodingName());
        }

        // For example, codecs with encoding names A and B give "Remote Data Channel Capture (A,
        // B)".
        return StringExtensions.format("Remote Data Channel Capture ({0})", StringExtensions.join(", ", encodingNames.toArray(new String[0])));
    }

    public Link getLink() { return _link; }

    public RemoteDataChannelRenderProvider getRenderProvider() { return _renderProvider; }

    public int getStreamIndex() { return _streamIndex; }

    public void initialize(DataChannelCaptureInitializeArgs e) { }

    public void start()
    {
        // Removing before adding keeps repeated start calls from stacking duplicate registrations.
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    public void stop()
    {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }
}
