/*
 * Base for option sets that a subclass fills with option items and send items from its Init
 * method.
 */
package com.talrara.heqia.base;

import java.util.ArrayList;
import java.util.List;

public abstract class HqBaseOptions {
    private final ArrayList<HqOptionItem> FOptionItems;
    private final ArrayList<HqSendItem> FSendItems;

    public abstract void Init();

    protected final ArrayList<HqOptionItem> getFOptionItems() {
        return this.FOptionItems;
    }

    protected final ArrayList<HqSendItem> getFSendItems() {
        return this.FSendItems;
    }

    public final List<HqOptionItem> getOptionItems() {
        return this.FOptionItems;
    }

    public final List<HqSendItem> getSendItems() {
        return this.FSendItems;
    }

    public HqBaseOptions() {
        this.FOptionItems = new ArrayList();
        this.FSendItems = new ArrayList();
        // Init runs inside this constructor, before any subclass field initializer or constructor
        // body has run. So Init may rely only on the two lists created just above.
        Init();
    }
}
