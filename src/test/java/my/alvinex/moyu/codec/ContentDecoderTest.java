package my.alvinex.moyu.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentDecoderTest {
    /** Text that is not Base64 never throws but fails the JSON parse, so the list reports 1002. */
    @Test
    public void decodesBase64AndRejectsOtherText() {
        assertEquals("{\"VersionList\":[]}", ContentDecoder.decode("eyJWZXJzaW9uTGlzdCI6W119\n"));
        for (String bad : new String[] {"{\"VersionList\":[]}", "a"}) {
            try {
                new JSONObject(ContentDecoder.decode(bad));
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }
}
