/*
 * Builds the option lists for the capture editor's pick panel, one method per option kind. Each
 * method returns a new list of EditProbe rows read from the current capture event and the sensor
 * controller. The location and event lists start with a NONE row; the synonym list does not.
 */
package io.ralvovik.sdk.krumbscapture.editor;

import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class EditDataManager {
    public static final String NONE = "None";

    /**
     * Holder idiom: the JVM creates INSTANCE once, under class-initialisation locking, the first
     * time getInstance touches this class.
     */
    private static class SingletonHolder {
        private static final EditDataManager INSTANCE = new EditDataManager();
    }

    static EditDataManager getInstance() {
        return EditDataManager.SingletonHolder.INSTANCE;
    }

    private EditDataManager() {
        // Nothing to consturct
    }

    public List<EditProbe> getLocationList() {
        List<EditProbe> locEditProbes = new ArrayList<EditProbe>();
        String locationDetail = null;
        if (SensorController.getInstance().address() != null) {
            locationDetail = SensorController.getInstance().address().getCountryName();
        }
        locEditProbes.add(new EditProbe(CurrentCaptureEvent.getInstance().getCurrentLocationName(), locationDetail));
        // Inserted at index 0, so the result is [None, current place]. The place's detail is null
        // when no address is known.
        addNoneOption(locEditProbes);
        return locEditProbes;
    }

    public List<EditProbe> getEventList() {
        List<EditProbe> eventEditProbes = new ArrayList<EditProbe>();
        eventEditProbes.add(new EditProbe(TimeUtils.getCurrentDateinString(), null));
        addNoneOption(eventEditProbes);
        return eventEditProbes;
    }

    public List<EditProbe> getSynonymList() {
        List<String> synonymList = SensorController.getInstance().intentEmoji().getIntentSynonyms();
        // With no synonyms the list falls back to the emoji name alone, so the result then has
        // exactly one row.
        if (synonymList == null || synonymList.size() == 0) {
            synonymList = new ArrayList<String>();
            synonymList.add(SensorController.getInstance().intentEmoji().getName());
        }
        List<EditProbe> synonymEditProbes = new ArrayList<EditProbe>();
        for (String synonym : synonymList) {
            synonymEditProbes.add(new EditProbe(synonym, null));
        }
        return synonymEditProbes;
    }

    private void addNoneOption(List<EditProbe> editProbeList) {
        editProbeList.add(0, new EditProbe(NONE, null));
    }
}
