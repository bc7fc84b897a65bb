/*
 * Base fragment for dashboard gadgets that attaches a subclass's listener to one child node of the
 * realtime database while the fragment exists. The time period and the node name arrive as
 * fragment arguments built by createBundle. onCreate creates the listener and asks for the
 * database reference, which may arrive later, and onDestroy detaches the listener again.
 * Subclasses supply the listener and the animation for a period.
 */
package io.ralvovik.sdk.dashboard.gadgets.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvovik.sdk.api.RealtimeDatabase;
import io.ralvovik.sdk.dashboard.KGadgetDataTimePeriod;

/**
 * Base of the dashboard gadgets: listens to one database node of the app for as long as the
 * fragment lives, and draws the data for the selected time period.
 */
public abstract class DashboardGadget extends Fragment {

    private static final String ARG_TIME_PERIOD = "gadget_time_period";
    private static final String ARG_DB_NODE_NAME = "gadget_db_node_name";

    /**
     * Null when the fragment was created without arguments.
     */
    protected KGadgetDataTimePeriod selectedTimePeriod;
    private String dbNodeName;

    /**
     * Set only once the database reports ready; null before that and after onDestroy.
     */
    private DatabaseReference gadgetDBRef = null;
    private ValueEventListener remoteUpdateListener = null;

    protected static Bundle createBundle(KGadgetDataTimePeriod selectedTimePeriod, String dbNodeName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TIME_PERIOD, selectedTimePeriod);
        bundle.putString(ARG_DB_NODE_NAME, dbNodeName);
        return bundle;
    }

    /**
     * Called with the node's data on every change.
     */
    protected abstract ValueEventListener createRemoteUpdateListener();

    public abstract void animateGadget(KGadgetDataTimePeriod timePeriod);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selectedTimePeriod = (KGadgetDataTimePeriod) args.getSerializable(ARG_TIME_PERIOD);
            dbNodeName = args.getString(ARG_DB_NODE_NAME);
        }
        // Created before the database request so the ready callback has a listener to attach.
        remoteUpdateListener = createRemoteUpdateListener();
        // The database may become ready only after sign-in, possibly after this gadget is gone.
        RealtimeDatabase.getInstance().getDBRef(new RealtimeDatabase.DatabaseCallback() {
            @Override
            public void dataBaseReady(DatabaseReference databaseReference) {
                // A null listener means onDestroy already ran, so a late ready callback attaches
                // nothing.
                if (remoteUpdateListener == null) {
                    return;
                }
                gadgetDBRef = databaseReference.child(dbNodeName);
                gadgetDBRef.addValueEventListener(remoteUpdateListener);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Detached only if the database became ready. Clearing the listener afterwards tells any
        // later ready callback to do nothing.
        if (gadgetDBRef != null) {
            gadgetDBRef.removeEventListener(remoteUpdateListener);
            gadgetDBRef = null;
        }
        remoteUpdateListener = null;
        super.onDestroy();
    }
}
