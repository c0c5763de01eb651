package com.df.logging;

/**
 * Carries the class and method names that DFLogger reports an error under.
 */
public class LoggerInfo {

    final String className;
    final String methodName;

    public LoggerInfo(String user, String schema, String session,
            String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }
}
