package com.fendador.ucpsdk;

/**
 * Checked exception thrown by the SDK's engine: a message, a UcpExceptionType and the stack trace
 * of the place that found the problem.
 */
public class UcpException extends Exception {
    private final UcpExceptionType mExceptionType;
    private final String mExceptionMessage;

    /**
     * Callers pass the current thread's trace or a caught exception's trace, so the trace shows
     * where the problem was found.
     */
    public UcpException(String exceptionMessage, UcpExceptionType exceptionType, StackTraceElement[] stackTrace) {
        super(exceptionMessage);
        mExceptionMessage = exceptionMessage;
        mExceptionType = exceptionType;
        // A null trace keeps the one recorded when this exception was created.
        if (stackTrace != null) {
            setStackTrace(stackTrace);
        }
    }

    public UcpExceptionType getExceptionType() {
        return mExceptionType;
    }

    public String getExceptionMessage() {
        return mExceptionMessage;
    }
}
