/*
 * Writes an error and its throwable at SEVERE to the java.util.logging logger named by the
 * LoggerInfo class name.
 */
package com.df.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DFLogger {

    public void error(String message, Throwable e, LoggerInfo info) {
        Logger.getLogger(info.className).logp(Level.SEVERE, info.className,
                info.methodName, message, e);
    }
}
