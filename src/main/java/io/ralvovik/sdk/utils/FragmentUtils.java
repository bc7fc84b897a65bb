/*
 * Walks a fragment's parent chain and then its activity to find the first object of a requested
 * type. This lets a nested fragment reach a listener or configuration supplied by any enclosing
 * host.
 */
package io.ralvovik.sdk.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class FragmentUtils {

    /**
     * Returns the nearest parent fragment of the given type, else the activity if it is of that
     * type, else null. The fragment itself is never returned.
     */
    public static <T> T getParent(Fragment fragment, Class<T> parentClass) {
        Fragment parent = fragment.getParentFragment();
        while (parent != null) {
            if (parentClass.isInstance(parent)) {
                return parentClass.cast(parent);
            }
            parent = parent.getParentFragment();
        }
        Activity activity = fragment.getActivity();
        // isInstance is false for null, so a fragment that has no activity yields null here.
        if (parentClass.isInstance(activity)) {
            return parentClass.cast(activity);
        }
        return null;
    }
}
