// Stands in for the class stroke server: joins a room's teacher and students over QhMicroClassBaseSocket frames.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A frame is a 4-byte command flag (its first byte is the key), the body length as a big-endian
 * int, and the body; a length over MAX_BODY drops the connection, as the clients do. In a body a
 * string is its UTF-8 byte count as an int and those bytes, a boolean one byte (g.a.a.StreamHelper).
 * The teacher logs in with PagePush (room guid, id, name), a student with PageRequest (room guid,
 * id, name, group). Every other frame goes, in the order received, to the others in the room; the
 * frames that make the current page are kept and replayed to a student who joins late, until the
 * room empties.
 */
public class ClassRelay {
    static final int MAX_BODY = 20480;
    static final int IMAGE_RES = 0x02, PAGE_DATA = 0x03, LINE_DATA = 0x04, PAGE_COLOR = 0x07, TURN_PAGE = 0x10,
            CLEAR = 0x11, UNDO = 0x12, REDO = 0x13, END = 0x14, NEW_PAGE = 0x15, START = 0x16, RESET = 0x17,
            PAGE_REQUEST = 0x21, PAGE_PUSH = 0x23, META_PUSH = 0x25;
    static final byte[] CLASS_INFO = {0x08, 0x08, (byte) 0xfe, (byte) 0xf8};
    static final byte[] STUDENT_INFO = {0x30, 0x30, (byte) 0xfc, (byte) 0xf0};
    static final byte[] USER_LOGIN = {0x31, 0x21, (byte) 0xff, (byte) 0xf1};
    static final byte[] USER_LOGOUT = {0x32, 0x22, (byte) 0xff, (byte) 0xf2};

    private final ServerSocket server;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Set<Member> members = ConcurrentHashMap.newKeySet();

    private static class Room {
        Member teacher;
        final List<Member> members = new ArrayList<>();
        final List<byte[]> page = new ArrayList<>();
        int status; // QhLiveClassStatus: 0 ready, 1 in progress, 2 ended
    }

    private static class Member {
        final Socket socket;
        final OutputStream out;
        Room room;
        String id = "", name = "", group = "";

