/*
 * Wraps a java.util.logging logger named after the plug-in, with shortcuts that log exceptions at
 * SEVERE under their own text or a given message, and warnings as plain messages.
 */
package org.tellanor.editor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's java.util.logging logger and shortcuts for the usual entries.
 */
public class RAMLLog
{
    public static final Logger logger = Logger.getLogger("org.tellanor.editor");

    public static void logException(Throwable e)
    {
        logger.log(Level.SEVERE, e.toString(), e);
    }

    public static void logException(Throwable e, String message)
    {
        logger.log(Level.SEVERE, message, e);
    }

    public static void logWarning(String message)
    {
        logger.warning(message);
    }
}
