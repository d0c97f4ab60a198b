/*
 * Displays the current analysis result's process time and sample interval, and binds five setting
 * edit boxes so that each is saved when editing is done. The view refreshes on a repeating timer
 * of GlobalData.refreshInterval milliseconds and whenever the device reports a new analysis
 * result. Both paths go through refresh, which keeps only one timer pending. The title shows the
 * locked result and whether the machine is running, and it is also updated on each sample-active
 * check. onDestroy undoes the listener registrations made in onCreateView and stops the timer.
 */
package com.synonix.glueanalyzercc;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;

public class FragmentAdjustment extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, MainActivity.OnSampleActiveCheckListener {

    private Handler handler = new Handler();

    private TextView textViewProcessTime;
    private TextView textViewSampleInterval;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_adjustment, container, false);
        textViewProcessTime = (TextView)v.findViewById(R.id.textViewProcessTime);
        textViewSampleInterval = (TextView)v.findViewById(R.id.textViewSampleInterval);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextTrackLength);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextStdEncoder);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextRejectDurationPulse);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextRejectDelayDistance);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextMatStopThreshold);
        refresh();
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);
        return v;
    }

    public void refresh(){
        // Dropping the pending run first keeps a single timer chain even when device callbacks
        // also call refresh; without it, each callback would start another repeating chain.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

        if(textViewProcessTime!=null)
            textViewProcessTime.setText(String.valueOf(analysisResult.processTime));
        if(textViewSampleInterval!=null)
            textViewSampleInterval.setText(String.valueOf(analysisResult.sampleInterval));

        refreshTitle();

        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    @Override
    public void onAnalysisResultAvailable() {
        // Device callbacks are posted to the UI thread because refresh touches views. The isAdded
        // check skips the update if the fragment was detached before the post ran.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                refresh();
            }
        });
    }

    /**
     * Shows machine_stop once the current time has reached sampleActiveExpiredTime, and
     * machine_start before that. For example, with the expiry 5 s ahead, the title reads start
     * until those 5 s pass.
     */
    public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.adjustment) + GlobalData.getLockedResultTitle() + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop:R.string.machine_start));
    }

    @Override
    public void onSampleActiveCheck() {
        if(!isAdded()) return;
        refreshTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);
        handler.removeCallbacks(refreshRunnable);
    }
}
