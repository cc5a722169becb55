/*
 * Turns location IQs of query in jabber:iq:location into ordered broadcasts within this app's
 * package. The IQ type is chosen by the constructor, and the broadcast action is chosen by the
 * type of each request. The whole IQ travels as the object extra, and no reply is returned.
 */
package com.talrara.heqia.msgcenter.qhtalk.handler;

import android.content.Intent;

import com.talrara.heqia.msgcenter.qhtalk.db.ChatMsgDao;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhLocationIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public class LocationIQHandler implements IQRequestHandler {

    private QhTalkService context;
    private ChatMsgDao msgDao;
    private IQ.Type type;

    /**
     * The type argument lets one class be registered once for get and once for set, because Smack
     * matches handlers on element, namespace and type.
     */
    public LocationIQHandler(QhTalkService context, IQ.Type type) {
        this.context = context;
        this.msgDao = new ChatMsgDao(this.context);
        this.type = type;
    }

    @Override
    public String getElement() {
        return "query";
    }

    @Override
    public Mode getMode() {
        return Mode.async;

    }

    @Override
    public String getNamespace() {
        return "jabber:iq:location";
    }

    @Override
    public IQ.Type getType() {
        return type;
    }

    @Override
    public IQ handleIQRequest(IQ request) {
        QhLocationIQ iq = (QhLocationIQ) request;
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        // A get request gives qhtalk_location_get and a set request gives qhtalk_location_set. Any
        // other type leaves the intent without an action, and it is still broadcast.
        if (iq.getType() == IQ.Type.get) {
            intent.setAction("qhtalk_location_get");
        } else if (iq.getType() == IQ.Type.set) {
            intent.setAction("qhtalk_location_set");
        }
        // For this putExtra call to compile, QhLocationIQ must be Parcelable or Serializable, so
        // receivers get the IQ object itself rather than separate fields.
        intent.putExtra("object", iq);
        context.sendOrderedBroadcast(intent, null);
        return null;
    }

}
