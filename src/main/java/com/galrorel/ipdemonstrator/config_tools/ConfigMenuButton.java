/*
 * Presents a fixed list of strings as a single-choice dropdown and remembers the chosen position;
 * each selection stores it and reports "MBUTTON_PRESS" through the inherited listener. addOption
 * can extend the list at run time and selects the new entry.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galrorel.ipdemonstrator.ConfigOption;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigMenuButton extends ConfigOption {

    private Context mContext;

    private final Spinner spinnerMenu;
    private String[] allOptions;
    private int index = 0;
    private String action = "MBUTTON_PRESS";


    public ConfigMenuButton(Context context, String[] menu){
        mContext=context;
        configViewMargins = new int[]{12, 0, 12, 12};
        this.allOptions = menu;
        spinnerMenu = new Spinner(mContext);
        ArrayList<String> data = new ArrayList<String>(Arrays.asList(this.allOptions));
        ArrayAdapter<String> adapter_main = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, data);
        spinnerMenu.setAdapter(adapter_main);
        // Position 0 is selected before the listener is attached, matching the field's starting
        // value of 0.
        spinnerMenu.setSelection(0,false);
        spinnerMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                setIndex(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

    }
    public int getIndex () {
        return index;
    }

    public String[] getOptions () {
        return allOptions;
    }

    public String getSelectionString() {
        return allOptions[index];
    }

    /**
     * The index is updated before the listener is told, so the listener can read the new choice
     * through getIndex or getSelectionString.
     */
    public void setIndex (int i) {
        index = i;
        listener.onChange(action);
    }
    /**
     * Builds a new array one entry longer and a new adapter, then selects the last position, e.g.
     * with three options the new one is at index 3; a caller still holding the array from
     * getOptions keeps the old three entries.
     */
    public void addOption (String option) {
        ArrayList<String> options = new ArrayList<String>(Arrays.asList(allOptions));
        options.add(option);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, options);
        allOptions = new String[options.size()];
        allOptions = options.toArray(allOptions);
        spinnerMenu.setAdapter(adapter);
        spinnerMenu.setSelection(options.size()-1,true);
    }

    @Override
    public View getView() {
        return spinnerMenu;
    }

    @Override
    public String getAction() {
        return action;
    }
}
