/*
 * Checks how IjkMediaError looks up error codes. Listed negative codes resolve to named entries.
 * Unlisted or positive codes give null from explain and a bare UNKNOWN label from describe. The
 * network check rejects non-network codes and the end-of-file code.
 */
package tv.danmaku.ijk.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IjkMediaErrorTest {

    @Test
    public void listedAndUnlistedCodes() {
        assertEquals("ETIMEDOUT", IjkMediaError.explain(-110).name);
        assertNull(IjkMediaError.explain(-3));
        assertNull(IjkMediaError.explain(110));
        assertEquals("ECONNREFUSED(-111): Connection refused", IjkMediaError.describe(-111));
        assertEquals("UNKNOWN(0): No error code provided", IjkMediaError.describe(0));
        assertEquals("UNKNOWN(-3)", IjkMediaError.describe(-3));
        assertTrue(IjkMediaError.isNetworkRelated(-104));
        assertFalse(IjkMediaError.isNetworkRelated(-13));
        assertFalse(IjkMediaError.isNetworkRelated(IjkMediaError.AVERROR_EOF));
        assertFalse(IjkMediaError.isNetworkRelated(-3));

        // The test expects that overwriting a slot of the returned array leaves what the next
        // getTable call returns unchanged.
        IjkMediaError.Entry[] table = IjkMediaError.getTable();
        table[0] = null;
        assertEquals("UNKNOWN", IjkMediaError.getTable()[0].name);
    }
}
