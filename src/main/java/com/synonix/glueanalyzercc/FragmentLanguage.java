/*
 * Lets the user choose the app language from a fixed list of locale codes, shown in a RecyclerView
 * where one row can be selected. The selection starts at the current GlobalData language and
 * country. Pressing OK splits the chosen code at "_", stores both parts in GlobalData and persists
 * them through EsyLocaleHelper. After confirmation it shows a waiting dialog and reboots the app
 * so the locale takes effect. A handler re-sets the screen title every refreshInterval until
 * onDestroy.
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
import com.synonix.lib.EsyLocaleHelper;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentLanguage extends Fragment {
    private RecyclerViewAdapter adapter;

    private Handler handler=new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);

        ArrayList<String> list=new ArrayList<>();

        // Codes take the form language_country. Each one needs a "_" for the split on OK and a key
        // in GlobalData.language2ResMap for its label.
        list.add("en_US");
        list.add("zh_CN");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewLanguage);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        adapter = new RecyclerViewAdapter(list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Preselects the current locale. If that code is not in the list, no row is highlighted,
        // but selectedData still holds it, so OK saves it again.
        adapter.selectedData=GlobalData.language+"_"+GlobalData.country;
        adapter.notifyDataSetChanged();

        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected row clears the selection, and OK then does nothing.
                if(adapter.selectedData==null){
                    return;
                }

                String[] data=adapter.selectedData.split("_");
                GlobalData.language=data[0];
                GlobalData.country=data[1];
                // The locale is persisted before the dialog, so Cancel does not undo it; only the
                // reboot is skipped.
                EsyLocaleHelper.persist(EsyUtils.app,GlobalData.language,GlobalData.country);

                MessageBox.show(EsyUtils.app.getResources().getString(R.string.language_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int returnValue) {
                        if(returnValue==MessageBox.RESULT_OK){
                            DialogWaiting.show();

                            EsyUtils.reboot();
                        }
                    }
                });
            }
        });

        refresh();
        return view;
    }

    public void refresh(){
        // Removing the pending post first keeps a single timer chain.
        handler.removeCallbacks(refreshRunnable);

        refreshTitle();

        handler.postDelayed(refreshRunnable,GlobalData.refreshInterval);
    }

    private Runnable refreshRunnable=new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void refreshTitle(){
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.language));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * A non-static inner class, so onBindViewHolder can call the fragment's getString.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        public List<String> list;
        /**
         * Holds the chosen code, or null when nothing is selected; at most one row is marked at a
         * time.
         */
        public String selectedData=null;

        public RecyclerViewAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language,parent,false);
            ViewHolder viewHolder=new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final String data=list.get(position);
            holder.textViewLanguage.setText(getString(GlobalData.language2ResMap.get(data)));
            // INVISIBLE rather than GONE, so rows keep the same size whether or not they are
            // selected.
            holder.imageViewBg.setVisibility(selectedData!=null&&selectedData.equals(data)?View.VISIBLE:View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping toggles the selection. notifyDataSetChanged rebinds every row, which
                    // clears the previous highlight.
                    if(selectedData!=null&&selectedData.equals(data)){
                        selectedData=null;
                    }else{
                        selectedData=data;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            ImageView imageViewBg;
            TextView textViewLanguage;
            ViewHolder(View view)
            {
                super(view);
                imageViewBg=(ImageView) view.findViewById(R.id.imageViewBg);
                textViewLanguage=(TextView) view.findViewById(R.id.textViewLanguage);
            }
        }
    }
}
