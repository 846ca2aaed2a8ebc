/*
 * Checks JsonUtil.Validator on maps: the OnlineValidator's rules for top-level and nested keys,
 * and, through accepts, each StrType against one string it must take and one it must refuse.
 */
package braralor.com.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braralor.com.utils.JsonUtil.ElemReq;
import braralor.com.utils.JsonUtil.StrType;

import braralor.com.beaconconfig.TestHost;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    @Rule
    public final TestHost host = new TestHost();


    @Test
    public void onlineValidatorChecksANestedObjectByItsOwnList() {
        JsonUtil.Validator v = new JsonUtil().OnlineValidator;
        // A map under user is checked against its own list, which a name string passes. At the top
        // level, name passes as a number but not as a string, and an empty user map fails.
        assertTrue(v.IsValid(Map.of("user", Map.of("name", "bob"))));
        assertTrue(v.IsValid(Map.of("name", 1.5)));
        assertFalse(v.IsValid(Map.of("user", Map.of())));
        assertFalse(v.IsValid(Map.of("name", "bob")));
    }

    static void accepts(int type, String good, String bad) {
        // A validator with a single rule for key s of the given type; bad may be null for a type
        // that refuses nothing.
        JsonUtil.Validator v = new JsonUtil.Validator(new LinkedList<>(List.of(new ElemReq(true, "s", type))));
        assertTrue(good, v.IsValid(Map.of("s", good)));
        if (bad != null)
            assertFalse(bad, v.IsValid(Map.of("s", bad)));
    }

    @Test
    public void eachStringTypeAcceptsItsOwnKind() {
        accepts(StrType.UUID, "01234567-89ab-cdef-0123-456789abcdef", "01234567-89ab-cdef-456789abcdef");
        accepts(StrType.Mobile, "+1-5550100123", "5550100123");
        accepts(StrType.Email, "user@mail.example", "user.mail.example");
        accepts(StrType.PSW, "pa$$w0rd", "pass word");
        accepts(StrType.ASCII, "hello world!", "h\u00e9llo");
        accepts(StrType.Numeric, "0123", "12a");
        accepts(StrType.Alpha, "abc", "ab1");
        accepts(StrType.All, "any \u00e9 thing", null);
    }
}
