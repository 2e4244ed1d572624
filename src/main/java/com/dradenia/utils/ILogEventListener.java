/*
 * Told of each line FileLogger writes and of log deletion.
 */
package com.dradenia.utils;

public interface ILogEventListener {

    void lineAdded(String line);

    void logFileDeleted();
}
