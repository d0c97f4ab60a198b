/*
 * Shows a vertical list of fixed-offset zone names from GMT+14 down to GMT-12, and lets the user
 * select one row or clear the selection. On confirm, the chosen name is stored in
 * GlobalData.timeZone, made the JVM default zone and persisted under "time_zone", and the app then
 * returns to the system fragment. While the fragment lives, refresh re-sets the activity title and
 * reposts refreshRunnable on the handler every GlobalData.refreshInterval; onDestroy removes the
 * pending callback. The adapter keeps the selection in selectedData, which starts as the stored
 * zone so that row is highlighted.
 */
package com.synonix.glueanalyzercc;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class FragmentTimeZone extends Fragment {

    /**
     * Shared by the OK listener and the row click listeners, which both work through this one
     * adapter instance.
     */
    private RecyclerViewAdapter adapter;
    private Handler handler = new Handler();
    /**
     * Each run calls refresh, which posts this runnable again, so it repeats until removed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_zone, container, false);
        // 初始化列表数据
        ArrayList<String> timeZoneList = new ArrayList<>();
        // Counts down from 14 to -12, which gives 27 entries with east-most first. For i = -5,
        // "GMT" + i yields "GMT-5" because the minus sign comes with the number; only positive
        // offsets need an explicit "+".
        for (int i = 14; i >= -12; i--) {
            if (i > 0) {
                timeZoneList.add("GMT+" + i);
            } else if (i == 0) {
                timeZoneList.add("GMT");
            } else {
                timeZoneList.add("GMT" + i);
            }
        }
        // 获得滚动列表控件
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewTimeZone);
        // 设置布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        // 创建适配器
        adapter = new RecyclerViewAdapter(timeZoneList);
        // 设置动画
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 设置适配器
        recyclerView.setAdapter(adapter);
        // 更新数据
        adapter.selectedData = GlobalData.timeZone;
        // The selection is set after setAdapter, so a full redraw is needed to highlight the
        // stored zone. If the stored name matches no entry, no row is highlighted.
        adapter.notifyDataSetChanged();
        // 设置确认按钮监听
        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has toggled the selection off, confirming does nothing and the
                // screen stays open.
                if (adapter.selectedData == null) {
                    return;
                }
                GlobalData.timeZone = adapter.selectedData;
                // TimeZone.getTimeZone parses custom IDs such as "GMT+8". Setting the default
                // changes every later date formatting that relies on the default zone.
                TimeZone.setDefault(TimeZone.getTimeZone(GlobalData.timeZone)); // 设置时区
                EsyLocalStorage.setItem("time_zone", GlobalData.timeZone);
                ((MainActivity) EsyUtils.app).showFragmentSystem();
            }
        });
        // The first call sets the title at once and starts the periodic loop.
        refresh();
        return view;
    }

    /**
     * Removing before posting keeps at most one pending runnable, even when refresh is called
     * while one is already queued.
     */
    public void refresh() {
        // 清除定时更新事件
        handler.removeCallbacks(refreshRunnable);
        // 刷新界面
        refreshTitle();
        // 重新设置定时事件
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.time_zone));
    }

    /**
     * Without this removal the runnable would keep firing and rescheduling after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清除定时更新事件
        handler.removeCallbacks(refreshRunnable);
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        public List<String> list;
        /**
         * Null means no row is selected. Rows are matched by string equality.
         */
        public String selectedData = null;

        // 构造函数
        public RecyclerViewAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 通过LayoutInflater将自定义的布局文件item_time_zone.xml转换为View
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_zone, parent, false);
            // 将view传入ViewHolder，ViewHolder中会获得item_time_zone.xml中各个控件的对象
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // 根据位置，获得要展示的数据
            final String data = list.get(position);
            // 显示时区与选中状态
            holder.textViewTimeZone.setText(data);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the row is
            // selected.
            holder.imageViewBg.setVisibility(selectedData != null && selectedData.equals(data) ? View.VISIBLE : View.INVISIBLE);
            // 设置点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row clears the selection; tapping any other row moves
                    // the selection there.
                    if (selectedData != null && selectedData.equals(data)) {
                        selectedData = null;
                    } else {
                        selectedData = data;
                    }
                    // A full data-set refresh redraws every row, so the previously highlighted row
                    // loses its marker.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            // 显示内容
            ImageView imageViewBg;
            TextView textViewTimeZone;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = itemView.findViewById(R.id.imageViewBg);
                textViewTimeZone = itemView.findViewById(R.id.textViewTimeZone);
            }
        }
    }
}