        Member(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private ClassRelay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static ClassRelay start(int port) throws IOException {
        ClassRelay r = new ClassRelay(port);
        Thread t = new Thread(r::accept, "ClassRelay-accept");
        t.setDaemon(true);
        t.start();
        return r;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The ids of the users now in the room of this guid. */
    public List<String> online(String guid) {
        Room room;
        synchronized (rooms) {
            room = rooms.get(guid);
        }
        List<String> ids = new ArrayList<>();
        if (room != null) {
            synchronized (room) {
                for (Member m : room.members)
                    ids.add(m.id);
            }
        }
        return ids;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Member m : members)
            m.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Member m = new Member(s);
                members.add(m);
                Thread t = new Thread(() -> serve(m), "ClassRelay-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Member m) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(m.socket.getInputStream()));
            while (true) {
                byte[] flag = new byte[4];
                in.readFully(flag);
                int len = in.readInt();
                if (len < 0 || len > MAX_BODY)
                    break;
                byte[] body = new byte[len];
                in.readFully(body);
                handle(m, flag, body);
            }
        } catch (IOException ignored) {
        } finally {
            leave(m);
            m.close();
            members.remove(m);
        }
    }

    private void handle(Member m, byte[] flag, byte[] body) throws IOException {
        int key = flag[0];
        if (key == PAGE_PUSH || key == PAGE_REQUEST) {
            if (m.room != null)
                return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            String guid = readString(in);
            m.id = readString(in);
            m.name = readString(in);
            if (key == PAGE_REQUEST)
                m.group = readString(in);
            join(m, guid, key == PAGE_PUSH);
            return;
        }
        Room room = m.room;
        if (room == null)
            return;
        byte[] frame = frame(flag, body);
        synchronized (room) {
            keep(room, key, frame);
            for (Member o : room.members) {
                if (o != m)
                    o.send(frame);
            }
        }
    }

    private void join(Member m, String guid, boolean teacher) throws IOException {
        Room room;
        synchronized (rooms) {
            room = rooms.computeIfAbsent(guid, g -> new Room());
        }
        synchronized (room) {
            m.room = room;
            if (room.members.isEmpty()) {
                // the class of an emptied room is over: the teacher's client begins the next one ready, on a blank page
                room.page.clear();
                room.status = 0;
            }
            if (!teacher)
                m.send(classInfo(room));
            for (Member o : room.members) {
                m.send(frame(USER_LOGIN, stringBody(o.id)));
                o.send(frame(USER_LOGIN, stringBody(m.id)));
            }
            room.members.add(m);
            if (teacher) {
                room.teacher = m;
            } else {
                for (byte[] f : room.page)
                    m.send(f);
            }
            if (room.teacher != null)
                room.teacher.send(studentInfo(room));
        }
    }

    private void leave(Member m) {
        Room room = m.room;
        if (room == null)
            return;
        synchronized (room) {
            room.members.remove(m);
            if (room.teacher == m)
                room.teacher = null;
            try {
                for (Member o : room.members)
                    o.send(frame(USER_LOGOUT, stringBody(m.id)));
                if (room.teacher != null)
                    room.teacher.send(studentInfo(room));
            } catch (IOException ignored) {
            }
        }
    }

    /** Keeps the frames a late student needs to see the current page, dropping what a later frame undoes. */
    private static void keep(Room room, int key, byte[] frame) {
        switch (key) {
            case NEW_PAGE:
            case PAGE_DATA:
            case RESET:
                room.page.removeIf(f -> f[0] != META_PUSH);
                room.page.add(frame);
                break;
            case TURN_PAGE:
            case CLEAR:
                room.page.removeIf(f -> f[0] == LINE_DATA || f[0] == UNDO || f[0] == REDO);
                break;
            case IMAGE_RES:
                // body: chunk count, chunk index (from 1), data
                if (frame.length >= 16 && frame[12] == 0 && frame[13] == 0 && frame[14] == 0 && frame[15] == 1)
                    room.page.removeIf(f -> f[0] == IMAGE_RES);
                room.page.add(frame);
                break;
            case LINE_DATA:
            case UNDO:
            case REDO:
            case PAGE_COLOR:
                room.page.add(frame);
                break;
            case META_PUSH:
                room.page.removeIf(f -> f[0] == META_PUSH);
                room.page.add(frame);
                break;
            case START:
                room.status = 1;
                break;
            case END:
                room.status = 2;
                break;
        }
    }

    /** QhLiveClass.FromStream: title, memo, teacher flag (+ id, name), start, end, status, back color. */
    private static byte[] classInfo(Room room) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bs);
        writeString(out, "");
        writeString(out, "");
        out.writeBoolean(room.teacher != null);
        if (room.teacher != null) {
            writeString(out, room.teacher.id);
            writeString(out, room.teacher.name);
        }
        out.writeLong(System.currentTimeMillis());
        out.writeLong(System.currentTimeMillis());
        out.writeInt(room.status);
        out.writeInt(0xFFFFFF);
        return frame(CLASS_INFO, bs.toByteArray());
    }

    /** QhStudent.FromStream records (id, name, group) of the students in the room. */
    private static byte[] studentInfo(Room room) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bs);
        for (Member o : room.members) {
            if (o == room.teacher)
                continue;
            writeString(out, o.id);
            writeString(out, o.name);
            writeString(out, o.group);
        }
        return frame(STUDENT_INFO, bs.toByteArray());
    }

    private static byte[] stringBody(String s) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        writeString(new DataOutputStream(bs), s);
        return bs.toByteArray();
    }

    static byte[] frame(byte[] flag, byte[] body) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bs);
        out.write(flag);
        out.writeInt(body.length);
        out.write(body);
        return bs.toByteArray();
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }
}
