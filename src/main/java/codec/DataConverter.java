package codec;

import java.io.IOException;

/**
 * Turns the pen data that HqBleService hands to IHqBleListener.OnDataReceived back into the pen's
 * packet: the string holds one char per byte (0..255), so a 7-byte coordinate packet arrives as
 * 7 chars, the length QhBleDrawHandler.sendData2Edit checks.
 */
public class DataConverter {

    public byte[] convertData(String data) throws IOException {
        return data.getBytes("ISO-8859-1");
    }
}
