package com.df.logging;

/**
 * Hands out a new, stateless DFLogger on each call.
 */
public class DFLoggerFactory {

    public static DFLogger getLogger() {
        return new DFLogger();
    }
}
