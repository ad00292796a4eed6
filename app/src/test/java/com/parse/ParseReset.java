/*
 * Clears the static plugin state of ParsePlugins and of the ParseCorePlugins singleton.
 */
package com.parse;

/** Parse keeps static state; a test resets it so the next Application may initialize again. */
public class ParseReset {
    public static void reset() {
        ParsePlugins.reset();
        ParseCorePlugins.getInstance().reset();
    }
}
