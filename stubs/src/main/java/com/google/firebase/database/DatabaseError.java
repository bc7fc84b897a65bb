// Stand-in for the Firebase client: why a read was cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    /**
     * No error code here; Firebase's class also offers getCode and getDetails.
     */
    public String getMessage() {
        return cause.toString();
    }

    public DatabaseException toException() {
        return new DatabaseException(getMessage(), cause);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + getMessage();
    }
}
