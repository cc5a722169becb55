/*
 * Buffers bytes pushed in by one thread so another can read them; a read into a byte array blocks
 * until the whole requested length is present. addData grows the backing array and wakes waiting
 * readers. read(byte[],int,int) waits for that signal under the shared lock and then copies byte
 * by byte through read(), which also trims consumed bytes from the front. clear discards
 * everything and resets the read position.
 */
package com.talrara.microclasslive.classes;

import java.io.InputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReadFullyStream extends InputStream {

    /**
     * Backing array of unread bytes, which may still start with up to 100 bytes already read; pos
     * indexes the next byte to return.
     */
    private byte[] data = new byte[0];

    private int pos;

    final ReentrantLock lock = new ReentrantLock();
    /**
     * Condition for waking up when new data is appended.
     */
    private final Condition noData = lock.newCondition();

    public void addData(byte[] appendData) {
        try {
            // If interrupted while waiting for the lock, the interrupt flag is restored and the
            // lock is taken uninterruptibly, so the append still happens.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            lock.lock();
        }
        try {
            // Copying into a new array of the combined length keeps the existing bytes ahead of
            // the appended ones, preserving arrival order.
            byte[] newData = new byte[data.length + appendData.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(appendData, 0, newData, data.length, appendData.length);
            data = newData;
            // Wakes every reader blocked in read(byte[],int,int) so each rechecks whether its
            // length is now available.
            noData.signalAll();
        } finally {
            lock.unlock();
        }

    }

    public void clear() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            lock.lock();
        }
        data = new byte[0];
        pos = 0;
        lock.unlock();
    }

    @Override
    public int read() {
        int result = -1;
        if (pos < data.length) {
            result = data[pos++] & 0xFF;
        }
        // Once more than 100 bytes have been consumed, the first 100 are dropped and pos is
        // shifted back; for example, pos 101 in a 500-byte array leaves a 400-byte array with pos
        // 1.
        if (pos > 100) {
            byte[] newData = new byte[data.length - 100];
            System.arraycopy(data, 100, newData, 0, newData.length);
            data = newData;
            pos -= 100;
        }
        return result;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int read(byte[] b, int off, int len) {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {

            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            try {
                // Waits until at least len unread bytes exist, so the loop below fills the whole
                // range. For example, with pos 10, 20 bytes held and len 15, it waits until
                // addData brings the total to 25 or more; await releases the lock meanwhile so
                // addData can proceed.
                while (data.length == 0 || pos + len > data.length) {
                    noData.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int c = read();
            if (c == -1) {
                return -1;
            }
            b[off] = (byte) c;

            int i = 1;
            for (; i < len; i++) {
                c = read();
                if (c == -1) {
                    break;
                }
                b[off + i] = (byte) c;
            }
            return i;
        } finally {
            lock.unlock();
        }
    }
}
