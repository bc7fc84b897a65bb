package io.ralvovik.sdk.krumbscapture.editor;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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

/**
 * Controls the edit panel for location, event and message. init must run before any other method,
 * because it sets rootView and the list views.
 */
public class EditMenu {


    private RecyclerView recyclerView;
    private EditListAdapter editListAdapter;
    private TextView closeListButton;
    private TextView suggestionIcon;
    private TextView listTitleView;
    private TextView suggestionHeaderView;
    private TextView searchEditTextview;
    private View rootView;
    private OnEditListener onEditListener;
    private List<EditProbe> editProbeList = null;
    private RelativeLayout addCustomeView = null;
    private OptionType optionType = null;
    private TextView addCustomText = null;


    public EditMenu(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
    }

    /**
     * The first intent synonym wins over the intent name. If both are empty, the no_message text
     * is shown.
     */
    public void updateSmartMessage() {
        TextView smrtMsgValue = (TextView) rootView.findViewById(R.id.smrt_msg_value_text);

        String smartMessage = SensorController.getInstance().intentEmoji().getName();
        if (SensorController.getInstance().intentEmoji().getIntentSynonyms() != null && SensorController.getInstance().intentEmoji().getIntentSynonyms().size() > 0)
            smartMessage = SensorController.getInstance().intentEmoji().getIntentSynonyms().get(0);

        if (!TextUtils.isEmpty(smartMessage))
            smrtMsgValue.setText(smartMessage);
        else
            smrtMsgValue.setText(rootView.getContext().getText(R.string.no_message));

    }


    /**
     * Wraps the caller's listener so that a choice first closes the list, then forwards the value,
     * then records it as the current synonym for every option type.
     */
    private OnEditListener localOnEditListener = new OnEditListener() {
        @Override
        public void onEditDone(OptionType optionType, String modifiedValue) {
            closeList();
            onEditListener.onEditDone(optionType, modifiedValue);

            SensorController.getInstance().setCurrentSynonym(modifiedValue);

        }

        @Override
        public void onEditIndex(int index) {
            // The index counts the None entry at 0 and refers to the list as shown, which may be
            // filtered.
            SensorController.getInstance().setCurrentSynonymIndex(index);
        }
    };


    public enum OptionType {
        LOCATION_OPTION,
        EVENT_OPTION,
        SYNONYM_OPTION
    }


    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reset first so that a click from any other view leaves optionType null and opens no
            // list.
            optionType = null;

            if (view.getId() == R.id.location_row_parent) {
                optionType = OptionType.LOCATION_OPTION;
            } else if (view.getId() == R.id.event_row_parent) {
                optionType = OptionType.EVENT_OPTION;
            } else if (view.getId() == R.id.smrt_msg_row_parent) {
                optionType = OptionType.SYNONYM_OPTION;
            } else if (view.getId() == closeListButton.getId()) {
                closeList();
                return;
            }

