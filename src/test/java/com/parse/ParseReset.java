package com.parse;

/** Lets each test's new application initialize Parse again in the same class loader. */
public class ParseReset {
    public static void reset() {
        // What Parse.destroy() does, less stopping the offline queue, which fails under the host.
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
