/*
 * Checks isNewer on tags with and without a leading v, and on version lists of different lengths.
 */
package org.libsdl.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateVersionTest {

    @Test
    public void onlyLaterTagsAreNewer() {
        assertTrue(UpdateVersion.isNewer("v1.0.1", "1.0.0"));
        assertTrue(UpdateVersion.isNewer("1.1", "1.0.9"));
        // Comparing 1.10 with 1.9 in both directions works only because parts compare as numbers,
        // not as text.
        assertTrue(UpdateVersion.isNewer("v1.10", "1.9"));
        assertTrue(UpdateVersion.isNewer("v2", "1.9.9"));
        assertFalse(UpdateVersion.isNewer("v1.0.0", "1.0.0"));
        assertFalse(UpdateVersion.isNewer("v1.0", "1.0.0"));
        assertFalse(UpdateVersion.isNewer("v1.9", "1.10"));
        assertFalse(UpdateVersion.isNewer("v0.9.9", "1.0.0"));
    }
}
