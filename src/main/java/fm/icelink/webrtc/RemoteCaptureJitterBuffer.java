/*
 * Reorders incoming RTP packets by sequence number and releases them once the buffered span
 * exceeds a target length. The span is measured in RTP timestamp units and converted to
 * milliseconds. Callers push packets as they arrive and pull to receive every packet that has
 * fallen far enough behind the newest one. pull records the last sequence number it handed out,
 * and push uses it to reject packets that arrive after their turn. Each such late packet may grow
 * the target length by 10 ms, up to the maximum and at most once per interval, while 32-bit
 * timestamps are widened with a rollover counter so spans stay correct across wraparound.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.DoubleFunction;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.icelink.CompareResult;
import fm.icelink.RTPPacket;
import fm.icelink.Sort;

import java.util.ArrayList;

class RemoteCaptureJitterBuffer
{
	/**
	 * Kept sorted by sequence number after every push, so index 0 is the next packet to release
	 * and the last entry bounds the span.
	 */
	private ArrayList<RTPPacket> _buffer;
    private int _clockRate;
    private int _length;
    /**
     * Stays -1 until the first pull releases a packet, and while it is -1 push accepts every
     * packet.
     */
    private int _lastReturnedSequenceNumber;
    /**
     * -1 means no increase has happened yet, which lets the first late packet grow the length at
     * once.
     */
    private long _lastIncreaseTimestamp;
    private int _increaseMillis;
    private int _maxLength;
    private int _minIncreaseInterval;
    private int _minLength;
    private String _name;
    private long _timestampRolloverCounter;
    /**
     * Highest 32-bit timestamp seen within the current rollover period; -1 until getLongTimestamp
     * first runs.
     */
    private long _highestTimestamp;

    public RemoteCaptureJitterBuffer(String name, int clockRate, int length, int maxLength)
    {
        _buffer = new ArrayList<RTPPacket>();
        _lastReturnedSequenceNumber = -1;
        _lastIncreaseTimestamp = -1;
        _increaseMillis = 10;
        // 10,000,000 in the units DateExtensions.getTicks returns; canIncreaseLength refuses
        // increases closer together than this.
        _minIncreaseInterval = 10000000;
        _timestampRolloverCounter = 0;
        _highestTimestamp = -1;

        setName(name);
        setLength(length);
        setMaxLength(maxLength);
        setClockRate(clockRate);
    }

    private boolean canIncreaseLength()
    {
        boolean canIncreaseLength = false;
        if (_lastIncreaseTimestamp == -1 || DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastIncreaseTimestamp > _minIncreaseInterval) {
            canIncreaseLength = true;
        }
        return canIncreaseLength;
    }

    private CompareResult compareSequenceNumbers(RTPPacket left, RTPPacket right)
    {
        // Only the sign of the delta is used, so the sort orders packets by a wraparound-aware
        // sequence comparison.
        int difference = RTPPacket.getSequenceNumberDelta(left.getSequenceNumber(), right.getSequenceNumber());
        CompareResult result;
        if (difference > 0) {
            result = CompareResult.Positive;
        }
        else if (difference < 0) {
            result = CompareResult.Negative;
        }
        else {
            result = CompareResult.Equal;
        }
        return result;
    }

    private int getDeltaMillis()
    {
        int deltaMillis;
        if (ArrayListExtensions.getCount(_buffer) == 0) {
            // Returning -1 for an empty buffer stops pull's loop whenever the length is not
            // negative.
            deltaMillis = -1;
        }
        else {
            // Span from the oldest to the newest buffered packet, e.g. timestamps 0 and 9000 at a
            // 90000 Hz clock give 9000 * 1000 / 90000 = 100 ms. Both getLongTimestamp calls also
            // update the rollover state.
            deltaMillis = (int)((getLongTimestamp(ArrayListExtensions.getItem(_buffer).get(ArrayListExtensions.getCount(_buffer) - 1).getTimestamp()) - getLongTimestamp(ArrayListExtensions.getItem(_buffer).get(0).getTimestamp())) * 1000 / getClockRate());
        }
        return deltaMillis;
    }

    private long getLongTimestamp(long shortTimestamp)
    {
        long timestamp;

        if (_highestTimestamp == -1) {
            // The first timestamp seen starts period zero and becomes the reference.
            timestamp = shortTimestamp;
            _highestTimestamp = shortTimestamp;
        }
        else {
            long rolloverCounter;
            // 2^31 splits the 32-bit range in half, so a jump of more than half the range in one
            // direction is read as a wrap in the other.
            if (_highestTimestamp < ((long)Integer.MAX_VALUE + 1)) {
                // Don't update the rollover counter here because shortTimestamp may be pre-rollover.
                if (shortTimestamp - _highestTimestamp > ((long)Integer.MAX_VALUE + 1)) {
                    // A value more than 2^31 above a low reference belongs to the previous period.
                    // With the counter at 0, Java's remainder keeps -1, so the result is the value
                    // minus 2^32 and still orders below current values.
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
            // Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2 equals 2^32, one full period of the
            // 32-bit timestamp.
            timestamp = rolloverCounter * (Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2) + shortTimestamp;
        }

        return timestamp;
    }

    private void increaseLength()
    {
        // Grows by _increaseMillis but never past getMaxLength, e.g. 95 with max 100 gives 100,
        // and 100 stays 100.
        final int newLength = MathAssistant.min(getLength() + _increaseMillis, getMaxLength());
        if (newLength != getLength()) {
            Log.infoFormat("Increasing {0} jitter buffer length to {1} ms.", getName(), IntegerExtensions.toString(newLength));
            setLength(newLength);
        }
        // Stamped even when the length was already at its maximum, so the interval check still
        // applies to later attempts.
        _lastIncreaseTimestamp = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    private void setClockRate(int clockRate)
    {
        _clockRate = clockRate;
    }

    private void setLength(int length)
    {
        _length = length;
    }

    private void setMaxLength(int maxLength)
    {
        _maxLength = maxLength;
    }

    private void setMinLength(int minLength)
    {
        _minLength = minLength;
    }

    private void setName(String name)
    {
        _name = name;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public int getLength()
    {
        return _length;
    }

    public int getMaxLength()
    {
        return _maxLength;
    }

    public int getMinLength()
    {
        return _minLength;
    }

    public String getName()
    {
        return _name;
    }

    public RTPPacket[] pull()
    {
        ArrayList<RTPPacket> packets = new ArrayList<RTPPacket>();
        // Releases from the front until the remaining span is at most the target, e.g. with length
        // 50 and a 100 ms span, the oldest packets go until the span is 50 or less.
        while (getDeltaMillis() > getLength()) {
            final RTPPacket packet = ArrayListExtensions.getItem(_buffer).get(0);
            _lastReturnedSequenceNumber = packet.getSequenceNumber();
            packets.add(packet);
            ArrayListExtensions.removeAt(_buffer,0);
        }
        return packets.toArray(new RTPPacket[0]);
    }

    public boolean push(RTPPacket packet)
    {
        boolean accepted;

        // A packet behind the last released one can no longer be played in order. Its lateness is
        // taken as a sign that the buffer is too short, so the length may grow, and the packet is
        // dropped with false.
        if (_lastReturnedSequenceNumber != -1 && RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastReturnedSequenceNumber) < 0) {
            if (canIncreaseLength()) {
                increaseLength();
            }
            accepted = false;
        }
        else {
            _buffer.add(packet);
            RemoteCaptureJitterBuffer owner = this;
            // The whole list is re-sorted on each insert, so out-of-order arrivals land in place
            // before pull reads the ends.
            Sort.quickSort(_buffer, new DoubleFunction<RTPPacket, RTPPacket, CompareResult>() {
                @Override
                public CompareResult invoke(RTPPacket left, RTPPacket right) {
                    CompareResult compareResult = null;
                    try {
                        compareResult = owner.compareSequenceNumbers(left, right);
                    } catch (Exception ignored) {
                    }
                    return compareResult;
                }
            });
            accepted = true;
        }

        return accepted;
    }
}
