/*
 * Pops up a full-screen list of text options placed near a calling view and reports the tag of the
 * tapped option. show copies the data and finds the item whose tag equals selectedTag. It then
 * builds a RecyclerViewDropdownListAdapter whose click callback forwards the tag to the caller's
 * listener and dismisses the popup. The list is positioned by turning the caller's screen location
 * into constraint biases, and a tap on spaceScreen dismisses without a result.
 */
package com.synonix.glueanalyzerccforstick;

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
    static public class Data {
        public String text;
        public String tag;

        public Data(String text, String tag) {
            this.text = text;
            this.tag = tag;
        }
    }

    public interface OnResultListener {
        void onResult(String tag);
    }

    public static class RecyclerViewDropdownListAdapter extends RecyclerView.Adapter<RecyclerViewDropdownListAdapter.ViewHolder> {
        public List<Data> list;
        public OnResultListener listener;
        /**
         * Compared by reference because Data does not override equals, so it is highlighted only
         * if it is one of the objects in list.
         */
        public Data selectedData = null;

        public RecyclerViewDropdownListAdapter(List<Data> list, Data selectedData, OnResultListener listener) {
            this.list = list;
            this.selectedData = selectedData;
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dropdown, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Data data = list.get(position);

            holder.textViewContent.setText(data.text);
            // Only the selected row shows its background image; INVISIBLE keeps the image's layout
            // space, so every row keeps the same size.
            holder.imageViewBg.setVisibility(selectedData != null && selectedData.equals(data) ? View.VISIBLE : View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResult(data.tag);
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

            ViewHolder(View itemView) {
                super(itemView);

                textViewContent = itemView.findViewById(R.id.textViewContent);
                imageViewBg = itemView.findViewById(R.id.imageViewBg);
            }
        }
    }

    static public void show(ArrayList<Data> dataList, String selectedTag, final View caller, final OnResultListener listener) {
        View dropdownView = ((LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dropdown_common, null);
        final PopupWindow dropdownWindow = new PopupWindow(dropdownView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dropdownWindow.setFocusable(true);
        dropdownWindow.setOutsideTouchable(false);

        ArrayList<Data> finalDataList = new ArrayList<>();
        finalDataList.addAll(dataList);

        // Stays null when selectedTag is null or no tag matches, leaving no row highlighted; every
        // tag in the list must be non-null or compareTo throws.
        Data selectedData = null;
        if (selectedTag != null) {
            for (Data data : finalDataList) {
                if (data.tag.compareTo(selectedTag) == 0) {
                    selectedData = data;
                    break;
                }
            }
        }

        RecyclerView recyclerView = dropdownView.findViewById(R.id.recycleViewList);

        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, LinearLayoutManager.VERTICAL, false));

        // The wrapping listener forwards the tag first and dismisses second, so the caller's
        // callback runs while the popup is still showing.
        RecyclerViewDropdownListAdapter adapter = new RecyclerViewDropdownListAdapter(dataList, selectedData, new OnResultListener() {
            @Override
            public void onResult(String tag) {
                listener.onResult(tag);
                dropdownWindow.dismiss();
            }
        });

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        EsyUtils.app.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int[] location = new int[2];
        caller.getLocationOnScreen(location);

        // Offsets the anchor 75 pixels right, and up 32 pixels per row that the selected item sits
        // below index 1: index 3 moves it up (3 - 1) * 32 = 64, index 0 moves it down 32, and no
        // selection (indexOf gives -1) moves it down 64.
        location[0] += 75;
        location[1] -= (dataList.indexOf(selectedData) - 1) * 32;

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();

        // The biases place the list as a fraction of screen size; for example x 375 on a
        // 1080-pixel-wide display gives 375 / 1080 ≈ 0.347. The params are changed in place, so
        // the views below are asked to lay out again.
        layoutParams.horizontalBias = (location[0] * 1.0f) / displayMetrics.widthPixels;
        layoutParams.verticalBias = (location[1] * 1.0f) / displayMetrics.heightPixels;

        dropdownView.findViewById(R.id.spaceLeft).requestLayout();
        dropdownView.findViewById(R.id.spaceRight).requestLayout();
        dropdownView.findViewById(R.id.spaceTop).requestLayout();
        dropdownView.findViewById(R.id.spaceBottom).requestLayout();
        dropdownView.findViewById(R.id.imageViewBg).requestLayout();

        // A tap on spaceScreen only dismisses the popup; the listener is not called.
        dropdownView.findViewById(R.id.spaceScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownWindow.dismiss();
            }
        });

        // The popup is full-screen and centred on the decor view of EsyUtils.app, so the bias
        // values alone decide where the list appears.
        dropdownWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
