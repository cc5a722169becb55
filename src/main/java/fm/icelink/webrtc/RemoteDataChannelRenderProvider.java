/*
 * Encodes outgoing data-channel frames with a packetizer codec and sends the resulting RTP packets
 * on a link's stream. The codec is created once from the registration; if creation fails it stays
 * null and render sends nothing. RTCP packets queued by the remote capture provider are held under
 * a lock. At the start of each render they are fed to the codec, ahead of encoding.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteDataChannelRenderProvider extends DataChannelRenderProvider
{
	private Conference _conference;
    private StreamFormat _format;
    private Link _link;
    private DataChannelRegistration _registration;
    private Stream _stream;
    private ArrayList<RTCPPacket> _rtcpPackets;
    /**
     * Guards _rtcpPackets, which enqueueRtcpPackets and dequeueRtcpPackets may reach from
     * different callers.
     */
    private Object _rtcpPacketsLock;
    private DataChannelCodec _codec;

    public RemoteDataChannelRenderProvider(Conference conference, Link link, Stream stream, StreamFormat format, DataChannelRegistration registration)
    {
        _rtcpPackets = new ArrayList<RTCPPacket>();
        _rtcpPacketsLock = new Object();

        setConference(conference);
        setLink(link);
        setStream(stream);
        setFormat(format);
        setRegistration(registration);

        final DataChannelRegistration effectiveRegistration = registration;

        Log.infoFormat("Creating data-channel encoder/packetizer: {0}", effectiveRegistration.getKey());
        try {
            // A failure is logged and leaves _codec null, which render and destroy both check for.
            _codec = effectiveRegistration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
        } catch (Exception exception) {
            Log.error(StringExtensions.format("Could not create data-channel encoder/packetizer: {0}", effectiveRegistration.getKey()), exception);
        }
    }

    private void setConference(Conference conference)
    {
        _conference = conference;
    }

    private void setFormat(StreamFormat format)
    {
        _format = format;
    }

    private void setLink(Link link)
    {
        _link = link;
    }

    private void setRegistration(DataChannelRegistration registration)
    {
        _registration = registration;
    }

    private void setStream(Stream stream)
    {
        _stream = stream;
    }

    public RTCPPacket[] dequeueRtcpPackets()
    {
        RTCPPacket[] packets;
        synchronized (_rtcpPacketsLock) {
            // Copying and clearing under one lock means a packet enqueued meanwhile is neither
            // lost nor returned twice.
            packets = _rtcpPackets.toArray(new RTCPPacket[0]);
            _rtcpPackets.clear();
        }
        return packets;
    }

    public void destroy()
    {
        if (_codec != null) {
            Log.infoFormat("Destroying data-channel encoder/packetizer: {0}", _codec.getKey());
            try {
                _codec.destroyInternal();
            } catch (Exception exception) {
                Log.error(StringExtensions.format("Could not destroy data-channel encoder/packetizer: {0}", _codec.getKey()), exception);
            }
        }
    }

    public void enqueueRtcpPackets(RTCPPacket[] packets)
    {
        synchronized (_rtcpPacketsLock) {
            ArrayListExtensions.addRange(_rtcpPackets, packets);
        }
    }

    public Conference getConference() { return _conference; }

    public StreamFormat getFormat() { return _format; }

    public Link getLink() { return _link; }

    public DataChannelRegistration getRegistration() { return _registration; }

    public Stream getStream() { return _stream; }

    public void initialize(DataChannelRenderInitializeArgs e) { }

    public int render(DataChannelBuffer frame)
    {
        int bytesSent = 0;

        try {
            // Queued RTCP is drained even when there is no codec, in which case it is discarded.
            final RTCPPacket[] rtcpPackets = dequeueRtcpPackets();

            if (rtcpPackets != null && _codec != null) {
                _codec.processRTCP(rtcpPackets);
            }

            if (_codec != null) {
                final byte[] encodedData = _codec.encodeInternal(frame);

                if (encodedData != null) {
                    RTPPacket[] rtpPackets = _codec.packetize(encodedData, frame);

                    if (rtpPackets != null) {
                        for (RTPPacket packet : rtpPackets) {
                            final int packetBytesSent = getLink().sendRTP(getStream(), getFormat(), packet);
                            // Counts payload bytes only, e.g. three packets sent at 120 bytes each
                            // with 20 extra bytes per packet give 3 * (120 - 20) = 300.
                            bytesSent += packetBytesSent - _codec.getExtraByteCount();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Log.error("Could not render remote data channel frame.", exception);
            // -1 signals failure, while 0 covers a missing codec or nothing encoded.
            return -1;
        }

        return bytesSent;
    }
}
