/*
 * Writes an error and its cause to the commons-logging log of the given class.
 */
package com.garrira.crypto;

import org.apache.commons.logging.LogFactory;

final class Logger {

    static void error(Class<?> clazz, String message, Throwable e) {
        LogFactory.getLog(clazz).error(message, e);
    }

}
