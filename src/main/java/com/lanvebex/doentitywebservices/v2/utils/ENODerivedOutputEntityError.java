/*
 * Holds one recorded error as a message for the caller, an internal message and an HTTP status
 * code; getError appends both messages to buffers the caller supplies instead of returning them.
 */
package com.lanvebex.doentitywebservices.v2.utils;

class ENODerivedOutputEntityError {
    private String _error;

    private String _internalError;

    private int _statusCode;

    public ENODerivedOutputEntityError(String error, String internalError,
            int statusCode) {
        _error = error;
        _internalError = internalError;
        _statusCode = statusCode;
    }

    public void getError(StringBuffer error, StringBuffer internalError) {
        error.append(_error);
        internalError.append(_internalError);
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
