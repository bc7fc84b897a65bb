// Device stand-in (a Robolectric shadow) for android.widget.Filter: filters on a worker thread and publishes through the caller's looper, as a device does (Robolectric's own shadow filters at once).
package io.ralvovik.sdk.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Sends filter(constraint, listener) straight to the real Filter code through a direct reflector
 * call.
 */
@Implements(Filter.class)
public class WorkerFilterShadow {

    @RealObject
    private Filter filter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, filter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
