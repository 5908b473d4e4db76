/*
 * Exception that keeps its own message text and returns it from getMessage and toString, with no
 * "ClassName:" prefix; the second constructor also puts a stack trace supplied by the caller in
 * place of its own.
 */
package com.veldatro.android.lexisnexis.core;

public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;
    private String exceptionMessage;

    public DownloadException(String exceptionMessage) {
        super();

        this.exceptionMessage = exceptionMessage;
    }

    public DownloadException(String exceptionMessage, StackTraceElement[] stackTrace) {
        super();

        this.exceptionMessage = exceptionMessage;
        this.setStackTrace(stackTrace);
    }

    @Override
    public String getMessage() {
        return exceptionMessage;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
