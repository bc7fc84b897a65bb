/*
 * Drives the capture editor's edit panel, where three rows (location, event, message) each open a
 * shared suggestion list filled from EditDataManager. In that list the user picks a row or types a
 * custom value. init must run first, because it binds the views, icon fonts and listeners that the
 * other methods reach through rootView and the stored fields. A click sets optionType,
 * displayListOf shows the panel with a fresh EditListAdapter, and the search box filters it.
 * Choices go through localOnEditListener, which closes the panel, forwards the value and keeps the
 * current synonym and its index in SensorController.
 */
package io.ralvovik.sdk.krumbscapture.editor;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.krumbscapture.FontManager;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.FontUtils;
import io.ralvovik.sdk.utils.TimeUtils;
import io.ralvovik.sdk.utils.Utils;

import java.util.List;

public class EditMenu {
    private RecyclerView recyclerView           = null;
    private TextView closeListButton            = null;
    private TextView suggestionIcon             = null;
    private TextView listTitleView              = null;
    private TextView suggestionHeaderView       = null;
    private TextView searchEditTextview         = null;
    private EditListAdapter editListAdapter     = null;
    private View rootView = null;
    private OnEditListener onEditListener       = null;
    /**
     * Rows of the list opened last. reFreshList rebuilds the adapter from them when the search
     * text is cleared.
     */
    private List<EditProbe> editProbeList       = null;
    private RelativeLayout addCustomeView       = null;
    /**
     * Kind of list opened by the last row click; the filter, the add-custom action and onEditIndex
     * all read it. menuClickListener resets it on every click, so a close click leaves it null.
     */
    private OptionType optionType               = null;
    private TextView addCustomText              = null;

    public EditMenu(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
    }

    /**
     * Needs init to have set rootView. Shows the first intent synonym, else the emoji name, else
     * the no-message text; for example, synonyms ["a","b"] show "a".
     */
    public void updateSmartMessage() {
        TextView smrtMsgValue = (TextView) rootView.findViewById(R.id.smrt_msg_value_text);
        String smartMessage = SensorController.getInstance().intentEmoji().getName();
        if (SensorController.getInstance().intentEmoji().getIntentSynonyms() != null && SensorController.getInstance().intentEmoji().getIntentSynonyms().size() > 0) {
            smartMessage = SensorController.getInstance().intentEmoji().getIntentSynonyms().get(0);
        }
        if (!TextUtils.isEmpty(smartMessage)) {
            smrtMsgValue.setText(smartMessage);
        } else {
            smrtMsgValue.setText(rootView.getContext().getText(R.string.no_message));
        }
        // A new photo: the place known now (sensors connect after init), and no synonym chosen yet.
        String location = CurrentCaptureEvent.getInstance().getCurrentLocationName();
        ((TextView) rootView.findViewById(R.id.location_value_text)).setText(!TextUtils.isEmpty(location) ? location : rootView.getContext().getText(R.string.no_location));
        // Clears the choice so that updateSynonyms can select index 0 again for this photo.
        SensorController.getInstance().setCurrentSynonym(null);
        SensorController.getInstance().setCurrentSynonymIndex(-1);
    }

    /**
     * Only fills an empty choice. With no current synonym and synonyms ["a","b"], it selects "a"
     * at index 0, matching what updateSmartMessage displays; a value already chosen is kept.
     */
    public void updateSynonyms() {
        if (SensorController.getInstance().currentSynonym() == null && SensorController.getInstance().intentEmoji().getIntentSynonyms() != null && SensorController.getInstance().intentEmoji().getIntentSynonyms().size() > 0) {
            SensorController.getInstance().setCurrentSynonym(SensorController.getInstance().intentEmoji().getIntentSynonyms().get(0));
            SensorController.getInstance().setCurrentSynonymIndex(0);
        }
    }

    /**
     * Wraps the caller's listener. It closes the panel before forwarding, then records a value
     * chosen from the message list as the current synonym.
     */
    private OnEditListener localOnEditListener = new OnEditListener() {
        @Override
        public void onEditDone(OptionType optionType, String modifiedValue) {
            // Closing runs resetAll, which hides the keyboard and empties the search box before
            // the caller receives the value.
            closeList();
            onEditListener.onEditDone(optionType, modifiedValue);
            if (optionType == OptionType.SYNONYM_OPTION) {
                SensorController.getInstance().setCurrentSynonym(modifiedValue);
                // A typed value has no index; a picked row sets its own through onEditIndex.
                SensorController.getInstance().setCurrentSynonymIndex(-1);
            }
        }

        @Override
        public void onEditIndex(int index) {
            // Reads the outer optionType field (the list opened last), since this callback
            // receives no type.
            if (optionType == OptionType.SYNONYM_OPTION) SensorController.getInstance().setCurrentSynonymIndex(index);
        }
    };

