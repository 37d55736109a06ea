package com.synonix.glueanalyzerccforstick;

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

    public RecyclerViewAlertAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert, container, false);

        onSampleActiveCheck();

        view.findViewById(R.id.buttonView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alerts without a result, such as reject disabled, have no waveform to show.
                if (adapter.selectedData == null || adapter.selectedData.getResult() == null) {
                    return;
                }
                synchronized (GlobalData.lock) {
                    GlobalData.lockedAlertList = new ArrayList<>(adapter.list);
                    GlobalData.lockedAnalysisResult = adapter.selectedData.getResult();
                }
                ((MainActivity) EsyUtils.app).showFragmentOscilloscope();
            }
        });

        view.findViewById(R.id.buttonUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (GlobalData.lock) {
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
                MessageBox.show(getResources().getString(R.string.clear_alert_prompt), 0, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int result) {
                        if (result == 0) {
                            Alert.clearAlert();
                            refresh();
                        }
                    }
                });
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewAlert);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        adapter = new RecyclerViewAlertAdapter(new ArrayList<Alert>());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refresh();

        ((MainActivity) EsyUtils.app).addOnSampleActiveCheckListener(this);

        return view;
    }

    /**
     * Shows a snapshot: the kept list while a result is locked, otherwise the live one.
     */
    public void refresh() {
        synchronized (GlobalData.lock) {
            adapter.list = new ArrayList<>(GlobalData.lockedAnalysisResult != null ? GlobalData.lockedAlertList : GlobalData.alertList);
        }
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    public class RecyclerViewAlertAdapter extends RecyclerView.Adapter<RecyclerViewAlertAdapter.ViewHolder> {
        private List<Alert> list;
        private Alert selectedData;

        public RecyclerViewAlertAdapter(List<Alert> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dropdown, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Alert data = list.get(position);
            holder.textViewContent.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(data.time)) + "  " + data.toString());
            holder.imageViewBg.setVisibility(data.equals(selectedData) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedData = data;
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
            TextView textViewContent;

            ViewHolder(View view) {
                super(view);
                imageViewBg = (ImageView) view.findViewById(R.id.imageViewBg);
                textViewContent = (TextView) view.findViewById(R.id.textViewContent);
            }
        }
    }

    @Override
    public void onSampleActiveCheck() {
        if (!isAdded()) {
            return;
        }

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.alert) + GlobalData.getLockedResultTitle() + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) EsyUtils.app).removeOnSampleActiveCheckListener(this);
    }
}
