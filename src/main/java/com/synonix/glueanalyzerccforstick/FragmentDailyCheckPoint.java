/*
 * Add parses the text field as a time, appends a HistoryCheckPoint, re-sorts
 * GlobalData.historyCheckPointList by time and saves, all under GlobalData.lock; Delete removes
 * the selected row by its index tag and saves. After each change refresh rebuilds every row from
 * the list with its index as tag and drops the selection, so tags match list positions again.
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
import android.widget.EditText;

import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.lib.EsyUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the daily shift end times and adds or deletes them. The list is kept in ascending order,
 * which getCurrentCheckPointTimeStamp relies on, and saved after each change.
 */
public class FragmentDailyCheckPoint extends Fragment {

    public EsyDropdownList.RecyclerViewDropdownListAdapter adapter;
    private EditText editTextCheckPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily_check_point, container, false);

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.daily_check_point));

        editTextCheckPoint = view.findViewById(R.id.editTextCheckPoint);

        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryCheckPoint checkPoint = new HistoryCheckPoint();
                // Input that doesn't fit H:mm, such as "25:00", "8:5" or an empty field, shows
                // invalid_time and adds nothing.
                try {
                    // "8:00" and "08:00" both give "08:00", the form the history shift filter matches.
                    checkPoint.hhmmText = LocalTime.parse(editTextCheckPoint.getText().toString().trim(), DateTimeFormatter.ofPattern("H:mm")).toString();
                } catch (Exception e) {
                    MessageBox.show(getResources().getString(R.string.invalid_time));
                    return;
                }
                // Add, sort and save happen under one lock, so no reader sees the list with the
                // new entry out of order.
                synchronized (GlobalData.lock) {
                    GlobalData.historyCheckPointList.add(checkPoint);
                    // Sorting by time puts "09:00" before "10:00"; the sort is stable and
                    // duplicates are kept, so adding "8:00" twice gives two rows.
                    Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                        @Override
                        public int compare(HistoryCheckPoint o1, HistoryCheckPoint o2) {
                            return o1.getLocalTime().compareTo(o2.getLocalTime());
                        }
                    });
                    HistoryCheckPoint.save();
                }
                // Cleared only after a successful add, so a rejected entry stays in the field to
                // be corrected.
                editTextCheckPoint.setText("");
                refresh();
            }
        });

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked there is nothing to delete.
                if (adapter.selectedData == null) {
                    return;
                }
                synchronized (GlobalData.lock) {
                    // parseInt yields an int, so the index overload of remove is used, not removal
                    // by object.
                    GlobalData.historyCheckPointList.remove(Integer.parseInt(adapter.selectedData.tag));
                    HistoryCheckPoint.save();
                }
                // refresh also clears the selection, so a second press without a new pick does
                // nothing.
                refresh();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewCheckPoint);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));
        adapter = new EsyDropdownList.RecyclerViewDropdownListAdapter(new ArrayList<EsyDropdownList.Data>(), null, new EsyDropdownList.OnResultListener() {
            @Override
            public void onResult(String tag) {
                // The tag is the row index set by refresh.
                adapter.selectedData = adapter.list.get(Integer.parseInt(tag));
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        refresh();

        return view;
    }

    /**
     * The rows show the check points in their order; each row's tag is its index.
     */
    private void refresh() {
        ArrayList<EsyDropdownList.Data> dataList = new ArrayList<>();
        // Rows appear in list order, which the add step keeps sorted by time.
        for (int i = 0; i < GlobalData.historyCheckPointList.size(); i++) {
            dataList.add(new EsyDropdownList.Data(GlobalData.historyCheckPointList.get(i).hhmmText, String.valueOf(i)));
        }
        adapter.list = dataList;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }
}
