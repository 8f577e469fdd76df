/*
 * Shows rows of text cells in a white table that scrolls vertically inside a horizontal scroller,
 * and lets the user pick a data row by tapping it. Each addRow captures a row index; a tap reports
 * it to the RowListener, highlights that row and sends "PROCESS" through the inherited listener.
 * keepFirstRowFix moves the first table row out of the vertical scroller into the container above
 * it, and clearTable empties both. Calls are expected in the order title row, data rows,
 * keepFirstRowFix, so that data row k ends up as child k of the table, the same number
 * highlightRow looks up.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.R;

import java.util.List;

public class ConfigTable extends ConfigOption {

    /**
     * Counts data rows added since the last clear; title rows do not advance it.
     */
    private int indexCounter = 0;
    private RowListener rowListener;
    private Context mContext;
    private TableLayout mTable;
    private TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
    /**
     * Each cell has a base width of 250 px, weight 1 and a 20 px right margin set in the
     * constructor.
     */
    private TableRow.LayoutParams colParams = new TableRow.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

    private final HorizontalScrollView outerScroll;
    private HorizontalScrollView innerScroll;
    private final ScrollView innerScrollRow;
    private final LinearLayout cage;

    public ConfigTable (Context context) {
        mContext=context;

        mTable = new TableLayout(mContext);

        rowParams.setMargins(0,0,0,10);
        colParams.setMargins(0,0,20,0);

        mTable.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT));

        mTable.setStretchAllColumns(true);
        //set table bg color to white
        mTable.setBackgroundColor(mContext.getResources().getColor(R.color.ef_white));

        outerScroll = new HorizontalScrollView(mContext);
        outerScroll.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        innerScrollRow = new ScrollView(mContext);

        innerScrollRow.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Sets the inherited layoutHeight to half the screen height in pixels, e.g. 1200 on a
        // display 2400 pixels high.
        layoutHeight = Resources.getSystem().getDisplayMetrics().heightPixels/2;
        cage = new LinearLayout(mContext);
        cage.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        cage.setOrientation(LinearLayout.VERTICAL);


        innerScrollRow.addView(mTable);
        cage.addView(innerScrollRow);
        outerScroll.addView(cage);
    }
    public void setRowListener(RowListener listener) {
        rowListener = listener;
    }
    public interface RowListener {
        void onRowClicked(int i);
    }
    public void addRow(List<String> vals, boolean title) {
        TableRow tbrow = new TableRow(mContext);
        //set backgound color as attribute
        tbrow.setBackgroundColor(mContext.getResources().getColor(R.color.ef_white));
        tbrow.setLayoutParams(rowParams);
        // A title row captures the same value as the data row that follows it, since the counter
        // only advances for data rows.
        final int index = indexCounter;

        tbrow.setOnClickListener(v -> {
            if (rowListener != null) {
                rowListener.onRowClicked(index);
            }
            highlightRow(index, true);
            listener.onChange("PROCESS");
        });

        if (!title) {
            indexCounter++;
        }
        for (int i = 0; i < vals.size(); i++) {
            TextView tv = new TextView(mContext);
            tv.setText(vals.get(i));
            // Title cells and the first cell of each data row are bold; the first column is also
            // narrowed to 50 px.
            if (title || i == 0) {
                tv.setTypeface(null, Typeface.BOLD);
            }
            tv.setLayoutParams(colParams);
            tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            //set text color as attribute
            tv.setTextColor(mContext.getResources().getColor(R.color.black_semi_transparent));
            if (i == 0) {
                tv.setWidth(50);
            }
            //set cell bg color
            tv.setBackgroundColor(mContext.getResources().getColor(R.color.ef_white));
            tbrow.addView(tv);
        }
        mTable.addView(tbrow);
    }
    /**
     * Walks the table children by child index, so idx must count children of mTable, which equals
     * the data row index only once the title row has been moved out.
     */
    public void highlightRow (int idx, boolean bringInView) {
        //Highlight the selected row and reset the background of all others
        int childCount = mTable.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View rowView = mTable.getChildAt(i);
            if (rowView instanceof TableRow) {
                TableRow tableRow = (TableRow) rowView;
                if (i==idx) {
                    if (bringInView) {
                        innerScrollRow.smoothScrollTo(0, mTable.getChildAt(idx).getTop());
                    }
                    tableRow.setBackgroundColor (Color.parseColor("#00AF9E"));
                    //set cell bg color
                    for (int j=0;j<tableRow.getVirtualChildCount();j++) {
                        tableRow.getVirtualChildAt(j).setBackgroundColor (Color.parseColor("#00AF9E"));
                    }
                } else {
                    tableRow.setBackgroundColor(Color.parseColor("#ffffff"));
                    //set cell bg color
                    for (int j=0;j<tableRow.getVirtualChildCount();j++) {
                        tableRow.getVirtualChildAt(j).setBackgroundColor (Color.parseColor("#ffffff"));
                    }
                }
            }
        }
    }

    /**
     * Detaches the current first table row and places it at the top of cage, outside
     * innerScrollRow, so it stays visible while the rows below scroll.
     */
    public void keepFirstRowFix () {
        View row = mTable.getChildAt(0);
        mTable.removeViewAt(0);
        cage.addView(row, 0);
    }
    public void clearTable () {
        // cage holds only innerScrollRow unless a first row was moved in, so a second child means
        // one is there.
        if (cage.getChildCount() > 1) {
            cage.removeViewAt(0); //removes the fixed first row if it is there
        }
        mTable.removeAllViews(); //clears the rest
        indexCounter = 0;
    }

    @Override
    public View getView() {
        return outerScroll;
    }
    @Override
    public String getAction() {
        return null;
    }
}
