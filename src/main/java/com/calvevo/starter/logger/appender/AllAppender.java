/*
 * Fans each call out to the added appenders in the order in which they were added.
 */
package com.calvevo.starter.logger.appender;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes open, append and close on to every appender added to it.
 */
public class AllAppender implements IAppender {

    private final List<IAppender> appenders = new ArrayList<IAppender>();

    public void addAppender(IAppender appender) {
        appenders.add(appender);
    }

    @Override
    public void open() throws Exception {
        // If one appender's open throws, the loop stops, the appenders after it are not opened,
        // and the exception reaches the caller.
        for (IAppender appender : appenders) {
            appender.open();
        }
    }

    @Override
    public void append(String msg) {
        for (IAppender appender : appenders) {
            appender.append(msg);
        }
    }

    @Override
    public void close() {
        for (IAppender appender : appenders) {
            appender.close();
        }
    }
}
