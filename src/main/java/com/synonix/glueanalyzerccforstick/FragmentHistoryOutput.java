/*
 * Shows the saved production records from GlobalData.historyOutputDataList in a selectable list,
 * filtered by a shift time picked from a dropdown. From this list the user can delete the selected
 * record, clear all records, or open a full-screen detail popup for the selected record.
 * refreshShift copies the matching records under GlobalData.lock into the adapter's own list. A
 * row click stores the chosen record in the adapter's selectedData, which the delete and detail
 * buttons then act on. The fragment registers with MainActivity for sample-active checks in
 * onCreateView and unregisters in onDestroy; each check rewrites the activity title with the
 * machine start or stop state.
 */
package com.synonix.glueanalyzerccforstick;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistoryOutput extends Fragment implements MainActivity.OnSampleActiveCheckListener {

    /**
     * Created in onCreateView; the button handlers read and change its list and selectedData
     * directly, so they must not run before it exists.
     */
    public RecyclerViewHistoryAdapter adapter;

    /**
     * "-1" stands for all shifts; any other value is a check point's hhmmText, matched as a
     * substring of each record's date-time text in refreshShift.
     */
    public String curShift = "-1";
    public TextView textViewComboBoxShift;
    public TextView spaceComboBoxShift;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Sets the title at once, so it is correct before MainActivity sends its first check to
        // this fragment.
        onSampleActiveCheck();

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's list is a separate copy built by refreshShift, so the record must
                // be removed from both the global list and the shown list before the history is
                // saved.
                synchronized (GlobalData.lock) {
                    GlobalData.historyOutputDataList.remove(adapter.selectedData);
                    adapter.list.remove(adapter.selectedData);
                    OutputData.save(null);
                }
                // Drops the selection so the deleted record is neither highlighted nor opened by
                // the detail button.
                adapter.selectedData = null;
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only after the user confirms with OK. The adapter's list is cleared
                // separately because it is not the stored history list.
                MessageBox.show(getResources().getString(R.string.clear_history_ouput_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int result) {
                        if (result == MessageBox.RESULT_OK) {
                            OutputData.clearHistoryOutputList(null);
                            adapter.list.clear();
                            adapter.selectedData = null;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.buttonDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no row selected the detail button does nothing.
                if (adapter.selectedData == null) {
                    return;
                }

                LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.dialog_history_detail, null);

                // The popup fills the screen and ignores outside touches, so the click handler on
                // textViewScreen below is what closes it.
                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                final OutputData data = adapter.selectedData;

                TextView textViewTitle = popupView.findViewById(R.id.textViewTitle);
                textViewTitle.setText(data.getDateTime());

                TextView textViewOutput = popupView.findViewById(R.id.textViewOutput);
                textViewOutput.setText(String.valueOf(data.output));
                TextView textViewQualifiedRate = popupView.findViewById(R.id.textViewQualifiedRate);
                // Qualified rate is (output - waste) / output as a percent, shown as 100% when
                // output is 0 so nothing is divided by zero; e.g. output 200 and waste 5 give 100
                // * 195 / 200 = "97.50%".
                textViewQualifiedRate.setText(String.format("%.2f%%", data.output > 0 ? 100f * (data.output - data.getWaste()) / data.output : 100f));
                TextView textViewWaste = popupView.findViewById(R.id.textViewWaste);
                textViewWaste.setText(String.valueOf(data.getWaste()));

                TextView textViewTooMuchGlue = popupView.findViewById(R.id.textViewTooMuchGlue);
                // Each waste kind is shown as its count and its share of output, using 0% when
                // output is 0; e.g. 3 of 200 gives "3(1.50%)". Multiplying by 100f forces float
                // division.
                textViewTooMuchGlue.setText(String.format("%d(%.2f%%)", data.wasteTooMuchGlue, data.output > 0 ? 100f * data.wasteTooMuchGlue / data.output : 0f));
                TextView textViewTooLittleGlue = popupView.findViewById(R.id.textViewTooLittleGlue);
                textViewTooLittleGlue.setText(String.format("%d(%.2f%%)", data.wasteTooLittleGlue, data.output > 0 ? 100f * data.wasteTooLittleGlue / data.output : 0f));
                TextView textViewWrongLength = popupView.findViewById(R.id.textViewWrongLength);
                textViewWrongLength.setText(String.format("%d(%.2f%%)", data.wasteWrongLength, data.output > 0 ? 100f * data.wasteWrongLength / data.output : 0f));

                popupView.findViewById(R.id.textViewScreen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        textViewComboBoxShift = view.findViewById(R.id.textViewComboBoxShift);
        spaceComboBoxShift = view.findViewById(R.id.spaceComboBoxShift);
        spaceComboBoxShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first entry means all shifts, with value "-1". Each check point then adds
                // one entry whose label and value are both its hhmmText, so the chosen value can
                // be matched directly against record date-times.
                ArrayList<EsyDropdownList.Data> dataList = new ArrayList<>();
                dataList.add(new EsyDropdownList.Data(EsyUtils.app.getString(R.string.all), "-1"));
                for (HistoryCheckPoint historyCheckPoint : GlobalData.historyCheckPointList) {
                    dataList.add(new EsyDropdownList.Data(historyCheckPoint.hhmmText, historyCheckPoint.hhmmText));
                }
                EsyDropdownList.show(dataList, curShift, spaceComboBoxShift, new EsyDropdownList.OnResultListener() {
                    @Override
                    public void onResult(String selectedValue) {
                        // Rebuilds the list only when the picked value differs from the current
                        // shift.
                        if (selectedValue.compareTo(curShift) != 0) {
                            curShift = selectedValue;
                            refreshShift();
                        }
                    }
                });
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewAlert);
        LinearLayoutManager layoutManager = new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; refreshShift below fills it, and it must run after this line
        // because it replaces adapter.list.
        adapter = new RecyclerViewHistoryAdapter(new ArrayList<OutputData>());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refreshShift();

        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        return view;
    }

    /**
     * Updates the shift label, then rebuilds the shown list from the global history for the
     * current shift.
     */
    public void refreshShift() {
        if (curShift.compareTo("-1") == 0) {
            textViewComboBoxShift.setText(EsyUtils.app.getString(R.string.all));
        } else {
            textViewComboBoxShift.setText(curShift);
        }

        List<OutputData> dataList = new ArrayList<OutputData>();

        synchronized (GlobalData.lock) {
            for (OutputData outputData : GlobalData.historyOutputDataList) {
                // A record is kept when the shift is "-1", or when its getDateTime() text contains
                // curShift anywhere; e.g. curShift "08:00" keeps any record whose date-time text
                // includes "08:00".
                if (curShift.compareTo("-1") != 0 && outputData.getDateTime().indexOf(curShift) == -1) {
                    continue;
                }
                dataList.add(outputData);
            }
        }

        // The new list replaces the old one, and the selection is reset because the selected
        // record may have been filtered out.
        adapter.list = dataList;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter<RecyclerViewHistoryAdapter.ViewHolder> {
        private List<OutputData> list;
        /**
         * The highlighted row's record, matched by equals() when rows are bound; null means
         * nothing is selected.
         */
        private OutputData selectedData;

        public RecyclerViewHistoryAdapter(List<OutputData> list) {
            this.list = list;
        }

        @Override
        public RecyclerViewHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHistoryAdapter.ViewHolder holder, int position) {
            final OutputData data = list.get(position);
            holder.textViewPresetName.setText(data.name);
            holder.textViewDate.setText(data.getDateTime());
            holder.textViewOutput.setText(String.valueOf(data.output));
            holder.textViewWaste.setText(String.valueOf(data.getWaste()));
            // Uses the same qualified-rate rule as the detail popup, giving 100% when output is 0.
            holder.textViewQualifiedRate.setText(String.format("%.2f%%", data.output > 0 ? 100f * (data.output - data.getWaste()) / data.output : 100f));
            // Only the row whose record equals selectedData shows the highlight background.
            holder.imageViewBg.setVisibility(data.equals(selectedData) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinds every row so the old highlight is hidden and the new one shown; the
                    // adapter field refers to this same instance.
                    selectedData = data;
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds the row's views, looked up once when the holder is created.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewPresetName;
            TextView textViewDate;
            TextView textViewOutput;
            TextView textViewWaste;
            TextView textViewQualifiedRate;

            ViewHolder(View view) {
                super(view);
                imageViewBg = view.findViewById(R.id.imageViewBg);
                textViewPresetName = view.findViewById(R.id.textViewPresetName);
                textViewDate = view.findViewById(R.id.textViewDate);
                textViewOutput = view.findViewById(R.id.textViewOutput);
                textViewWaste = view.findViewById(R.id.textViewWaste);
                textViewQualifiedRate = view.findViewById(R.id.textViewQualifiedRate);
            }
        }
    }

    @Override
    public void onSampleActiveCheck() {
        // Skips the update when the fragment is not attached, since getResources would need a
        // host; this also covers calls from MainActivity after detachment.
        if (!isAdded()) {
            return;
        }

        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.history_output) + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);
    }
}