            if (optionType != null)
                displayListOf(optionType);
        }
    };


    /**
     * Each call fetches a fresh list from EditDataManager and builds a new adapter, so no earlier
     * filter or clearAll carries over.
     */
    private void displayListOf(EditMenu.OptionType optionType) {
        showListView();

        // The map marker is the default icon in case no case matches.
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

        editListAdapter = new EditListAdapter(optionType, editProbeList, localOnEditListener);

        suggestionIcon.setText(suggestionIcon.getContext().getText(suggetcionIconId));
        listTitleView.setText(listTile);

        recyclerView.setAdapter(editListAdapter);

    }


    public void init(View view) {
        // The icon strings for the tag, edit, suggestion and close views are drawn with this font.
        Typeface typeface = FontManager.getTypeface(view.getContext(), "fonts/fontawesome-webfont.ttf");
        rootView = view;

        RelativeLayout locationLayout = (RelativeLayout) view.findViewById(R.id.location_row_parent);
        RelativeLayout eventLayout = (RelativeLayout) view.findViewById(R.id.event_row_parent);
        RelativeLayout smrtMessageLayout = (RelativeLayout) view.findViewById(R.id.smrt_msg_row_parent);

        //locations
        TextView locationTag = (TextView) view.findViewById(R.id.location_tag_icon);
        TextView locationEditIcon = (TextView) view.findViewById(R.id.location_edit_icon);
        TextView locationValue = (TextView) view.findViewById(R.id.location_value_text);

        //events
        TextView eventTag = (TextView) view.findViewById(R.id.event_tag_icon);
        TextView eventEditIcon = (TextView) view.findViewById(R.id.event_edit_icon);
        TextView eventValue = (TextView) view.findViewById(R.id.event_value_text);

        //smart_message
        TextView smrtMsgTag = (TextView) view.findViewById(R.id.smrt_msg_edit_icon);
        TextView smrtMsgEditIcon = (TextView) view.findViewById(R.id.smrt_msg_tag_icon);
        TextView smrtMsgValue = (TextView) view.findViewById(R.id.smrt_msg_value_text);


        FontManager.markAsIconContainer(locationTag, typeface);
        FontManager.markAsIconContainer(locationEditIcon, typeface);

        FontManager.markAsIconContainer(eventTag, typeface);
        FontManager.markAsIconContainer(eventEditIcon, typeface);

        FontManager.markAsIconContainer(smrtMsgTag, typeface);
        FontManager.markAsIconContainer(smrtMsgEditIcon, typeface);

        FontUtils.setCustomFontFor(view.getContext().getAssets(), eventValue, 3);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), locationValue, 3);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), smrtMsgValue, 0);


        if (!TextUtils.isEmpty(CurrentCaptureEvent.getInstance().getCurrentLocationName())) {
            locationValue.setText(CurrentCaptureEvent.getInstance().getCurrentLocationName());
        } else {
            locationValue.setText(rootView.getContext().getText(R.string.no_location));
        }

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

        FontUtils.setCustomFontFor(view.getContext().getAssets(), suggestionHeaderView, 0);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), searchEditTextview, 3);


        recyclerView = (RecyclerView) view.findViewById(R.id.suggestion_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        addCustomeView = (RelativeLayout) view.findViewById(R.id.addCustomLayout);
        addCustomText = (TextView) view.findViewById(R.id.addCustomText);

        FontUtils.setCustomFontFor(view.getContext().getAssets(), addCustomText, 3);


        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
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
        // Adds whatever was typed as a custom value. It goes through localOnEditListener, so the
        // list closes and the value is stored like a picked row.
        addCustomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(searchEditTextview.getText())) {
                    localOnEditListener.onEditDone(optionType, searchEditTextview.getText().toString());
                }
            }
        });

        searchEditTextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                searchEditTextview.setCursorVisible(true);

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only text with a non-blank character filters. Empty or whitespace-only text
                // restores the full list through reFreshList.
                if (!TextUtils.isEmpty(charSequence) && !TextUtils.isEmpty(charSequence.toString().trim())) {
                    if (editListAdapter != null) {
                        // Filter.filter works asynchronously, so the count checked below is still
                        // the count from before this filter's result is published.
                        editListAdapter.getFilter().filter(charSequence);
                        editListAdapter.notifyDataSetChanged();

                        if (editListAdapter.getItemCount() == 0) {
                            addCustomeView.setVisibility(View.VISIBLE);
                        } else {
                            addCustomeView.setVisibility(View.GONE);

                        }
                    }

                } else {
                    reFreshList();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }


    /**
     * Returns true only when the panel was visible and this call hid it, which lets onBackPress
     * tell the caller whether back was consumed.
     */
    boolean closeList() {

        if (rootView.findViewById(R.id.preview_edit_list_parent).getVisibility() == View.VISIBLE) {
            resetAll();
            rootView.findViewById(R.id.preview_edit_list_parent).setVisibility(View.GONE);
            return true;
        }

        return false;

    }

    /**
     * Expects an EditListAdapter on the RecyclerView, which displayListOf sets after making the
     * panel visible.
     */
    private void resetAll() {
        Utils.hideKeyboard(searchEditTextview.getContext(), searchEditTextview);
        ((EditListAdapter) recyclerView.getAdapter()).clearAll();
        // Clearing the text fires onTextChanged, which calls reFreshList; that runs after
        // clearAll, so the rebuilt adapter shows the emptied list.
        searchEditTextview.setText("");
        addCustomeView.setVisibility(View.GONE);
    }

    void showListView() {
        rootView.findViewById(R.id.preview_edit_list_parent).setVisibility(View.VISIBLE);
    }


    /**
     * A new adapter drops the stored filter state, so the next search starts again from
     * editProbeList.
     */
    public void reFreshList() {
        if (recyclerView != null) {
            editListAdapter = new EditListAdapter(optionType, editProbeList, localOnEditListener);
            recyclerView.setAdapter(editListAdapter);
            editListAdapter.notifyDataSetChanged();
            addCustomeView.setVisibility(View.GONE);


        }
    }

    /**
     * True means the panel was open and is now closed; false leaves back handling to the caller.
     */
    public boolean onBackPress() {
        return closeList();

    }


}
