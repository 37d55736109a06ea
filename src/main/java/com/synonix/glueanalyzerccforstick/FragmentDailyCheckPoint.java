package com.synonix.glueanalyzerccforstick;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.lib.EsyUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the daily shift end times and adds or deletes them. The list is kept in ascending order,
 * which getCurrentCheckPointTimeStamp relies on, and saved after each change.
 */
public class FragmentDailyCheckPoint extends Fragment {

    public RecyclerViewCheckPointAdapter adapter;
    private EditText editTextCheckPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily_check_point, container, false);

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.daily_check_point));

        editTextCheckPoint = (EditText) view.findViewById(R.id.editTextCheckPoint);

        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryCheckPoint checkPoint = new HistoryCheckPoint();
                try {
                    // "8:00" and "08:00" both give "08:00", the form the history shift filter matches.
                    checkPoint.hhmmText = LocalTime.parse(editTextCheckPoint.getText().toString().trim(), DateTimeFormatter.ofPattern("H:mm")).toString();
                } catch (Exception e) {
                    MessageBox.show(getResources().getString(R.string.invalid_time));
                    return;
                }
                synchronized (GlobalData.lock) {
                    GlobalData.historyCheckPointList.add(checkPoint);
                    Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                        @Override
                        public int compare(HistoryCheckPoint o1, HistoryCheckPoint o2) {
                            return o1.getLocaleTime().compareTo(o2.getLocaleTime());
                        }
                    });
                    HistoryCheckPoint.save();
                }
                editTextCheckPoint.setText("");
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.selectedData == null) {
                    return;
                }
                synchronized (GlobalData.lock) {
                    GlobalData.historyCheckPointList.remove(adapter.selectedData);
                    HistoryCheckPoint.save();
                }
                adapter.selectedData = null;
                adapter.notifyDataSetChanged();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewCheckPoint);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        adapter = new RecyclerViewCheckPointAdapter(GlobalData.historyCheckPointList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        return view;
    }

    public class RecyclerViewCheckPointAdapter extends RecyclerView.Adapter<RecyclerViewCheckPointAdapter.ViewHolder> {
        private List<HistoryCheckPoint> list;
        private HistoryCheckPoint selectedData;

        public RecyclerViewCheckPointAdapter(List<HistoryCheckPoint> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dropdown, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final HistoryCheckPoint data = list.get(position);
            holder.textViewContent.setText(data.hhmmText);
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
}
