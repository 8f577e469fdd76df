/*
 * Wraps a multi-select spinner as a configuration option, filling it with the given strings and
 * default checked state and handing the given listener straight to the spinner.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.view.View;

import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.custom_views.MultiSpinner;

import java.util.Arrays;
import java.util.List;

public class ConfigMultiMenuButton extends ConfigOption {

    private final MultiSpinner spinnerMenu;
    private String[] allOptions;

    /**
     * Taken from the spinner's selections once, right after setItems; getAllOptionsChecked returns
     * this same array.
     */
    private boolean[] allOptionsChecked;


    public ConfigMultiMenuButton(Context context, String[] menu, boolean defaultSetting, MultiSpinner.MultiSpinnerListener listener){
        configViewMargins = new int[]{12, 12, 12, 12};
        this.allOptions = menu;
        spinnerMenu = new MultiSpinner(context);
        List<String> choices = Arrays.asList(allOptions);
        spinnerMenu.setItems(choices, "Tap to select Features", listener, defaultSetting);
        allOptionsChecked = spinnerMenu.getSelections();
    }

    public String[] getOptions () {
        return allOptions;
    }
    public boolean[] getAllOptionsChecked () {
        return allOptionsChecked;
    }


    @Override
    protected View getView() {
        return spinnerMenu;
    }

    /**
     * Returns null: selection changes go to the listener passed to the constructor, not through an
     * action string.
     */
    @Override
    public String getAction() {
        return null;
    }
}
