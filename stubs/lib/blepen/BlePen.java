// Stand-in for the BLE pen device and its SDK: the pens in range, the link to one pen and the packets it sends; a test or the start feeds it.
package blepen;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public final class BlePen {

    /** What the linked pen reports. Called on the thread that feeds the pen. */
    public interface Listener {
        void onLinkChanged(boolean connected);

        /** One coordinate packet as the pen sends it: 7 bytes, only the first has its top bit set. */
        void onPacket(byte[] packet);

        void onPageKey();
    }

    private static final List<BluetoothDevice> inRange = new ArrayList<>();
    private static BluetoothDevice linked;
    private static Listener listener;

    private BlePen() {
    }

    // ---- the SDK side, called by the app

    public static synchronized void setListener(Listener l) {
        listener = l;
    }

    public static synchronized List<BluetoothDevice> scan() {
        return new ArrayList<>(inRange);
    }

    public static synchronized BluetoothDevice getLinkedDevice() {
        return linked;
    }

    /** Links the pen in range with this address, dropping another linked pen first. */
    public static synchronized boolean connect(String address) {
        for (BluetoothDevice pen : inRange) {
            if (pen.getAddress().equals(address)) {
                if (pen != linked) {
                    disconnect();
                    linked = pen;
                    if (listener != null) listener.onLinkChanged(true);
                }
                return true;
            }
        }
        return false;
    }

    public static synchronized void disconnect() {
        if (linked == null) return;
        linked = null;
        if (listener != null) listener.onLinkChanged(false);
    }

    // ---- the pen side, fed by a test or the start (x 0..7422, y 0..10206, pressure 0..1023)

    public static synchronized void switchOn(BluetoothDevice pen) {
        if (!inRange.contains(pen)) inRange.add(pen);
    }

    /** The pen goes off or out of range; a link to it is lost. */
    public static synchronized void switchOff(BluetoothDevice pen) {
        inRange.remove(pen);
        if (pen == linked) disconnect();
    }

    public static void penDown(int x, int y, int pressure) {
        send(true, x, y, pressure);
    }

    public static void point(int x, int y, int pressure) {
        send(true, x, y, pressure);
    }

    public static void penUp(int x, int y) {
        send(false, x, y, 0);
    }

    public static synchronized void turnPage() {
        if (linked != null && listener != null) listener.onPageKey();
    }

    private static synchronized void send(boolean down, int x, int y, int pressure) {
        if (linked == null || listener == null) return;
        byte[] packet = new byte[7];
        packet[0] = (byte) (0x80 | (down ? 0x01 : 0));
        packet[1] = (byte) (y >> 9);
        packet[2] = (byte) ((y >> 2) & 0x7f);
        packet[3] = (byte) (x >> 9);
        packet[4] = (byte) ((x >> 2) & 0x7f);
        packet[5] = (byte) (pressure & 0x7f);
        packet[6] = (byte) (((y & 0x03) << 5) | ((x & 0x03) << 3) | ((pressure >> 7) & 0x07));
        listener.onPacket(packet);
    }
}
