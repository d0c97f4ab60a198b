/*
 * Lists the saved daily check point times and lets the user add, modify or delete them. The
 * adapter wraps GlobalData.historyCheckPointList itself rather than a copy, so every button edits
 * that shared list directly and then calls notifyDataSetChanged. Add and Modify open the same
 * full-window popup. Its OK button accepts the text only if LocalTime.parse accepts it, then
 * re-sorts the list by time of day and calls HistoryCheckPoint.save. Modify and Delete act on the
 * adapter's single selected entry and return at once when none is selected.
 */
package com.synonix.glueanalyzercc;

import android.content.Context;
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
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

import java.time.LocalTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentDailyCheckPoint extends Fragment {
    private RecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_daily_check_point, container, false);

        ((MainActivity) (EsyUtils.app)).setTitle(getResources().getString(R.string.daily_check_point));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewCheckPoint);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        // No copy is made here: the adapter and the buttons below share
        // GlobalData.historyCheckPointList, so any edit to it shows on screen after
        // notifyDataSetChanged.
        adapter = new RecyclerViewAdapter(GlobalData.historyCheckPointList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View contentView = inflater.inflate(R.layout.dialog_daily_check_point, null);
                // The popup is sized to fill the window and made focusable so its text field can
                // take typing.
                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                ((TextView) contentView.findViewById(R.id.textViewTitle)).setText(EsyUtils.app.getString(R.string.add));
                contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EsyEditText editTextShiftEnd = (EsyEditText) contentView.findViewById(R.id.editTextShiftEnd);
                        TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);

                        try {
                            // Validation runs before anything changes, so on bad input nothing is
                            // added and the popup stays open showing the error. LocalTime.parse
                            // takes ISO times such as "07:30" or "07:30:15" and throws for "7:30"
                            // or "25:00".
                            LocalTime.parse(editTextShiftEnd.getCurrentText());
                            HistoryCheckPoint historyCheckPoint = new HistoryCheckPoint();
                            historyCheckPoint.hhmmText = editTextShiftEnd.getCurrentText();
                            GlobalData.historyCheckPointList.add(historyCheckPoint);
                            // Keeps the list ordered by time of day after each insert. Equal times
                            // compare as 0 and keep their order.
                            Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                                @Override
                                public int compare(HistoryCheckPoint a, HistoryCheckPoint b) {
                                    return a.getLocalTime().compareTo(b.getLocalTime());
                                }
                            });
                            HistoryCheckPoint.save();
                            adapter.selectedData = null;
                            adapter.notifyDataSetChanged();
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            textViewResult.setText(EsyUtils.app.getString(R.string.wrong_format));
                        }
                    }
                });
                contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        view.findViewById(R.id.buttonModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected entry the button does nothing, so the code below can rely on
                // selectedData being set.
                if (adapter.selectedData == null) return;

                final LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View contentView = inflater.inflate(R.layout.dialog_daily_check_point, null);
                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                final EsyEditText editTextShiftEnd = (EsyEditText) contentView.findViewById(R.id.editTextShiftEnd);
                // The field starts with the entry's current text, so the user edits that text
                // rather than retyping it.
                editTextShiftEnd.setText(adapter.selectedData.hhmmText);
                ((TextView) contentView.findViewById(R.id.textViewTitle)).setText(EsyUtils.app.getString(R.string.modify));

                contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);

                        try {
                            // Parsing first means a rejected value leaves the selected entry's
                            // text unchanged. The entry is changed in place, so the list is
                            // re-sorted with the same time-of-day order as Add. The selection is
                            // kept because it holds the object itself rather than a position, so
                            // the highlight follows the entry to its new row.
                            LocalTime.parse(editTextShiftEnd.getCurrentText());
                            adapter.selectedData.hhmmText = editTextShiftEnd.getCurrentText();
                            Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                                @Override
                                public int compare(HistoryCheckPoint a, HistoryCheckPoint b) {
                                    return a.getLocalTime().compareTo(b.getLocalTime());
                                }
                            });
                            HistoryCheckPoint.save();
                            adapter.notifyDataSetChanged();
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            textViewResult.setText(EsyUtils.app.getString(R.string.wrong_format));
                        }
                    }
                });
                contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.selectedData == null) return;
                // List.remove(Object) drops the first element equal to the selection. The list is
                // then saved and the selection cleared, since its entry is gone.
                GlobalData.historyCheckPointList.remove(adapter.selectedData);
                HistoryCheckPoint.save();
                adapter.selectedData = null;
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Adapter over the check point list with at most one selected entry, which the Modify and
     * Delete buttons read.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        public List<HistoryCheckPoint> list;
        public HistoryCheckPoint selectedData = null;

        public RecyclerViewAdapter(List<HistoryCheckPoint> list) {
            this.list = list;
        }

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_check_point, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewAdapter.ViewHolder holder, int position) {
            final HistoryCheckPoint data = list.get(position);
            // Each row shows the stored time text as entered, for example "07:30".
            holder.textViewShiftEnd.setText(data.hhmmText);
            holder.imageViewBg.setVisibility((selectedData != null && selectedData.equals(data)) ? View.VISIBLE : View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row deselects it, and tapping another row moves the
                    // selection there. notifyDataSetChanged rebinds all rows so the previous row's
                    // background is hidden.
                    if (selectedData != null && selectedData.equals(data)) {
                        selectedData = null;
                    } else {
                        selectedData = data;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewShiftEnd;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewShiftEnd = (TextView) itemView.findViewById(R.id.textViewShiftEnd);
            }
        }
    }
}
