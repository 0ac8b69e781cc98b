package com.pelbevia.log;

import java.util.logging.Level;

/**
 * The logger of the library: trace/debug/info/warn/error with "{}" placeholders,
 * written over java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger jdkLogger;

    Logger(String name) {
        jdkLogger = java.util.logging.Logger.getLogger(name);
    }

    public boolean isTraceEnabled() {
        return jdkLogger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return jdkLogger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return jdkLogger.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return jdkLogger.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return jdkLogger.isLoggable(Level.SEVERE);
    }

    public void trace(String msg) {
        log(Level.FINEST, msg, null, null);
    }

    public void trace(String format, Object arg) {
        log(Level.FINEST, format, new Object[] { arg });
    }

    public void trace(String format, Object arg1, Object arg2) {
        log(Level.FINEST, format, new Object[] { arg1, arg2 });
    }

    public void trace(String format, Object[] args) {
        log(Level.FINEST, format, args);
    }

    public void trace(String msg, Throwable t) {
        log(Level.FINEST, msg, null, t);
    }

    public void debug(String msg) {
        log(Level.FINE, msg, null, null);
    }

    public void debug(String format, Object arg) {
        log(Level.FINE, format, new Object[] { arg });
    }

    public void debug(String format, Object arg1, Object arg2) {
        log(Level.FINE, format, new Object[] { arg1, arg2 });
    }

    public void debug(String format, Object[] args) {
        log(Level.FINE, format, args);
    }

    public void debug(String msg, Throwable t) {
        log(Level.FINE, msg, null, t);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null, null);
    }

    public void info(String format, Object arg) {
        log(Level.INFO, format, new Object[] { arg });
    }

    public void info(String format, Object arg1, Object arg2) {
        log(Level.INFO, format, new Object[] { arg1, arg2 });
    }

    public void info(String format, Object[] args) {
        log(Level.INFO, format, args);
    }

    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, null, t);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null, null);
    }

    public void warn(String format, Object arg) {
        log(Level.WARNING, format, new Object[] { arg });
    }

    public void warn(String format, Object arg1, Object arg2) {
        log(Level.WARNING, format, new Object[] { arg1, arg2 });
    }

    public void warn(String format, Object[] args) {
        log(Level.WARNING, format, args);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, null, t);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null, null);
    }

    public void error(String format, Object arg) {
        log(Level.SEVERE, format, new Object[] { arg });
    }

    public void error(String format, Object arg1, Object arg2) {
        log(Level.SEVERE, format, new Object[] { arg1, arg2 });
    }

    public void error(String format, Object[] args) {
        log(Level.SEVERE, format, args);
    }

    public void error(String msg, Throwable t) {
        log(Level.SEVERE, msg, null, t);
    }

    /** An argument list whose last element is a Throwable left over by the placeholders logs it as the cause. */
    private void log(Level level, String format, Object[] args) {
        if (!jdkLogger.isLoggable(level)) {
            return;
        }
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                && count(format) < args.length) {
            t = (Throwable) args[args.length - 1];
        }
        log(level, format, args, t);
    }

    private void log(Level level, String format, Object[] args, Throwable t) {
        if (!jdkLogger.isLoggable(level)) {
            return;
        }
        String msg = args == null ? format : format(format, args);
        jdkLogger.logp(level, jdkLogger.getName(), null, msg, t);
    }

    private static int count(String format) {
        int n = 0;
        for (int i = format == null ? -1 : format.indexOf("{}"); i >= 0; i = format.indexOf("{}", i + 2)) {
            n++;
        }
        return n;
    }

    /** Fills each "{}" of the format with the next argument; "\{}" stays as "{}". */
    static String format(String format, Object[] args) {
        if (format == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int from = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            if (at > 0 && format.charAt(at - 1) == '\\') {
                sb.append(format, from, at - 1).append("{}");
                from = at + 2;
                continue;
            }
            sb.append(format, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        sb.append(format, from, format.length());
        return sb.toString();
    }
}
