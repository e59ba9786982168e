/*
 * Lifecycle of an output target: open, then append messages, then close, which is also reachable
 * as Closeable.
 */
package com.calvevo.starter.logger.appender;

import java.io.Closeable;

public interface IAppender extends Closeable {

    void open() throws Exception;

    void append(String msg);

    void close();
}
