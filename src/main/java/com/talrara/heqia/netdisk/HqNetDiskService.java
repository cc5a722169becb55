/*
 * Exposes the net-disk core to other components through a bound AIDL stub. Binding runs
 * onStartCommand, which asks HqServiceManager for the platform service and stores it in
 * FPlatformCore once its callback fires. The stub methods forward to the HqNetDiskCore singleton:
 * Init passes the login values to InitRemote, GetFilePagesById turns the core's JSON reply into a
 * base URL and first id for the caller's provider, and OpenFile resolves a node's download URL and
 * hands it to the platform core. A call that finds the singleton null throws NullPointerException
 * via Intrinsics.throwNpe.
 */
package com.talrara.heqia.netdisk;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.talrara.heqia.HqActions;
import com.talrara.heqia.HqServiceManager;
import com.talrara.heqia.base.IHqFilePagesProvider;
import com.talrara.heqia.base.IHqNetDiskCore;
import com.talrara.heqia.base.IHqPlatformCore;
import com.talrara.heqia.netdisk.core.HqCachedDiskNode;
import com.melnoto.fileutils.QhFileUtils;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import org.json.JSONArray;


public final class HqNetDiskService extends Service {
    /**
     * Null until the platform service callback has run; OpenFile checks it and skips the open
     * while it is still null.
     */
    private IHqPlatformCore FPlatformCore;
    private final IHqNetDiskCore.Stub FNetDiskCore = new IHqNetDiskCore.Stub() {
        @Override
        public void GetFilePagesById(String fileId, IHqFilePagesProvider callback) {
            Intrinsics.checkParameterIsNotNull(fileId, "fileId");
            Intrinsics.checkParameterIsNotNull(callback, "callback");
            HqNetDiskCore instance = HqNetDiskCore.Companion.getInstance();
            if (instance == null) {
                Intrinsics.throwNpe();
            }
            // The core answers with two JSON strings; only the ids string supplies the page id,
            // the nums string only picks the empty-id case.
            instance.GetFilePagesById(fileId, new Function2() {
                @Override
                public Object invoke(Object json_ids, Object json_nums) {
                    invoke((String) json_ids, (String) json_nums);
                    return Unit.INSTANCE;
                }

                public final void invoke(String json_ids, String json_nums) {
                    try {
                        CharSequence charSequence = json_ids;
                        // Chosen case: ids empty but nums non-empty reports the base URL with an
                        // empty id. Otherwise ids is parsed as a JSON array and element 0 is used,
                        // e.g. "[\"p1\",\"p2\"]" gives "p1"; when both are empty, control still
                        // reaches the parse.
                        if (charSequence == null || charSequence.length() == 0) {
                            charSequence = json_nums;
                            if (!(charSequence == null || charSequence.length() == 0)) {
                                IHqFilePagesProvider provider = callback;
                                HqNetDiskCore instance = HqNetDiskCore.Companion.getInstance();
                                if (instance == null) {
                                    Intrinsics.throwNpe();
                                }
                                provider.OnGetPages(instance.GetBaseUrl(), "");
                                return;
                            }
                        }
                        // An empty array such as "[]" makes getString(0) throw JSONException,
                        // which leaves through the catch below.
                        String firstId = new JSONArray(json_ids).getString(0);
                        IHqFilePagesProvider provider = callback;
                        HqNetDiskCore instance = HqNetDiskCore.Companion.getInstance();
                        if (instance == null) {
                            Intrinsics.throwNpe();
                        }
                        String baseUrl = instance.GetBaseUrl();
                        if (firstId == null) {
                            Intrinsics.throwNpe();
                        }
                        provider.OnGetPages(baseUrl, firstId);
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                }
            });
        }

        @Override
        public void Init(String baseUrl, String uid, String userToken, String version, String imei) {
            Intrinsics.checkParameterIsNotNull(baseUrl, "BaseUrl");
            Intrinsics.checkParameterIsNotNull(uid, "UId");
            Intrinsics.checkParameterIsNotNull(userToken, "UserToken");
            Intrinsics.checkParameterIsNotNull(version, "Version");
            Intrinsics.checkParameterIsNotNull(imei, "Imei");
            // InitRemote takes uid first, then baseUrl, userToken, imei and version; keep this
            // mapping if either signature changes.
            HqNetDiskCore.Companion.InitRemote(uid, baseUrl, userToken, imei, version);
        }

        @Override
        public void OpenFile(int id) {
            HqNetDiskCore instance = HqNetDiskCore.Companion.getInstance();
            if (instance == null) {
                Intrinsics.throwNpe();
            }
            // An unknown id yields null and the call does nothing.
            HqCachedDiskNode node = instance.FindNodeById(id);
            if (node != null) {
                HqNetDiskCore instance2 = HqNetDiskCore.Companion.getInstance();
                if (instance2 == null) {
                    Intrinsics.throwNpe();
                }
                String downloadUrl = instance2.GetDownloadUrl(node);
                IHqPlatformCore platformCore = HqNetDiskService.this.FPlatformCore;
                if (platformCore != null) {
                    // The extension comes from the node's name, and Uri.encode escapes reserved
                    // characters such as ':' and '/', so the URL reaches the platform core as a
                    // single encoded component.
                    platformCore.HandleFileClick(QhFileUtils.getExtensionName(node.getName()), Uri.encode(downloadUrl));
                }
            }
        }
    };

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public IBinder onBind(Intent intent) {
        // Clients only bind, so the platform core is requested here as a start command would.
        onStartCommand(intent, 0, 0);
        return FNetDiskCore;
    }

    /**
     * The platform core is requested on each start command (and bind) and set later by the callback.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        HqServiceManager instance = HqServiceManager.getInstance();
        if (instance == null) {
            Intrinsics.throwNpe();
        }
        // The callback may fire after this method returns, so FPlatformCore can still be null
        // meanwhile; each callback overwrites the field with the core it receives.
        instance.GetService(this, HqActions.Companion.getHEQIA_PLATFORM_SERVICE(), IHqPlatformCore.class, new Function1() {
            @Override
            public Object invoke(Object obj) {
                invoke((IHqPlatformCore) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(IHqPlatformCore core) {
                Intrinsics.checkParameterIsNotNull(core, "core");
                FPlatformCore = core;
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }
}
