package com.parse;

/** Lets each test's new application initialize Parse again in the same class loader. */
public class ParseReset {
    public static void reset() {
        // What Parse.destroy() does, less stopping the offline queue, which fails under the host.
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /** The SDK retries a failed request after 1, 2, 4 and 8 s; this makes the first delay 10 ms. */
    public static void shortRetries() {
        ParseRequest.setDefaultInitialRetryDelay(10);
    }
}
