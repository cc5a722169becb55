/*
 * Tests HqWebApiBase: that Encrypt and Decrypt with the same key undo each other, and how replies
 * from the Stub server reach a caller. A reply with Result false passes its ErrorMsg and null data
 * to the callback. RetCode 401 calls OnNeedLogon. AppDriver is used only for its waitFor polling.
 */
package com.talrara.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.core.enterprises.HqEnterprise;
import com.talrara.heqia.os.HqPlatformCore;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HqWebApiBaseTest {
    @Test
    public void encryptAndDecryptAreInverse() {
        // The text is shaped like a request and holds non-ASCII characters, so the round trip also
        // covers multi-byte text.
        String plain = "m=User&f=Login&a={\"name\":\"李明\"}&t=";
        String sealed = HqWebApiBase.Companion.Encrypt("YOUR_DEFAULT_API_KEY", plain);
        // A sealed text equal to the plain one would mean Encrypt left it unchanged.
        assertNotEquals(plain, sealed);
        assertEquals(plain, HqWebApiBase.Companion.Decrypt("YOUR_DEFAULT_API_KEY", sealed));
    }

    /** A reply with Result false hands its ErrorMsg to the callback, with no data. */
    @Test
    public void refusedReplyPassesItsMessage() {
        Stub.start();
        List<Object> got = new ArrayList<>();
        // The stub server knows no enterprise with code 000000, so it refuses the call.
        HqPlatformCore.Companion.GetSettingsByCode("000000", (HqEnterprise ent, String err) -> {
            got.add(ent);
            got.add(err);
            return kotlin.Unit.INSTANCE;
        });
        // Both the data and the error are added, so a size of 2 means the callback ran once.
        assertTrue(new AppDriver().waitFor(5000, () -> got.size() == 2));
        assertNull(got.get(0));
        assertEquals("企业代码不存在", got.get(1));
    }

    /** RetCode 401 (an unknown token) makes the provider ask for a new logon. */
    @Test
    public void unknownTokenAsksForLogon() {
        Stub.start();
        boolean[] needLogon = {false};
        // An anonymous subclass overrides OnNeedLogon to record the call, since the test has no
        // app to log on again.
        HqWebApiBase api = new HqWebApiBase(Stub.url() + "/api/?", "YOUR_DEFAULT_API_KEY") {
            @Override
            public void OnNeedLogon() {
                needLogon[0] = true;
            }
        };
        // GetFriends is called with no arguments and an empty callback; only the OnNeedLogon call
        // is checked.
        api.CallWebApi("User", "GetFriends", null, String.class, (Object data, String err) -> kotlin.Unit.INSTANCE);
        assertTrue(new AppDriver().waitFor(5000, () -> needLogon[0]));
    }
}
