package com.sf.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {

    @Test
    public void storedDataComesBackAsWritten() throws Exception {
        // A stored login user, long enough that wrapped Base64 would span several lines.
        String stored = new JSONObject().put("uid", "100001").put("name", "Player One")
                .put("token", "7f3c9a1e5b2d48f6a0c4e8b1d3f5a7c9e1b3d5f7a9c1e3b5").put("loginTime", 1700000000000L)
                .put("expiredTime", 2592000).put("accountType", 3).toString();

        String encrypted = CipherUtil.encrypt(stored);

        assertFalse(encrypted.contains(stored));
        assertFalse(encrypted.contains("\n"));
        assertEquals(stored, CipherUtil.decrypt(encrypted));
    }
}
