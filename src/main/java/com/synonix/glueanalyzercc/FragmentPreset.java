/*
 * Lists either saved analysis presets or settings taken from history output records. The user can
 * select one, delete a saved one, or load it as the current settings and move to the advanced
 * screen. The type dropdown switches isHistorySettings, and refreshType rebuilds the adapter's
 * list and preselection from GlobalData while holding GlobalData.lock. The adapter keeps one
 * selection in selectedData, which the delete and load buttons read. Delete is disabled while
 * history entries are shown.
 */
package com.synonix.glueanalyzercc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentPreset extends Fragment {
    //region Class Member

    private RecyclerViewPresetAdapter adapter;
    private TextView textViewComboBoxType;
    private TextView spaceComboBoxType;
    private Button buttonDelete;

    /**
     * The mode shown on this screen. It is copied from GlobalData.isHistorySettings on creation
     * and written back only when a preset is loaded.
     */
    private boolean isHistorySettings;

    //endregion

    //region Event Handler

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preset, container, false);

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.load_preset));

        //配置列表
        List<AnalysisSettings> list = new ArrayList<AnalysisSettings>();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewPreset);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false)); //布局管理器，提供布局管理器
        adapter = new RecyclerViewPresetAdapter(list); //适配器
        recyclerView.setItemAnimator(new DefaultItemAnimator()); //动画
        recyclerView.setAdapter(adapter);

        //初始化配置类型
        isHistorySettings = GlobalData.isHistorySettings;

        //类型下拉框
        textViewComboBoxType = (TextView) view.findViewById(R.id.textViewComboBoxType);
        spaceComboBoxType = (TextView) view.findViewById(R.id.spaceComboBoxType);
        spaceComboBoxType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<EsyDropdownList.Data> dataList = new ArrayList<EsyDropdownList.Data>();
                dataList.add(new EsyDropdownList.Data(EsyUtils.app.getString(R.string.lastest), String.valueOf(false)));
                dataList.add(new EsyDropdownList.Data(EsyUtils.app.getString(R.string.history), String.valueOf(true)));

                // The tags are "false" for latest and "true" for history, and the current mode is
                // preselected.
                EsyDropdownList.show(dataList, String.valueOf(isHistorySettings), spaceComboBoxType, new EsyDropdownList.OnResultListener() {
                    @Override
                    public void onResult(String tag) {
                        // Choosing the mode already shown returns without reloading the list.
                        if (tag.compareTo(String.valueOf(isHistorySettings)) == 0) {
                            return;
                        }

                        isHistorySettings = Boolean.parseBoolean(tag);

                        refreshType();
                    }
                });
            }
        });

        buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选中数据判断
                if (adapter.selectedData == null) {
                    return;
                }

                MessageBox.show(getResources().getString(R.string.delete_preset_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int buttonType) {
                        if (buttonType == MessageBox.RESULT_OK) {
                            //删除配置
                            GlobalData.settingsList.remove(adapter.selectedData);
                            // The preset is removed from the global list first, so the save that
                            // follows writes the list without it.
                            AnalysisSettings.save(null);

                            //清除记录的配置名称
                            if (EsyLocalStorage.getItem("last_settings_name") != null) {
                                // The remembered last-loaded name is cleared only when it names
                                // the deleted preset.
                                if (EsyLocalStorage.getItem("last_settings_name").compareTo(adapter.selectedData.name) == 0) {
                                    EsyLocalStorage.setItem("last_settings_name", null);
                                }
                            }

                            //更新界面
                            adapter.list.remove(adapter.selectedData);
                            adapter.selectedData = null;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        //窗体按钮
        view.findViewById(R.id.buttonLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选中数据判断
                if (adapter.selectedData != null) {
                    GlobalData.currentAnalysisSettings = (AnalysisSettings) adapter.selectedData.clone();
                    // Only entries from the saved preset list update the remembered last name;
                    // loading a history entry leaves it unchanged.
                    if (!isHistorySettings) {
                        if (EsyLocalStorage.getItem("last_settings_name") == null || EsyLocalStorage.getItem("last_settings_name").compareTo(GlobalData.currentAnalysisSettings.name) != 0) {
                            EsyLocalStorage.setItem("last_settings_name", GlobalData.currentAnalysisSettings.name);
                        }
                    }
                    // The mode is written back so that the next refreshType on this screen
                    // preselects the current settings in the same mode.
                    GlobalData.isHistorySettings = isHistorySettings;
                    ((MainActivity) EsyUtils.app).showFragmentAdvanced();
                }
            }
        });

        refreshType();

        return view;
    }

    //endregion

    /**
     * 刷新类型显示
     */
    private void refreshType() {
        textViewComboBoxType.setText(EsyUtils.app.getString(isHistorySettings ? R.string.history : R.string.lastest));

        List<AnalysisSettings> list = new ArrayList<AnalysisSettings>();
        // The lock is held while copying from the shared GlobalData lists.
        synchronized (GlobalData.lock) {
            if (isHistorySettings) {
                for (OutputData outputData : GlobalData.historyOutputDataList) {
                    if (outputData.settings != null) {
                        // Each history entry is a clone stamped with its record's timeStamp, so
                        // the time column shows when the record was made. The preselection below
                        // then matches history entries by that time.
                        AnalysisSettings analysisSettings = (AnalysisSettings) outputData.settings.clone();
                        analysisSettings.modifiedTime = outputData.timeStamp;
                        list.add(analysisSettings);
                    }
                }
            } else {
                list.addAll(GlobalData.settingsList);
            }
        }
        buttonDelete.setEnabled(!isHistorySettings);

        adapter.list = list;
        adapter.selectedData = null;
        // The current settings are preselected only when the shown mode is the one they were
        // loaded from: by modifiedTime for history and by name for presets. The first match wins.
        if (isHistorySettings == GlobalData.isHistorySettings) {
            for (AnalysisSettings analysisSettings : list) {
                if ((isHistorySettings && analysisSettings.modifiedTime == GlobalData.currentAnalysisSettings.modifiedTime) || (!isHistorySettings && analysisSettings.name.compareTo(GlobalData.currentAnalysisSettings.name) == 0)) {
                    adapter.selectedData = analysisSettings;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    //region RecyclerViewPresetAdapter

    public class RecyclerViewPresetAdapter extends RecyclerView.Adapter<RecyclerViewPresetAdapter.ViewHolder> {
        /**
         * Holds the single selection, or null for none. Binding and clicks compare items to it
         * with equals.
         */
        public AnalysisSettings selectedData = null;
        public List<AnalysisSettings> list;

        public RecyclerViewPresetAdapter(List<AnalysisSettings> list) {
            this.list = list;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewName;
            TextView textViewModifiedTime;

            ViewHolder(View view) {
                super(view);

                imageViewBg = (ImageView) view.findViewById(R.id.imageViewBg);
                textViewName = (TextView) view.findViewById(R.id.textViewName);
                textViewModifiedTime = (TextView) view.findViewById(R.id.textViewModifiedTime);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { //创建列表项的布局，传递给Holder
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset, parent, false); //列表项布局
            final ViewHolder holder = new ViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final AnalysisSettings data = list.get(position);

            holder.textViewName.setText(data.name);
            holder.textViewModifiedTime.setText(EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss", GlobalData.timeZone).format(new Date(data.modifiedTime)));
            // The background image marks the selected row only.
            holder.imageViewBg.setVisibility(selectedData != null && selectedData.equals(data) ? View.VISIBLE : View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the selected row clears the selection, and clicking any other row
                    // selects it instead.
                    if (selectedData != null && selectedData.equals(data)) {
                        selectedData = null;
                    } else {
                        selectedData = data;
                    }

                    // A full rebind is needed so that the highlight moves off the previously
                    // selected row.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    //endregion
}
