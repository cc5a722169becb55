/*
 * Keeps recently received RTP packets in a fixed-size ring indexed by sequence number and, when a
 * read misses, builds an RTCP generic NACK asking for retransmission. write stores packets and
 * advances the highest extended packet index. read looks a sequence number up and returns the
 * packet if present; otherwise it may fill the holder with a NACK that also flags up to 16
 * following gaps. Two records limit repeats: nacked packet indexes with the time sent, checked
 * against the retransmission timeout, and timestamps already used for a NACK. Separate rollover
 * counters widen 16-bit sequence numbers and 32-bit timestamps.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.MathAssistant;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteCaptureNackBuffer
{
	/**
	 * A packet's slot is its sequence number modulo the array length, so a later packet with the
	 * same remainder takes over the slot.
	 */
	private RTPPacket[] _buffer;
    private int _length;
    private String _name;
    /**
     * Highest extended sequence index written; reads beyond it get neither a packet nor a NACK.
     */
    private long _highestPacketIndex;
    private long _sequenceNumberRolloverCounter;
    private int _highestSequenceNumber;
    private long _timestampRolloverCounter;
    private long _highestTimestamp;
    /**
     * Milliseconds, and 0 until setRetransmissionTimeout is called; at 0, a missing packet can be
     * nacked again on every read.
     */
    private int _retransmissionTimeout;
    /**
     * Timestamps for which a NACK was built; finding a packet removes its own timestamp.
     */
    private ArrayList<Long> _recentTimestampsUsedToNack;

    // PacketSequenceNumberLongs, TimeSentMillis
    private HashMap<Long, Long> _recentNackedPacketIndexes;

    public RemoteCaptureNackBuffer(String name, int length)
    {
        _highestPacketIndex = 0;
        _sequenceNumberRolloverCounter = 0;
        _highestSequenceNumber = -1;
        _timestampRolloverCounter = 0;
        _highestTimestamp = -1;

        setName(name);
        setLength(length);
        _buffer = new RTPPacket[length];
        _recentTimestampsUsedToNack = new ArrayList<Long>();
        _recentNackedPacketIndexes = new HashMap<Long, Long>();
    }

    private long getLongTimestamp(long shortTimestamp)
    {
        long timestamp;

        if (_highestTimestamp == -1) {
            timestamp = shortTimestamp;
            _highestTimestamp = shortTimestamp;
        }
        else {
            long rolloverCounter;
            if (_highestTimestamp < ((long)Integer.MAX_VALUE + 1)) {
                // Don't update the rollover counter here because shortTimestamp may be pre-rollover.
                if (shortTimestamp - _highestTimestamp > ((long)Integer.MAX_VALUE + 1)) {
                    rolloverCounter = (_timestampRolloverCounter - 1) % (Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2);
                }
                else {
                    rolloverCounter = _timestampRolloverCounter;
                    _highestTimestamp = MathAssistant.max(_highestTimestamp, shortTimestamp);
                }
            }
            else if (_highestTimestamp - ((long)Integer.MAX_VALUE + 1) > shortTimestamp) {
                rolloverCounter = (_timestampRolloverCounter + 1) % (Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2);
                _highestTimestamp = shortTimestamp;
                _timestampRolloverCounter = rolloverCounter;
            }
            else {
                rolloverCounter = _timestampRolloverCounter;
                _highestTimestamp = MathAssistant.max(_highestTimestamp, shortTimestamp);
            }
            timestamp = rolloverCounter * (Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2) + shortTimestamp;
        }

        return timestamp;
    }

    private RTPPacket getPacket(long packetIndex)
    {
        // After the slot lookup, the stored packet's 16-bit sequence number must match, so a slot
        // reused by a different packet counts as missing.
        final RTPPacket bufferPacket = _buffer[(int)(packetIndex % ArrayExtensions.getLength(_buffer))];
        RTPPacket packet = null;
        if (bufferPacket != null && bufferPacket.getSequenceNumber() == packetIndex % 65536L) {
            packet = bufferPacket;
        }
        return packet;
    }

    private long getPacketIndex(int sequenceNumberShort)
    {
        long sequenceNumber;

        if (_highestSequenceNumber == -1) {
            sequenceNumber = sequenceNumberShort;
            _highestSequenceNumber = sequenceNumberShort;
        }
        else {
            long rolloverCounter;
            // 32768 is half the 16-bit range, the threshold for reading a jump as a wrap.
            if (_highestSequenceNumber < 32768) {
                // Don't update the rollover counter here because sequenceNumberShort may be pre-rollover.
                if (sequenceNumberShort - _highestSequenceNumber > 32768) {
                    // A number more than 32768 above a low reference comes from before the last
                    // wrap, so it takes the previous counter without changing state.
                    rolloverCounter = (_sequenceNumberRolloverCounter - 1) % (Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2);
                }
                else {
                    rolloverCounter = _sequenceNumberRolloverCounter;
                    _highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumberShort);
                }
            }
            else if (_highestSequenceNumber - 32768 > sequenceNumberShort) {
                // For example, reference 65530 and number 5 give counter + 1, so the index is
                // 65536 + 5 = 65541 and 5 becomes the reference.
                rolloverCounter = (_sequenceNumberRolloverCounter + 1) % (Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2);
                _highestSequenceNumber = sequenceNumberShort;
                _sequenceNumberRolloverCounter = rolloverCounter;
            }
            else {
                rolloverCounter = _sequenceNumberRolloverCounter;
                _highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumberShort);
            }
            // Each counter step adds 65536, one full period of sequence numbers.
            sequenceNumber = rolloverCounter * 65536L + sequenceNumberShort;
        }

        return sequenceNumber;
    }

    private void setLength(int length) { _length = length; }

    private void setName(String name) { _name = name; }

    public int getLength() { return _length; }

    public String getName() { return _name; }

    public int getRetransmissionTimeout() { return _retransmissionTimeout; }

    public RTPPacket read(int sequenceNumber, long timestamp, Holder<RTCPGenericNackPacket> nackPacketHolder)
    {
        // Cleared first so the caller finds a NACK only when this read built one.
        nackPacketHolder.setValue(null);
        final long packetIndex = getPacketIndex(sequenceNumber);

        RTPPacket packet;

        // Make sure the packet index is not in the future.
        if (packetIndex > _highestPacketIndex) {
            // An index past anything written gets no NACK.
            packet = null;
        }
        else {
            packet = getPacket(sequenceNumber);

            if (packet != null) {
                // Once the packet is present, its timestamp no longer blocks NACKs for other
                // packets with that timestamp.
                _recentTimestampsUsedToNack.remove(packet.getTimestamp());
            }
            else {
                // Ticks divided by 10000, the millisecond unit stored in
                // _recentNackedPacketIndexes.
                final long currentTime = DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000;

                // See if we have already issued a NACK for this packet.
                if (_recentNackedPacketIndexes.containsKey(packetIndex)) {
                    final Long timeSent = HashMapExtensions.getItem(_recentNackedPacketIndexes).get(packetIndex);

                    // A NACK sent less than the timeout ago suppresses another one. For example,
                    // with a timeout of 200, a NACK sent 150 ms ago returns null and no new NACK,
                    // while one sent 250 ms ago lets a new one be built.
                    if (timeSent > 0 && currentTime - timeSent < getRetransmissionTimeout()) {
                        return null;
                    }
                }

                // -1 skips the timestamp check; otherwise, while the timestamp is on record, a
                // miss returns null without a NACK.
                if (timestamp != -1) {
                    if (_recentTimestampsUsedToNack.contains(timestamp)) {
                        return packet; // A NACK was already requested for this timestamp.
                    }

                    _recentTimestampsUsedToNack.add(timestamp);
                }

                // Request up to 16 missing packet after and including this one.
                final long packetIndexDelta = _highestPacketIndex - packetIndex;

                nackPacketHolder.setValue(new RTCPGenericNackPacket());
                _recentNackedPacketIndexes.put(packetIndex, currentTime);
                final RTCPFbGenericNack genericNack = new RTCPFbGenericNack();
                genericNack.setPacketId(sequenceNumber);

                // Bit N flags packetIndex + N as lost only when N is below the distance to the
                // highest index. For example, highest 105 and missing 100 give delta 5, so 101 to
                // 104 are checked and 105 is not.
                for (int index = 1; index <= 16; index++) {
                    if (packetIndexDelta > index) {
                    	final RTPPacket deltaPacket = getPacket(packetIndex + index);
                        genericNack.setLostPacketIdPlus(index, deltaPacket == null);
                    }
                }

                nackPacketHolder.getValue().addGenericNACK(genericNack);
            }
        }

        return packet;
    }

    public void setRetransmissionTimeout(int retransmissionTimeout) { _retransmissionTimeout = retransmissionTimeout; }

    public boolean write(RTPPacket packet)
    {
        boolean accepted;

        final int bufferIndex = packet.getSequenceNumber() % ArrayExtensions.getLength(_buffer);
        final RTPPacket existingPacket = _buffer[bufferIndex];

        // A slot holding a packet with a later extended timestamp keeps it, and the incoming one
        // is rejected; an empty slot or an equal or older timestamp is overwritten.
        if (existingPacket != null && getLongTimestamp(existingPacket.getTimestamp()) > getLongTimestamp(packet.getTimestamp())) {
            accepted = false;
        }
        else {
            _buffer[packet.getSequenceNumber() % ArrayExtensions.getLength(_buffer)] = packet;
            // The extended index is computed only for accepted packets, so rejected ones leave the
            // sequence rollover state untouched.
            _highestPacketIndex = Math.max(_highestPacketIndex, getPacketIndex(packet.getSequenceNumber()));
            accepted = true;
        }

        return accepted;
    }
}
