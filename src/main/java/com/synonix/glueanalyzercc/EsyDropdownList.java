/*
 * Shows a pick list of text and tag pairs in a full-screen popup placed near the view that opened
 * it, and reports the tag of the tapped row to a listener. show builds the popup, finds the row
 * whose tag matches the selected tag, and hands the list to the adapter, which highlights that
 * row. A row tap goes to a wrapper listener that forwards the tag and then dismisses the popup. A
 * tap on the empty screen area only dismisses it, so in that case the caller gets no result.
 */
package com.synonix.glueanalyzercc;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class EsyDropdownList {
    /**
     * Receives the tag of the row the user taps, never its display text.
     */
    public interface OnResultListener{
        void onResult(String tag);
    }

    public static class Data{
        public String text;
        public String tag;
        public Data(String text, String tag){
            this.text = text;
            this.tag = tag;
        }
    }

    public static void show(List<Data> dataList, String selectedTag, View caller, OnResultListener listener){

        LayoutInflater inflater = (LayoutInflater)EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewCommonDropdownList = inflater.inflate(R.layout.dropdown_common, null);
        final PopupWindow popupWindow = new PopupWindow(viewCommonDropdownList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        ArrayList<Data> finalDataList = new ArrayList<Data>();
        finalDataList.addAll(dataList);
        Data selectedData = null;
        if(selectedTag!=null){
            for(Data data: finalDataList){
                // Tags match by exact string equality and the first match wins. If none matches,
                // or selectedTag is null, selectedData stays null and no row is highlighted.
                if(data.tag.compareTo(selectedTag)==0){
                    selectedData = data;
                    break;
                }
            }
        }

        RecyclerView recycleViewList = (RecyclerView)viewCommonDropdownList.findViewById(R.id.recycleViewList);
        recycleViewList.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        // The wrapper calls the caller's listener before dismissing, so the popup is still showing
        // while the caller handles the tag.
        RecyclerViewDropdownListAdapter recyclerViewDropdownListAdapter = new RecyclerViewDropdownListAdapter(dataList, selectedData, new OnResultListener() {
            @Override
            public void onResult(String tag) {
                listener.onResult(tag);
                popupWindow.dismiss();
            }
        });
        recycleViewList.setItemAnimator(new DefaultItemAnimator());
        recycleViewList.setAdapter(recyclerViewDropdownListAdapter);

        DisplayMetrics metrics = new DisplayMetrics();
        EsyUtils.app.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] pos = new int[2];
        // Gets the caller's top-left corner in screen pixels, and x is then moved right by 75
        // pixels.
        caller.getLocationOnScreen(pos);
        pos[0] += 75;

        // Moves the list up by 32 for each row above the selected one, less one row. For index 3,
        // y drops by 64 and for index 0 it rises by 32. With no selection, indexOf gives -1 and y
        // rises by 64.
        pos[1] -= (dataList.indexOf(selectedData) - 1) * 32;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)recycleViewList.getLayoutParams();
        // The biases are the position as a fraction of the screen size; for example, x = 540 on a
        // screen 1080 pixels wide gives 0.5.
        lp.horizontalBias = pos[0] * 1.0f / metrics.widthPixels;
        lp.verticalBias = pos[1] * 1.0f / metrics.heightPixels;

        // Layout is requested again on the views around the list, so that the changed biases are
        // applied when the popup is shown.
        viewCommonDropdownList.findViewById(R.id.spaceLeft).requestLayout();
        viewCommonDropdownList.findViewById(R.id.spaceRight).requestLayout();
        viewCommonDropdownList.findViewById(R.id.spaceTop).requestLayout();
        viewCommonDropdownList.findViewById(R.id.spaceBottom).requestLayout();
        viewCommonDropdownList.findViewById(R.id.imageViewBg).requestLayout();

        viewCommonDropdownList.findViewById(R.id.spaceScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public static class RecyclerViewDropdownListAdapter extends RecyclerView.Adapter<RecyclerViewDropdownListAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewContent;
            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewContent = (TextView) itemView.findViewById(R.id.textViewContent);
            }
        }

        public List<Data> list;
        public Data selectedData = null;
        public OnResultListener listener;

        /**
         * Keeps the caller's list and selection as given. The list is not copied, so later changes
         * to it show up in the adapter.
         */
        public RecyclerViewDropdownListAdapter(List<Data> data, Data selectedData, OnResultListener listener){
            this.list = data;
            this.selectedData = selectedData;
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_dropdown, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Data data = list.get(position);
            holder.textViewContent.setText(data.text);
            // Data does not override equals, so only the very object found in show gets the
            // visible background. This works because the copied list holds the same Data objects
            // as dataList.
            holder.imageViewBg.setVisibility(data.equals(selectedData)?View.VISIBLE:View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onResult(data.tag);
                }
            });
        }
        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
