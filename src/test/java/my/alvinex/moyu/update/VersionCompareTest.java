/*
 * Pins compareVersion results. Parts compare as numbers, so 10 beats 9. Only parts both versions
 * have are compared, so 1.0.0 equals 1.0.0.17. null ranks lower, and "default" ranks below 1.0.0.
 */
package my.alvinex.moyu.update;

import static org.junit.Assert.assertEquals;
import static my.alvinex.moyu.util.CommonUtils2.compareVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionCompareTest {
    @Test
    public void comparesNumericPartsBothVersionsHave() {
        assertEquals(-1, compareVersion("1.0.0.17", "1.0.0.18"));
        assertEquals(1, compareVersion("1.10.0", "1.9.5"));
        assertEquals(0, compareVersion("1.0.0", "1.0.0.17"));
        assertEquals(-1, compareVersion(null, "1.0.0.17"));
        assertEquals(1, compareVersion("1.0.0", "default"));
    }
}
