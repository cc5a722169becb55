package com.talrara.classroom;

import com.melnoto.qhnote.Control.QhDrawType;
import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhPoint;
import com.talrara.heqia.Stub;
import com.talrara.microclasslive.classes.QhMicroClassClient;
import com.talrara.microclasslive.classes.QhPushStreamClient;
import com.talrara.microclasslive.classes.QhStudent;
import com.talrara.microclasslive.classes.QhTeacher;
import com.talrara.microclasslive.socket.QhMicroClassBaseSocket;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other side of a class in a test: a second device running the program's own class socket client (the student's
 * QhMicroClassClient or the teacher's QhPushStreamClient), joined to the room of the stub's class relay.
 */
final class RelayDevice {
    /** The callbacks its client made, in order, each as its name and arguments. */
    final List<Object[]> heard = new CopyOnWriteArrayList<>();
    final QhMicroClassBaseSocket client;

    private RelayDevice(QhMicroClassBaseSocket client) {
        this.client = client;
    }

    /** A student's device that logs in to the room of this guid once connected. */
    static RelayDevice student(String guid, String id, String name) {
        QhMicroClassClient c = new QhMicroClassClient();
        RelayDevice d = new RelayDevice(c);
        c.registerCmdListner(d.listener(QhMicroClassClient.IQhMicroClassCmdListner.class));
        QhStudent me = new QhStudent();
        me.Id = id;
        me.Name = name;
        me.Group = "abcd";
        return d.connect(() -> c.SendPageRequestCmd(guid, me));
    }

    /** A teacher's device that logs in to the room of this guid once connected. */
    static RelayDevice teacher(String guid, String id, String name) {
        QhPushStreamClient c = new QhPushStreamClient();
        RelayDevice d = new RelayDevice(c);
        c.registerPushCmdListner(d.listener(QhPushStreamClient.IQhPushCmdListner.class));
        QhTeacher me = new QhTeacher();
        me.Id = id;
        me.Name = name;
        return d.connect(() -> c.SendPagePushCmd(guid, me));
    }

    QhPushStreamClient teacher() {
        return (QhPushStreamClient) client;
    }

    QhMicroClassClient student() {
        return (QhMicroClassClient) client;
    }

    /** How many times its client called back with this name. */
    int count(String callback) {
        return (int) heard.stream().filter(c -> c[0].equals(callback)).count();
    }

    /** Whether its client called back with this name and this first argument. */
    boolean heard(String callback, Object first) {
        return heard.stream().anyMatch(c -> c[0].equals(callback) && ((Object[]) c[1]).length > 0 && first.equals(((Object[]) c[1])[0]));
    }

    /** The arguments of the last call back with this name. */
    Object[] last(String callback) {
        Object[] found = null;
        for (Object[] c : heard) if (c[0].equals(callback)) found = (Object[]) c[1];
        return found;
    }

    /** A stroke of this many points across the page, as a pen draws one. */
    static QhNoteLine stroke(int points) {
        QhNoteLine line = new QhNoteLine(0xFF0000FF, 1, QhDrawType.TouchPen);
        for (int i = 0; i < points; i++) line.AddPoint(new QhPoint(100 + i * 20, 200 + i * 10, 0.5f));
        return line;
    }

    void close() {
        client.closeSocket();
    }

    private RelayDevice connect(Runnable login) {
        client.setFConnectListner(new QhMicroClassBaseSocket.IQhMicroConnectListner() {
            @Override
            public void OnConnected() {
                login.run();
            }

            @Override
            public void OnDisConnected() {
                heard.add(new Object[] {"OnDisConnected", new Object[0]});
            }
        });
        client.connect("127.0.0.1", Stub.start().relayPort());
        return this;
    }

    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "device";
            heard.add(new Object[] {m.getName(), args == null ? new Object[0] : args});
            return null;
        }));
    }
}
