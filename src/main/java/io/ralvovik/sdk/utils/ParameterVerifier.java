/*
 * Argument checks that throw IllegalArgumentException when a condition fails, with the caller's
 * message or a default one.
 */
package io.ralvovik.sdk.utils;

import android.text.TextUtils;

public class ParameterVerifier {
    private static final String DEFAULT_MESSAGE = "Received an invalid parameter";

    public static void verifyNotNull(Object object, String errorMsg)
    {
        ParameterVerifier.verify(object != null, errorMsg);
    }

    public static void verifyBooleanTrue(boolean requirements, String errorMsg)
    {
        ParameterVerifier.verify(requirements, errorMsg);
    }

    private static void verify(boolean requirements, String error)
    {
        String message;

        // A null or empty message falls back to the default, so verifyNotNull(null, "") throws
        // with "Received an invalid parameter".
        if (TextUtils.isEmpty(error)) {
            message = DEFAULT_MESSAGE;
        } else {
            message = error;
        }

        if (!requirements)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
