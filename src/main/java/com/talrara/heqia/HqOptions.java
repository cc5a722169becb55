/*
 * Collects option and send items from classes named at runtime, binds them to the user's apps, and
 * hands out only the bound ones. Init loads each named class by reflection and appends what its
 * getOptionItems and getSendItems return to two static lists that every caller shares. InitItems
 * then gives each collected item a matching app and the api key, and the getters keep just the
 * items whose app is set. Init has to come before InitItems, since InitItems only visits items
 * already collected.
 */
package com.talrara.heqia;

import com.talrara.heqia.base.HqAppBase;
import com.talrara.heqia.base.HqOptionItem;
import com.talrara.heqia.base.HqSendItem;
import com.talrara.heqia.base.HqUserApp;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class HqOptions {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Static shortcuts that forward to the Companion, so callers need not go through
     * HqOptions.Companion.
     */
    public static void init(String... clazz) { Companion.Init(clazz); }
    public static void InitItems(List<HqUserApp> userapps, String apikey) { Companion.InitItems(userapps, apikey); }
    public static List<HqOptionItem> getOptionItems() { return Companion.getOptionItems(); }
    public static List<HqSendItem> getSendItems() { return Companion.getSendItems(); }
    /**
     * Shared by every caller and only ever appended to; nothing here clears them.
     */
    private static final ArrayList<HqOptionItem> FOptionItems = new ArrayList<>();
    private static final ArrayList<HqSendItem> FSendItems = new ArrayList<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * All failures are swallowed: an unknown class, a class that cannot be instantiated or a
         * missing method just adds nothing.
         */
        private final void LoadItems(String className) {
            Class<?> clazz;
            Object instance;
            try {
                Class<?> loadedClass = Class.forName(className);
                clazz = loadedClass;
                // Needs an accessible no-argument constructor; otherwise the outer catch skips the
                // whole class.
                instance = loadedClass.newInstance();
                try {
                    Method method = clazz.getMethod("getOptionItems");
                    if (method != null) {
                        // The cast does not check element types, so whatever the list holds is
                        // added to the option items as it is.
                        List list = (List) method.invoke(instance);
                        if (list != null) {
                            Companion.getFOptionItems().addAll(list);
                        }
                    }
                } catch (Exception unused) {
                }
                // A separate try means a failure in getSendItems keeps the option items already
                // added above.
                try {
                    Method method = clazz.getMethod("getSendItems");
                    if (method != null) {
                        List list = (List) method.invoke(instance);
                        if (list != null) {
                            Companion.getFSendItems().addAll(list);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            } catch (Exception unused) {
                return;
            }
        }

        private final ArrayList<HqOptionItem> getFOptionItems() {
            return HqOptions.FOptionItems;
        }

        private final ArrayList<HqSendItem> getFSendItems() {
            return HqOptions.FSendItems;
        }

        /**
         * Items accumulate across calls; naming the same class twice, in one call or in two, adds
         * its items twice.
         */
        public final void Init(String... clazz) {
            Intrinsics.checkParameterIsNotNull(clazz, "clazz");
            for (String className : clazz) {
                Companion.LoadItems(className);
            }
        }

        /**
         * Binds each item to the first user app whose application identify passes the Intrinsics.areEqual check
         * against the item's app id, and gives every item apikey. Each call replaces earlier
         * bindings.
         */
        public final void InitItems(List<HqUserApp> userapps, String apikey) {
            Object match;
            Intrinsics.checkParameterIsNotNull(userapps, "userapps");
            Intrinsics.checkParameterIsNotNull(apikey, "apikey");
            for (HqOptionItem hqOptionItem : getFOptionItems()) {
                Iterator<HqUserApp> it = userapps.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        match = null;
                        break;
                    }
                    Object next = it.next();
                    HqAppBase application = ((HqUserApp) next).getApplication();
                    // A user app with no application throws here and stops the binding partway, so
                    // items after it keep their old bindings.
                    if (application == null) {
                        Intrinsics.throwNpe();
                    }
                    if (Intrinsics.areEqual(application.getIdentify(), hqOptionItem.getAppId())) {
                        match = next;
                        break;
                    }
                }
                // Example: items A with app id "x" and B with "y" against user apps whose
                // identifies are only "x" gives A that app and B null, so getOptionItems later
                // returns just A.
                HqUserApp hqUserApp = (HqUserApp) match;
                hqOptionItem.setTheApp(hqUserApp != null ? hqUserApp.getApplication() : null);
                // The api key is set even on items left without an app.
                hqOptionItem.setApiKey(apikey);
            }
            for (HqSendItem hqSendItem : getFSendItems()) {
                Iterator<HqUserApp> it = userapps.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        match = null;
                        break;
                    }
                    Object next = it.next();
                    HqAppBase application = ((HqUserApp) next).getApplication();
                    if (application == null) {
                        Intrinsics.throwNpe();
                    }
                    if (Intrinsics.areEqual(application.getIdentify(), hqSendItem.getAppId())) {
                        match = next;
                        break;
                    }
                }
                HqUserApp hqUserApp = (HqUserApp) match;
                hqSendItem.setTheApp(hqUserApp != null ? hqUserApp.getApplication() : null);
                hqSendItem.setApiKey(apikey);
            }
        }

        /**
         * Builds a new list on each call, so callers cannot change the shared list through it.
         */
        public final List<HqOptionItem> getOptionItems() {
            Iterable<HqOptionItem> fOptionItems = getFOptionItems();
            Collection arrayList = new ArrayList();
            for (Object next : fOptionItems) {
                if (((HqOptionItem) next).getTheApp() != null) {
                    arrayList.add(next);
                }
            }
            return (List) arrayList;
        }

        /**
         * Same filter as getOptionItems: send items with no bound app are left out.
         */
        public final List<HqSendItem> getSendItems() {
            Iterable<HqSendItem> fSendItems = getFSendItems();
            Collection arrayList = new ArrayList();
            for (Object next : fSendItems) {
                if (((HqSendItem) next).getTheApp() != null) {
                    arrayList.add(next);
                }
            }
            return (List) arrayList;
        }
    }
}
