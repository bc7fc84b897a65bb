// Stand-in for Google Play services: the outcome of a failed connection.
package com.google.android.gms.common;

/**
 * Empty in this stub, unlike Play services, whose ConnectionResult carries an error code.
 */
public final class ConnectionResult {
}
