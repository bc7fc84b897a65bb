/*
 * Shows edit options as rows in a RecyclerView and narrows them by name through an Android Filter.
 * The constructor's list is shown as is until the first filter pass saves it as the unfiltered
 * list. Each pass then matches names against that saved list and swaps in a new shown list.
 * Clicking a row sends the listener the option type, the row's title, and its index in the
 * unfiltered list.
 */
package io.ralvovik.sdk.krumbscapture.editor;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide custom ListAdapter for EditPanel
 */
public class EditListAdapter extends RecyclerView.Adapter<EditListAdapter.EditHolder> implements Filterable {
    private EditMenu.OptionType optionType = null;
    private OnEditListener onEditListener = null;
    /**
     * Rows now shown. It starts as the caller's own list, not a copy, and each published filter
     * result replaces it.
     */
    private List<EditProbe> editProbeList = null;
    /**
     * Unfiltered list. It is null until the first filter pass and is never reset after that.
     */
    List<EditProbe> orig;


    EditListAdapter(EditMenu.OptionType optionType, List<EditProbe> editProbes, OnEditListener onEditListener) {
        this.editProbeList = editProbes;
        this.onEditListener = onEditListener;
        this.optionType = optionType;
    }

    @Override
    public EditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_list_row, parent, false);
        return new EditHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EditHolder holder, int position) {
        EditProbe editProbe = editProbeList.get(position);
        // The tag is the row's position in the unfiltered list, counting None at 0.
        holder.titleView.setTag((orig != null ? orig : editProbeList).indexOf(editProbe));
        // An empty name leaves the title a recycled row had before.
        if (!TextUtils.isEmpty(editProbe.getName())) {
            holder.titleView.setText(editProbe.getName());
        }

        if (!TextUtils.isEmpty(editProbe.getDetail())) {
            holder.detailView.setText(editProbe.getDetail());
            // A recycled row may have had its detail line collapsed.
            holder.detailView.setVisibility(View.VISIBLE);
        } else {
            holder.detailView.setText("");
            holder.detailView.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        // This becomes null after a pass with a null constraint, so zero rows show.
        if (editProbeList != null) {
            return editProbeList.size();
        }

        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                final List<EditProbe> results = new ArrayList<>();

                // performFiltering runs on the filter's worker thread. Every later pass searches
                // the saved unfiltered list, so a shorter query brings back rows a longer one
                // removed.
                if (orig == null)
                    orig = editProbeList;
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (final EditProbe searchKey : orig) {
                            // The match ignores case and looks for a substring. For example, the
                            // query "ro" keeps a row named "Crop".
                            if (searchKey.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                                results.add(searchKey);
                        }
                    }
                    // A null constraint leaves values null, so publishResults sets editProbeList
                    // to null.
                    oReturn.values = results;
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the UI thread. The cast holds because performFiltering
                // stores only ArrayList results.
                editProbeList = (ArrayList<EditProbe>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class EditHolder extends RecyclerView.ViewHolder {
        private TextView titleView = null;
        private TextView detailView = null;
        private RelativeLayout parentView = null;


        public EditHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.name_textview);
            detailView = (TextView) itemView.findViewById(R.id.detail_textview);
            parentView = (RelativeLayout) itemView.findViewById(R.id.edit_row_container);
            // The listener is attached to the row container, not the whole item view, and onClick
            // checks that container id.
            parentView.setOnClickListener(localClickListener);
            FontUtils.setCustomFontFor(itemView.getContext().getAssets(), titleView, FontUtils.ROBOTO_MEDIUM);
            FontUtils.setCustomFontFor(itemView.getContext().getAssets(), detailView, FontUtils.ROBOTO_MEDIUM);
        }


        private View.OnClickListener localClickListener = new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.edit_row_container) {
                    if (onEditListener != null && titleView != null) {
                        // This sends the displayed title, not the probe object.
                        onEditListener.onEditDone(optionType, titleView.getText().toString());
                        //set index
                        onEditListener.onEditIndex((Integer) titleView.getTag());
                    }

                }
            }
        };

    }


    /**
     * Empties the shown list in place without notifying the RecyclerView. Before any filter pass
     * this is the caller's list. After one, the unfiltered list is left intact.
     */
    public void clearAll() {
        if (editProbeList != null) {
            editProbeList.clear();

        }
    }
}
