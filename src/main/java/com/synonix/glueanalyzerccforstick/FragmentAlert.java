/*
 * Keeps a private snapshot of the alerts and mirrors it into the dropdown-list adapter, one row
 * per alert tagged with its index, so a tapped row maps straight back to its Alert. refresh takes
 * the snapshot under GlobalData.lock: the kept list while lockedAnalysisResult is set, the live
 * alertList otherwise. View writes both lock fields together before switching screens, Unlock
 * clears them and redraws, and Clear asks for confirmation first. The title follows MainActivity's
 * sample-active checks from onCreateView until onDestroy.
 */
package com.synonix.glueanalyzerccforstick;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.lib.EsyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the alerts, newest first. Viewing an alert's waveform locks its result, keeps the alert
 * list as it was then (lockedAlertList, which this screen shows while the lock holds) and opens
 * the oscilloscope; unlocking returns to the live result and alerts.
 */
public class FragmentAlert extends Fragment implements MainActivity.OnSampleActiveCheckListener {

    public EsyDropdownList.RecyclerViewDropdownListAdapter adapter;
    /**
     * The rows' index tags point into this list, so it is replaced only together with
     * adapter.list, as refresh does.
     */
    private List<Alert> alerts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert, container, false);

        // Sets the title at once instead of waiting for MainActivity's next check.
        onSampleActiveCheck();

        view.findViewById(R.id.buttonView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alerts without a result, such as reject disabled, have no waveform to show.
                Alert alert = getSelectedAlert();
                if (alert == null || alert.getResult() == null) {
                    return;
                }
                // Both fields change under one lock, so no reader sees the locked result next to
                // an older kept list. Copying alerts, the snapshot on screen, keeps the indexes
                // the user saw valid in the kept list.
                synchronized (GlobalData.lock) {
                    GlobalData.lockedAlertList = new ArrayList<>(alerts);
                    GlobalData.lockedAnalysisResult = alert.getResult();
                }
                ((MainActivity) EsyUtils.app).showFragmentOscilloscope();
            }
        });

        view.findViewById(R.id.buttonUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (GlobalData.lock) {
                    // Clearing the result is what makes refresh choose the live list again; the
                    // kept list is emptied, not nulled.
                    GlobalData.lockedAnalysisResult = null;
                    GlobalData.lockedAlertList = new ArrayList<>();
                }
                onSampleActiveCheck();
                refresh();
            }
        });

        view.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.show(getResources().getString(R.string.clear_alert_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int result) {
                        if (result == MessageBox.RESULT_OK) {
                            Alert.clearAlert();
                            refresh();
                        }
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewAlert);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        // A tapped row reports its tag, which refresh set to its index, so adapter.list.get finds
        // it directly; the redraw shows the new selection.
        adapter = new EsyDropdownList.RecyclerViewDropdownListAdapter(new ArrayList<EsyDropdownList.Data>(), null, new EsyDropdownList.OnResultListener() {
            @Override
            public void onResult(String tag) {
                adapter.selectedData = adapter.list.get(Integer.parseInt(tag));
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refresh();

        ((MainActivity) EsyUtils.app).addOnSampleActiveCheckListener(this);

        return view;
    }

    /**
     * Shows a snapshot: the kept list while a result is locked, otherwise the live one. Each row's
     * tag is its alert's index in the snapshot.
     */
    public void refresh() {
        synchronized (GlobalData.lock) {
            // Copied under the lock, so the rows are built from a list that can't change midway.
            alerts = new ArrayList<>(GlobalData.lockedAnalysisResult != null ? GlobalData.lockedAlertList : GlobalData.alertList);
        }
        ArrayList<EsyDropdownList.Data> dataList = new ArrayList<>();
        for (int i = 0; i < alerts.size(); i++) {
            // Each row shows the alert's time down to milliseconds, two spaces, then the alert's
            // own text; the tag is the row index.
            dataList.add(new EsyDropdownList.Data(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(alerts.get(i).time)) + "  " + alerts.get(i).toString(), String.valueOf(i)));
        }
        adapter.list = dataList;
        // Old tags may name other alerts in the new snapshot, so the selection is dropped.
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    private Alert getSelectedAlert() {
        // Null when nothing is picked; otherwise the tag is parsed back into an index into alerts.
        return adapter.selectedData == null ? null : alerts.get(Integer.parseInt(adapter.selectedData.tag));
    }

    @Override
    public void onSampleActiveCheck() {
        // The check can arrive while the fragment is not attached, when getResources would throw.
        // Once attached, the title says machine stop when the current time has reached
        // sampleActiveExpiredTime, else machine start.
        if (!isAdded()) {
            return;
        }

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.alert) + GlobalData.getLockedResultTitle() + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, so MainActivity stops calling this
        // fragment.
        super.onDestroy();
        ((MainActivity) EsyUtils.app).removeOnSampleActiveCheckListener(this);
    }
}