    public enum OptionType {
        LOCATION_OPTION,
        EVENT_OPTION,
        SYNONYM_OPTION
    }
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared first so that a click on any other view opens nothing.
            optionType  = null;
            if (v.getId() == R.id.location_row_parent) {
                optionType = OptionType.LOCATION_OPTION;
            } else if (v.getId() == R.id.event_row_parent) {
                optionType = OptionType.EVENT_OPTION;
            } else if (v.getId() == R.id.smrt_msg_row_parent) {
                optionType = OptionType.SYNONYM_OPTION;
            } else if (v.getId() == closeListButton.getId()) {
                closeList();
                return;
            }
            if (optionType != null) {
                displayListOf(optionType);
            }
        }
    };
    private void displayListOf(OptionType optionType) {
        // Shown first, then filled. Each case replaces the list, icon and title, so the map-marker
        // value is only a starting default.
        showListView();
        int suggetcionIconId = R.string.fa_map_marker;
        String listTile = "";
        switch (optionType) {
            case LOCATION_OPTION:
                editProbeList = EditDataManager.getInstance().getLocationList();
                suggetcionIconId = R.string.fa_map_marker;
                listTile = rootView.getContext().getText(R.string.location).toString();
                break;
            case EVENT_OPTION:
                editProbeList = EditDataManager.getInstance().getEventList();
                suggetcionIconId = R.string.fa_calendar_o;
                listTile = rootView.getContext().getText(R.string.event).toString();
                break;
            case SYNONYM_OPTION:
                editProbeList = EditDataManager.getInstance().getSynonymList();
                suggetcionIconId = R.string.fa_tag;
                listTile = rootView.getContext().getText(R.string.message).toString();
                break;
        }
        // A new adapter for each opening, so filter state from an earlier list does not carry
        // over.
        editListAdapter =  new EditListAdapter(optionType, editProbeList, localOnEditListener);
        suggestionIcon.setText(suggestionIcon.getContext().getText(suggetcionIconId));
        listTitleView.setText(listTile);
        recyclerView.setAdapter(editListAdapter);
    }

    public void init(View view) {
        // The icon typeface is loaded by asset path and applied to each icon TextView below.
        Typeface typeface = FontManager.getTypeface(view.getContext(), "fonts/fontawesome-webfont.ttf");
        // Assigned before the fallback texts below, which read the context through rootView.
        rootView = view;
        RelativeLayout locationLayout = (RelativeLayout) view.findViewById(R.id.location_row_parent);
        RelativeLayout eventLayout = (RelativeLayout) view.findViewById(R.id.event_row_parent);
        RelativeLayout smrtMessageLayout = (RelativeLayout) view.findViewById(R.id.smrt_msg_row_parent);
        TextView locationTag = (TextView) view.findViewById(R.id.location_tag_icon);
        TextView locationEditIcon = (TextView) view.findViewById(R.id.location_edit_icon);
        TextView locationValue = (TextView) view.findViewById(R.id.location_value_text);
        TextView eventTag = (TextView) view.findViewById(R.id.event_tag_icon);
        TextView eventEditIcon = (TextView) view.findViewById(R.id.event_edit_icon);
        TextView eventValue = (TextView) view.findViewById(R.id.event_value_text);
        TextView smrtMsgTag = (TextView) view.findViewById(R.id.smrt_msg_tag_icon);
        TextView smrtMsgEditIcon = (TextView) view.findViewById(R.id.smrt_msg_edit_icon);
        TextView smrtMsgValue = (TextView) view.findViewById(R.id.smrt_msg_value_text);
        FontManager.markAsIconContainer(locationTag, typeface);
        FontManager.markAsIconContainer(locationEditIcon, typeface);
        FontManager.markAsIconContainer(eventTag, typeface);
        FontManager.markAsIconContainer(eventEditIcon, typeface);
        FontManager.markAsIconContainer(smrtMsgTag, typeface);
        FontManager.markAsIconContainer(smrtMsgEditIcon, typeface);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), eventValue, FontUtils.ROBOTO_MEDIUM);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), locationValue, FontUtils.ROBOTO_MEDIUM);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), smrtMsgValue, FontUtils.ROBOTO_REGULAR);
        if (!TextUtils.isEmpty(CurrentCaptureEvent.getInstance().getCurrentLocationName())) {
            locationValue.setText(CurrentCaptureEvent.getInstance().getCurrentLocationName());
        } else {
            locationValue.setText(rootView.getContext().getText(R.string.no_location));
        }
        // The event row starts with today's date from TimeUtils, or with the no-event text when
        // that string is empty.
        String currentDate = TimeUtils.getCurrentDateinString();
        if (!TextUtils.isEmpty(currentDate)) {
            eventValue.setText(currentDate);
        } else {
            eventValue.setText(rootView.getContext().getText(R.string.no_event));
        }
        locationLayout.setOnClickListener(menuClickListener);
        eventLayout.setOnClickListener(menuClickListener);
        smrtMessageLayout.setOnClickListener(menuClickListener);
        suggestionHeaderView = (TextView) view.findViewById(R.id.suggestion_title);
        searchEditTextview = (TextView) view.findViewById(R.id.search_edit_textview);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), suggestionHeaderView, FontUtils.ROBOTO_REGULAR);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), searchEditTextview, FontUtils.ROBOTO_MEDIUM);

        recyclerView = (RecyclerView)view.findViewById(R.id.suggestion_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        addCustomeView = (RelativeLayout) view.findViewById(R.id.addCustomLayout);
        addCustomText = (TextView) view.findViewById(R.id.addCustomText);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), addCustomText, FontUtils.ROBOTO_MEDIUM);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        closeListButton = (TextView) view.findViewById(R.id.close_list);
        suggestionIcon = (TextView) view.findViewById(R.id.suggestion_icon);
        listTitleView = (TextView) view.findViewById(R.id.list_title);
        FontManager.markAsIconContainer(suggestionIcon, typeface);
        FontManager.markAsIconContainer(closeListButton, typeface);
        closeListButton.setOnClickListener(menuClickListener);
        locationLayout.setOnClickListener(menuClickListener);
        eventLayout.setOnClickListener(menuClickListener);
        smrtMessageLayout.setOnClickListener(menuClickListener);
        // Adds the typed text as a value of the open list's kind; an empty box does nothing.
        addCustomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(searchEditTextview.getText())) {
                    localOnEditListener.onEditDone(optionType, searchEditTextview.getText().toString());
                }
            }
        });
        searchEditTextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                searchEditTextview.setCursorVisible(true);
            }
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Blank or whitespace-only text restores the full list through reFreshList; for
                // example, "  " is empty after trim.
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.toString().trim())) {
                    reFreshList();
                } else {
                    // Null until displayListOf has opened a list, so typing before that filters
                    // nothing.
                    if (editListAdapter != null) {
                        // Android filtering runs off the UI thread and publishes later, so the
                        // add-custom row is decided in the completion callback.
                        editListAdapter.getFilter().filter(text, new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                // getItemCount is read after the filter has published, so 0 means
                                // the typed text matched no row, and only then is the add-custom
                                // row shown.
                                addCustomeView.setVisibility(editListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                        });
                        editListAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Starts with no synonym chosen (null, index -1), the same state updateSmartMessage sets
        // for each new photo.
        SensorController.getInstance().setCurrentSynonym(null);
        SensorController.getInstance().setCurrentSynonymIndex(-1);
    }

    /**
     * Returns true only when the panel was visible and has now been hidden, which lets onBackPress
     * report the back press as handled.
     */
    boolean closeList() {
        if (rootView.findViewById(R.id.preview_edit_list_parent).getVisibility() == View.VISIBLE) {
            // Reset runs before hiding, and it depends on the adapter that displayListOf sets when
            // the panel is shown.
            resetAll();
            (rootView.findViewById(R.id.preview_edit_list_parent)).setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empties the adapter, the search text and the add-custom row. Setting the text notifies the
     * search watcher, whose empty-text branch calls reFreshList and rebuilds the list.
     */
    private void resetAll() {
        Utils.hideKeyboard(searchEditTextview.getContext(), searchEditTextview);
        ((EditListAdapter)recyclerView.getAdapter()).clearAll();
        searchEditTextview.setText("");
        addCustomeView.setVisibility(View.GONE);
    }

    void showListView() {
       (rootView.findViewById(R.id.preview_edit_list_parent)).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds an unfiltered adapter from the last list and optionType. Before init, recyclerView
     * is null and nothing happens.
     */
    public void reFreshList() {
        if (recyclerView !=null) {
            editListAdapter = new EditListAdapter(optionType, editProbeList, localOnEditListener);
            recyclerView.setAdapter(editListAdapter);
            editListAdapter.notifyDataSetChanged();
            addCustomeView.setVisibility(View.GONE);
        }
    }

    /**
     * True means the open panel consumed the back press; false leaves the press to the caller.
     */
    public boolean onBackPress() {
        return closeList();
    }
}
