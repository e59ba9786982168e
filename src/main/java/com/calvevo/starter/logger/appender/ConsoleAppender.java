/*
 * Prints each message as its own line on standard output; open and close do nothing because this
 * class opens nothing.
 */
package com.calvevo.starter.logger.appender;

/**
 * Writes each message to standard output.
 */
public class ConsoleAppender implements IAppender {

    @Override
    public void open() {
    }

    @Override
    public void append(String msg) {
        System.out.println(msg);
    }

    @Override
    public void close() {
    }
}
