/*
 * Decides whether a release tag names a later version than the installed one by walking both
 * dot-separated number lists side by side.
 */
package org.libsdl.app;

/** Compares a release tag such as "v1.10" with the installed versionName such as "1.9". */
final class UpdateVersion {
    private UpdateVersion() {}

    /**
     * True only when the tag is a later version than current. A leading "v" on the tag is dropped,
     * the dot-separated parts compare as numbers, and a missing part counts as 0.
     */
    static boolean isNewer(String tag, String current) {
        String[] latest = (tag.startsWith("v") ? tag.substring(1) : tag).split("\\.");
        String[] installed = current.split("\\.");
        for (int i = 0; i < Math.max(latest.length, installed.length); i++) {
            long a = i < latest.length ? Long.parseLong(latest[i]) : 0;
            long b = i < installed.length ? Long.parseLong(installed[i]) : 0;
            // The first differing part decides: "v1.10" against "1.9" stops at index 1 with 10 >
            // 9, so true, while equal lists fall through to false.
            if (a != b) return a > b;
        }
        return false;
    }
}
