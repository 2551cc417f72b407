package com.lanvebex.doentitywebservices.v2.utils;

/**
 * Holds one recorded error: a user-facing message, an internal message, and the HTTP status to
 * reply with.
 */
class ENODerivedOutputEntityError {
    private String _error;

    private String _internalError;

    private int _statusCode;

    public ENODerivedOutputEntityError(String error, String interror,
            int statucCode) {
        _error = error;
        _internalError = interror;
        _statusCode = statucCode;
    }

    /**
     * Appends to the caller's buffers rather than replacing their contents, so the buffers should
     * be empty when passed in.
     */
    public void getError(StringBuffer error, StringBuffer interror) {
        error.append(_error);
        interror.append(_internalError);
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
