/*
 * Carries the outcome of an update step: either a success, built by the no-argument constructor,
 * or a failure with one of the TYPE_ codes, a message and an optional cause. Callers check
 * isSuccess first and use getType to tell failure kinds apart.
 */
package com.calvevo.starter.flow.processors;

public class UpdateResult {
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED_SAME_VERSION = 1;
    public static final int TYPE_FAILED_UPDATE_FAILED = 2;
    public static final int TYPE_FAILED_MD5_INCONSISTENT = 3;
    public static final int TYPE_FAILED_MD5_FAILED = 4;
    public static final int TYPE_FAILED_BACKUP_FAILED = 5;
    public static final int TYPE_FAILED_READ_COREFILE = 6;
    public static final int TYPE_FAILED_DELETE_OLDFILES = 7;
    public static final int TYPE_FAILED_DECOMPRESSING_AGENT = 8;

    private boolean success;
    private String message;
    private Exception exception;
    private int type;

    /**
     * Every failure constructor sets success to false whatever type code is passed, so isSuccess
     * alone decides the outcome.
     */
    public UpdateResult(int type, String message, Exception exception) {
        super();
        this.success = false;
        this.exception = exception;
        this.message = message;
        this.type = type;
    }

    public UpdateResult(int type, Exception exception) {
        // The message is read from the exception, so the exception must not be null here.
        this(type, exception.getMessage(), exception);
    }

    /**
     * A success result leaves message and exception null.
     */
    public UpdateResult() {
        super();
        this.success = true;
        this.type = TYPE_SUCCESS;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public static UpdateResult failed(int type, String message, Exception exception) {
        return new UpdateResult(type, message, exception);
    }

    public static UpdateResult failed(int type, String message) {
        return new UpdateResult(type, message, null);
    }

    public static UpdateResult failed(int type, Exception exception) {
        return new UpdateResult(type, exception);
    }

    public static UpdateResult success() {
        return new UpdateResult();
    }

}
