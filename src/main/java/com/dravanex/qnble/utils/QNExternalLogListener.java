/*
 * Receives SDK log messages instead of the log file, and reports a limit on saved files.
 */
package com.dravanex.qnble.utils;

public interface QNExternalLogListener {

    void onExternalLog(String log);

    int maxFileSave();
}
