/*
 * Lists analysis-settings presets from one of two sources: the saved GlobalData.settingsList
 * ("latest"), or settings cloned from history output data. The user selects at most one row, and
 * can then delete it (saved presets only) or load it as GlobalData.currentAnalysisSettings and
 * open the advanced fragment. refreshType rebuilds the list under GlobalData.lock and preselects
 * the entry matching the current settings. The name of the last preset loaded from the saved list
 * is kept in EsyLocalStorage under "last_settings_name", and it is cleared when that preset is
 * deleted.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.AnalysisSettings;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentPreset extends Fragment {
    /**
     * This is a local copy of the source choice. It is written back to
     * GlobalData.isHistorySettings only when a preset is loaded.
     */
    private boolean isHistorySettings;
    private TextView textViewComboBoxType;
    private TextView spaceComboBoxType;
    private Button buttonDelete;

    public class RecyclerViewPresetAdapter extends RecyclerView.Adapter<RecyclerViewPresetAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewName;
            TextView textViewModifiedTime;

            ViewHolder(View itemView) {
                super(itemView);

                this.imageViewBg=itemView.findViewById(R.id.imageViewBg);
                this.textViewName=itemView.findViewById(R.id.textViewName);
                this.textViewModifiedTime=itemView.findViewById(R.id.textViewModifiedTime);
            }
        }

        /**
         * Holds the single selected row, or null for none. Rows are matched with equals, both when
         * highlighting and when toggling.
         */
        public AnalysisSettings selectedData=null;

        public List<AnalysisSettings> list;

        public RecyclerViewPresetAdapter(List<AnalysisSettings> list) {
            this.list = list;
        }

        @Override
        public RecyclerViewPresetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset, parent, false);
            return new RecyclerViewPresetAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewPresetAdapter.ViewHolder holder, int position) {
            final AnalysisSettings data = list.get(position);
            holder.textViewName.setText(data.name);
            // modifiedTime is a millisecond timestamp, formatted as local date and time.
            holder.textViewModifiedTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(data.modifiedTime)));
            // Only the selected row shows its background image.
            holder.imageViewBg.setVisibility(selectedData!=null && selectedData.equals(data)?View.VISIBLE:View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row clears the selection, and tapping any other row
                    // moves it there. Rebinding every row clears the old highlight.
                    if(selectedData!=null && selectedData.equals(data)){
                        selectedData=null;
                    }else {
                        selectedData = data;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
    private RecyclerViewPresetAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preset, container, false);

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.load_preset));

        // The list starts empty. refreshType at the end of onCreateView replaces it.
        ArrayList<AnalysisSettings> dataList=new ArrayList<>();
        RecyclerView recyclerView=view.findViewById(R.id.recyclerViewPreset);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL,false));
        adapter=new RecyclerViewPresetAdapter(dataList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        isHistorySettings=GlobalData.isHistorySettings;

        textViewComboBoxType=view.findViewById(R.id.textViewComboBoxType);
        spaceComboBoxType=view.findViewById(R.id.spaceComboBoxType);
        spaceComboBoxType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<EsyDropdownList.Data> dataList=new ArrayList<>();
                // Dropdown tags are the string forms of the boolean source flag, parsed back with
                // parseBoolean.
                dataList.add(new EsyDropdownList.Data(EsyUtils.app.getString(R.string.lastest),"false"));
                dataList.add(new EsyDropdownList.Data(EsyUtils.app.getString(R.string.history),"true"));
                EsyDropdownList.show(dataList, String.valueOf(isHistorySettings), spaceComboBoxType, new EsyDropdownList.OnResultListener() {
                    @Override
                    public void onResult(String tag) {
                        // Choosing the source already shown returns early, so the list and its
                        // selection are kept.
                        if(tag.compareTo(String.valueOf(isHistorySettings))==0)return;

                        isHistorySettings=Boolean.parseBoolean(tag);
                        refreshType();
                    }
                });
            }
        });

        buttonDelete=view.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete and load do nothing when no row is selected.
                if(adapter.selectedData==null)return;
                MessageBox.show(getResources().getString(R.string.delete_preset_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int result) {
                        if(result==MessageBox.RESULT_OK){
                            //删除数据
                            GlobalData.settingsList.remove(adapter.selectedData);
                            //保存
                            AnalysisSettings.save(null);
                            //如果要删除的数据名称是上一次参数数据的名称，那么删除保存的上一次参数数据名称
                            if(EsyLocalStorage.getItem("last_settings_name")!=null && EsyLocalStorage.getItem("last_settings_name").compareTo(adapter.selectedData.name)==0) {
                                EsyLocalStorage.setItem("last_settings_name", null);
                            }
                            //刷新
                            adapter.list.remove(adapter.selectedData);
                            // refreshType gave the adapter its own list, so the row is removed
                            // from it as well as from settingsList. selectedData is cleared only
                            // now because the name comparison above still reads it.
                            adapter.selectedData=null;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.buttonLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading overwrites the current settings with a clone of the selected entry.
                if(adapter.selectedData==null)return;

                //设置当前计算参数为应用的参数数据
                GlobalData.currentAnalysisSettings=(AnalysisSettings)adapter.selectedData.clone();
                //如果要应用的参数数据不是历史数据，且不等于上一次参数数据，则保存法线为上一次参数数据
                if(!isHistorySettings && (EsyLocalStorage.getItem("last_settings_name")==null || EsyLocalStorage.getItem("last_settings_name").compareTo(GlobalData.currentAnalysisSettings.name)!=0)){
                    // Only presets from the saved list become the last-used name. History entries
                    // never do.
                    EsyLocalStorage.setItem("last_settings_name",GlobalData.currentAnalysisSettings.name);
                }
                // Storing the source lets a later refreshType preselect this entry, since it only
                // preselects when the shown source matches.
                GlobalData.isHistorySettings=isHistorySettings;
                ((MainActivity) EsyUtils.app).showFragmentAdvanced();
            }
        });

        refreshType();

        return view;
    }

    /**
     * Shows the source label, rebuilds the list, enables delete only for saved presets, and
     * preselects the current settings.
     */
    private void refreshType(){
        textViewComboBoxType.setText(EsyUtils.app.getString(isHistorySettings?R.string.history:R.string.lastest));

        ArrayList<AnalysisSettings> dataList=new ArrayList<>();
        // The shared GlobalData lists are read under the lock and copied into a fresh list, so the
        // adapter never holds a shared list.
        synchronized (GlobalData.lock) {
            if (isHistorySettings) {
                for (OutputData historyOutputData : GlobalData.historyOutputDataList) {
                    // History entries without settings are skipped.
                    if(historyOutputData.settings==null)continue;
                    AnalysisSettings as = (AnalysisSettings) historyOutputData.settings.clone();
                    // The clone's modifiedTime becomes the history entry's timestamp, which is the
                    // key used to match history rows below.
                    as.modifiedTime = historyOutputData.timeStamp;
                    dataList.add(as);
                }
            } else {
                dataList.addAll(GlobalData.settingsList);
            }
        }
        buttonDelete.setEnabled(!isHistorySettings);
        adapter.list=dataList;
        adapter.selectedData=null;
        // History rows match the current settings by modifiedTime, saved presets by name. The
        // first match wins.
        if(isHistorySettings==GlobalData.isHistorySettings){
            for(AnalysisSettings as:dataList){
                if((isHistorySettings && as.modifiedTime==GlobalData.currentAnalysisSettings.modifiedTime) || (!isHistorySettings && as.name.compareTo(GlobalData.currentAnalysisSettings.name)==0)){
                    adapter.selectedData=as;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
