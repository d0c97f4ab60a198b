/*
 * Shows alerts in a selectable list and lets the user lock an analysis result, unlock it, or clear
 * the alerts. onCreateView copies either the live GlobalData.alertList or the locked
 * GlobalData.lockedAlertList into a private list, holding GlobalData.lock during the copy, and
 * hands that copy to the adapter. Later changes to the shared lists therefore appear only after a
 * fresh copy is made. The adapter tracks one selected row, which the lock button reads. Locking
 * stores a result and a copy of the shown rows and switches to the oscilloscope screen, while
 * unlocking reloads the live alerts.
 */
package com.synonix.glueanalyzercc;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentAlert extends Fragment {
    private View view;
    private RecyclerViewAlertAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_alert, container, false);

        ((MainActivity) (EsyUtils.app)).setTitle(getResources().getString(R.string.alert) + GlobalData.getLockedResultTitle());

        // The list that gets copied depends on whether a result is locked. The Clear button is
        // shown only in live mode, so locked alerts cannot be cleared from this screen.
        ArrayList<Alert> dataList = new ArrayList<>();
        if (GlobalData.lockedAnalysisResult == null) {
            synchronized (GlobalData.lock) {
                dataList.addAll(GlobalData.alertList);
            }
            view.findViewById(R.id.buttonClear).setVisibility(View.VISIBLE);
        } else {
            synchronized (GlobalData.lock) {
                dataList.addAll(GlobalData.lockedAlertList);
            }
            view.findViewById(R.id.buttonClear).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's list is a separate copy, so it is emptied here as well for the
                // screen to go blank after Alert.clearAlert.
                Alert.clearAlert();
                adapter.list.clear();
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.buttonLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a row selected, only an alert that carries a result can be locked; an alert
                // without one makes the button do nothing. With nothing selected the current live
                // result is locked.
                AnalysisResult result = adapter.selectedData != null ? adapter.selectedData.getResult() : GlobalData.currentAnalysisResult;
                if (result != null) {
                    GlobalData.lockedAnalysisResult = result;
                    synchronized (GlobalData.lock) {
                        GlobalData.lockedAlertList.clear();
                        // The locked alert list becomes a copy of exactly the rows on screen. It
                        // is filled under GlobalData.lock, so other code that takes the same lock
                        // never sees it half filled.
                        GlobalData.lockedAlertList.addAll(adapter.list);
                    }
                    ((MainActivity) (EsyUtils.app)).showFragmentOscilloscope();
                }
            }
        });

        view.findViewById(R.id.buttonUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no result is locked. Otherwise it drops the lock, reloads a
                // fresh copy of the live alerts, clears the selection and shows Clear again. The
                // title loses the locked-result suffix that onCreateView appended.
                if (GlobalData.lockedAnalysisResult != null) {
                    GlobalData.lockedAnalysisResult = null;
                    ArrayList<Alert> dataList = new ArrayList<>();
                    synchronized (GlobalData.lock) {
                        dataList.addAll(GlobalData.alertList);
                    }
                    adapter.selectedData = null;
                    adapter.list = dataList;
                    adapter.notifyDataSetChanged();
                    view.findViewById(R.id.buttonClear).setVisibility(View.VISIBLE);
                    ((MainActivity) (EsyUtils.app)).setTitle(EsyUtils.app.getResources().getString(R.string.alert));
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewAlert);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        adapter = new RecyclerViewAlertAdapter(dataList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Adapter over a list of alerts with at most one selected alert. selectedData is read by the
     * lock button and reset by unlock.
     */
    public class RecyclerViewAlertAdapter extends RecyclerView.Adapter<RecyclerViewAlertAdapter.ViewHolder> {
        public List<Alert> list;
        public Alert selectedData;

        public RecyclerViewAlertAdapter(List<Alert> list) {
            this.list = list;
        }

        @Override
        public RecyclerViewAlertAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewAlertAdapter.ViewHolder holder, int position) {
            final Alert data = list.get(position);
            // A row is drawn in red when its alert time equals the locked result's timeStamp.
            // Every other row is reset to black, because recycled holders keep the colour from
            // their last binding.
            if (GlobalData.lockedAnalysisResult != null && GlobalData.lockedAnalysisResult.timeStamp == data.time) {
                holder.textViewCategory.setTextColor(0xffc50500);
            } else {
                holder.textViewCategory.setTextColor(Color.BLACK);
            }
            // The time is appended in base 36, so an alert whose time is 1295 shows "(zz)", since
            // 35*36+35 = 1295.
            holder.textViewCategory.setText(data.toString()  + "(" + Long.toString(data.time, 36) + ")");
            // The same time is also shown as a date and time in GlobalData.timeZone.
            holder.textViewTime.setText(EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss", GlobalData.timeZone).format(new Date(data.time)));
            holder.imageViewBg.setVisibility((selectedData != null && selectedData.equals(data)) ? View.VISIBLE : View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row deselects it, and tapping any other row moves the
                    // selection there. notifyDataSetChanged on the outer adapter field, which is
                    // this same adapter, rebinds every row so the previous highlight is hidden.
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
            TextView textViewCategory;
            TextView textViewTime;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewCategory = (TextView) itemView.findViewById(R.id.textViewCategory);
                textViewTime = (TextView) itemView.findViewById(R.id.textViewTime);
            }
        }
    }
}
