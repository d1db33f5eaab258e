/*
 * Wraps one SLF4J logger per class. The varargs methods check the level before calling format, so
 * arguments are never formatted for a level that is off. The Throwable and CharSequence overloads
 * pass their text straight to SLF4J without formatting.
 */
package net.evdebex.vsp.acs.client.common.utils;

import java.util.Arrays;
import java.util.IllegalFormatException;

import org.slf4j.LoggerFactory;

/**
 * Logs through SLF4J. Messages are String.format templates, formatted only when their level is
 * on; a template that doesn't fit its arguments is logged as is, followed by the arguments.
 */
public class Logger {
    private final org.slf4j.Logger logger;

    public Logger(final Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    public void trace(final String message, final Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(format(message, args));
        }
    }

    public void debug(final String message, final Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(format(message, args));
        }
    }

    public void info(final String message, final Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(format(message, args));
        }
    }

    public void warn(final String message, final Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(format(message, args));
        }
    }

    /**
     * A call with a single Throwable argument binds here rather than to the varargs warn, so the
     * stack trace is logged and the message is never run through String.format.
     */
    public void warn(final String message, final Throwable throwable) {
        logger.warn(message, throwable);
    }

    /**
     * Takes any text, a StringBuffer for example.
     */
    public void error(final CharSequence message) {
        logger.error(String.valueOf(message));
    }

    public void error(final String message, final Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(format(message, args));
        }
    }

    public void error(final String message, final Throwable throwable) {
        logger.error(message, throwable);
    }

    private static String format(final String message, final Object... args) {
        // With no arguments the message is returned untouched, so a literal percent sign, as in
        // "100% done", is not read as a format specifier.
        if (args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(args);
        }
    }
}
