/*
 * Shows the stored output history records as a selectable list, filtered by a shift time, with
 * actions to delete one record, clear the history, or open a detail popup for the selected record.
 * Records come from GlobalData.historyOutputDataList, read and changed under GlobalData.lock, and
 * the adapter keeps its own filtered copy, which refreshShift rebuilds. The record the adapter
 * marks as selected is what delete and detail act on. The fragment registers with MainActivity as
 * a listener so the activity title follows whether sampling is active, and unregisters in
 * onDestroy.
 */
package com.synonix.glueanalyzercc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistoryOutput extends Fragment implements MainActivity.OnSampleActiveCheckListener {
    /**
     * Holds the chosen shift's hhmmText, or "-1" meaning all records; it is compared by string
     * content, not by reference.
     */
    public String curShift = "-1";
    public RecyclerViewHistoryAdapter adapter;
    public TextView textViewComboBoxShift;
    public TextView spaceComboBoxShift;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Sets the title right away instead of waiting for the next listener callback; the
        // fragment is already added here, so the isAdded guard passes.
        onSampleActiveCheck();

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared list and the adapter's filtered copy are separate lists, so the
                // record is removed from both, and the save runs inside the same lock as the
                // removals.
                synchronized (GlobalData.lock) {
                    GlobalData.historyOutputDataList.remove(adapter.selectedData);
                    adapter.list.remove(adapter.selectedData);
                    OutputData.save(null);
                }
                // Selection is dropped so that delete and detail cannot act on a record that is no
                // longer listed.
                adapter.selectedData = null;
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.show(getResources().getString(R.string.clear_history_ouput_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View messageBox, int result) {
                        // RESULT_OK is taken as confirmation; any other result leaves the history
                        // untouched.
                        if (result == MessageBox.RESULT_OK) {
                            OutputData.clearHistoryOutputList(null);
                            // The adapter holds its own list, built by refreshShift, so it is
                            // emptied separately after the stored history is cleared.
                            adapter.list.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.buttonDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detail has nothing to show until a row has been tapped.
                if (adapter.selectedData == null) return;
                LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View contentView = layoutInflater.inflate(R.layout.dialog_history_detail, null);
                // Full-screen, focusable popup that outside touches do not close; it is closed
                // only by the textViewScreen click set up below.
                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                OutputData outputData = adapter.selectedData;
                TextView textView = (TextView)contentView.findViewById(R.id.textViewTitle);
                textView.setText(outputData.getDateTime());
                textView = (TextView)contentView.findViewById(R.id.textViewOutput);
                textView.setText(String.valueOf(outputData.output));
                textView = (TextView)contentView.findViewById(R.id.textViewQualifiedRate);
                // Worked example: output 200 and waste 10 give 190 qualified and a rate of 95.00%;
                // zero output shows 100% rather than dividing by zero.
                int qualifiedQty = outputData.output - outputData.getWaste();
                float qualifiedRate = outputData.output > 0 ? qualifiedQty * 100.0f / outputData.output : 100f;
                textView.setText(String.format("%.2f%%", qualifiedRate));
                textView = (TextView)contentView.findViewById(R.id.textViewWaste);
                textView.setText(String.valueOf(outputData.getWaste()));
                textView = (TextView)contentView.findViewById(R.id.textViewTooMuchGlue);
                // Each waste category is shown as a count plus a percent of output; for example, 4
                // of 200 gives "4(2.00%)", and zero output shows 0%.
                float wasteTooMuchGlue = outputData.output > 0 ? outputData.wasteTooMuchGlue * 100.0f / outputData.output : 0f;
                textView.setText(String.format("%d(%.2f%%)", outputData.wasteTooMuchGlue, wasteTooMuchGlue));
                textView = (TextView)contentView.findViewById(R.id.textViewTooLittleGlue);
                float wasteTooLittleGlue = outputData.output > 0 ? outputData.wasteTooLittleGlue * 100.0f / outputData.output : 0f;
                textView.setText(String.format("%d(%.2f%%)", outputData.wasteTooLittleGlue, wasteTooLittleGlue));
                textView = (TextView)contentView.findViewById(R.id.textViewWrongLength);
                float wasteWrongLength = outputData.output > 0 ? outputData.wasteWrongLength * 100.0f / outputData.output : 0f;
                textView.setText(String.format("%d(%.2f%%)", outputData.wasteWrongLength, wasteWrongLength));

                contentView.findViewById(R.id.textViewScreen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        textViewComboBoxShift = (TextView) view.findViewById(R.id.textViewComboBoxShift);
        spaceComboBoxShift = (TextView) view.findViewById(R.id.spaceComboBoxShift);
        spaceComboBoxShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first entry is the "all" choice with value "-1", followed by one entry per
                // checkpoint that uses its hhmmText as both label and value.
                ArrayList<EsyDropdownList.Data> dataList = new ArrayList<>();
                dataList.add(new EsyDropdownList.Data(EsyUtils.app.getString(R.string.all), "-1"));
                for (HistoryCheckPoint historyCheckPoint : GlobalData.historyCheckPointList) {
                    dataList.add(new EsyDropdownList.Data(historyCheckPoint.hhmmText, historyCheckPoint.hhmmText));
                }
                EsyDropdownList.show(dataList, curShift, spaceComboBoxShift, new EsyDropdownList.OnResultListener() {
                    @Override
                    public void onResult(String result) {
                        // The list is filtered again only when the choice actually changes.
                        if (result.compareTo(curShift) != 0) {
                            curShift = result;
                            refreshShift();
                        }
                    }
                });
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewAlert);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts empty and is filled by the refreshShift call below, which needs both
        // adapter and textViewComboBoxShift to be set first.
        adapter = new RecyclerViewHistoryAdapter(new ArrayList<OutputData>());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refreshShift();
        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        return view;
    }

    /**
     * Updates the shift label, then rebuilds the adapter's list from the shared history using the
     * current shift filter.
     */
    public void refreshShift() {
        if (curShift.compareTo("-1") == 0) {
            textViewComboBoxShift.setText(EsyUtils.app.getString(R.string.all));
        }
        else {
            textViewComboBoxShift.setText(curShift);
        }

        // A new list is filled under the lock, so the adapter never iterates the shared list while
        // other code changes it.
        ArrayList<OutputData> list = new ArrayList<>();
        synchronized (GlobalData.lock) {
            for (OutputData outputData : GlobalData.historyOutputDataList) {
                // "-1" selects all shifts; otherwise keep only records whose time contains the shift text
                if (curShift.compareTo("-1") != 0) {
                    String dateTime = outputData.getDateTime();
                    // Matching is a plain substring test on the record's date-time text; with
                    // curShift "08:00", any record whose getDateTime contains "08:00" anywhere is
                    // kept.
                    int shiftIndex = dateTime.indexOf(curShift);
                    if (shiftIndex == -1) {
                        continue;
                    }
                }

                list.add(outputData);
            }
        }

        // Selection is cleared because the selected record may have been filtered out of the new
        // list.
        adapter.list = list;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSampleActiveCheck() {
        // Callbacks can arrive while the fragment is not attached, and getResources would throw in
        // that state, so the call is skipped.
        if (!isAdded()) return;

        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.history_output));
        sb.append(" - ");
        // Sampling counts as active while the current time is before
        // GlobalData.sampleActiveExpiredTime.
        boolean sampleActive = System.currentTimeMillis() < GlobalData.sampleActiveExpiredTime;
        int textId = sampleActive ? R.string.machine_start : R.string.machine_stop;
        sb.append(getResources().getString(textId));
        ((MainActivity) EsyUtils.app).setTitle(sb.toString());
    }

    @Override
    public void onDestroy() {
        // Unregisters from MainActivity, matching the registration in onCreateView, so no title
        // updates reach a destroyed fragment.
        super.onDestroy();

        ((MainActivity) EsyUtils.app).removeOnSampleActiveCheckListener(this);
    }

    /**
     * Inner, non-static adapter: it reaches the fragment's adapter field directly, and its list
     * and selectedData are read and replaced by the fragment's button handlers and refreshShift.
     */
    public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter<RecyclerViewHistoryAdapter.ViewHolder> {
        private List<OutputData> list;
        private OutputData selectedData;

        public RecyclerViewHistoryAdapter(List<OutputData> l) {
            list = l;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final OutputData data = list.get(position);
            holder.textViewPresetName.setText(data.name);
            holder.textViewDate.setText(data.getDateTime());
            holder.textViewOutput.setText(String.valueOf(data.output));
            holder.textViewWaste.setText(String.valueOf(data.getWaste()));
            // Uses the same qualified-rate formula as the detail popup, including 100% when output
            // is zero.
            holder.textViewQualifiedRate.setText(String.format("%.2f%%", data.output > 0 ? (data.output - data.getWaste()) * 100.0f / data.output : 100.0f));
            // The highlight image is visible only for the row whose record equals the current
            // selection.
            holder.imageViewBg.setVisibility(data.equals(selectedData) ? ImageView.VISIBLE : ImageView.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row makes its record the selection and redraws every row, so the
                    // previous highlight disappears.
                    selectedData = data;
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Looks up the row's views once, so each bind only sets their text and visibility.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewPresetName;
            TextView textViewDate;
            TextView textViewOutput;
            TextView textViewWaste;
            TextView textViewQualifiedRate;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewPresetName = (TextView) itemView.findViewById(R.id.textViewPresetName);
                textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
                textViewOutput = (TextView) itemView.findViewById(R.id.textViewOutput);
                textViewWaste = (TextView) itemView.findViewById(R.id.textViewWaste);
                textViewQualifiedRate = (TextView) itemView.findViewById(R.id.textViewQualifiedRate);
            }
        }
    }

}
