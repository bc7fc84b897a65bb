package io.ralvovik.sdk.krumbscapture.editor;

import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for Edit List
 */

public class EditDataManager {
    public static final String NONE = "None";

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation creates INSTANCE exactly once, even across threads.
     */
    private static class SingletonHolder {
        private static final EditDataManager INSTANCE = new EditDataManager();
    }

    static EditDataManager getInstance() {
        return EditDataManager.SingletonHolder.INSTANCE;
    }

    private EditDataManager() {
    }


    /**
     * Get list of possible locations
     */
    public List<EditProbe> getLocationList() {
        List<EditProbe> locEditProbes = new ArrayList<EditProbe>();
        String locationDetail = null;

        // When no address is known, the location entry gets a null detail and its row hides the
        // detail line.
        if (SensorController.getInstance().address() != null) {
            locationDetail = SensorController.getInstance().address().getCountryName();
        }

        locEditProbes.add(new EditProbe(CurrentCaptureEvent.getInstance().getCurrentLocationName(), locationDetail));

        addNoneOption(locEditProbes);

        return locEditProbes;

    }

    /**
     * Get list of events.
     */
    public List<EditProbe> getEventList() {
        List<EditProbe> eventEditProbes = new ArrayList<EditProbe>();
        eventEditProbes.add(new EditProbe(TimeUtils.getCurrentDateinString(), null));
        addNoneOption(eventEditProbes);

        return eventEditProbes;
    }

    /**
     * Get list of possible synonyms
     */
    public List<EditProbe> getSynonymList() {

        List<String> synonymList = null;
        synonymList = SensorController.getInstance().intentEmoji().getIntentSynonyms();

        // A null or empty synonym list falls back to the intent name, so the list always holds one
        // real entry besides None.
        if (synonymList == null || synonymList.size() == 0) {
            synonymList = new ArrayList<String>();
            synonymList.add(SensorController.getInstance().intentEmoji().getName());
        }

        List<EditProbe> synonymEditProbes = new ArrayList<EditProbe>();

        for (String synonym : synonymList) {
            synonymEditProbes.add(new EditProbe(synonym, null));
        }

        addNoneOption(synonymEditProbes);

        return synonymEditProbes;

    }


    /**
     * Every list built here starts with None at index 0, so real entries shift by one; for
     * example, the location list is [None, current location].
     */
    private void addNoneOption(List<EditProbe> editProbeList) {
        editProbeList.add(0, new EditProbe(NONE, null));
    }

}
