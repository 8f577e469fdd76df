/*
 * Wraps a styled Android button as a configuration option: each click reports an action string
 * through the inherited listener, starting as "BUTTON_PRESS" and replaceable with setAction, so
 * several buttons can be told apart by the string they send.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.R;

public class ConfigButton extends ConfigOption {

    private String button_action = "BUTTON_PRESS";
    private Button button;

    public ConfigButton (Context context, String text){
        configViewMargins = new int[]{12, 0, 12, 12};
        button = new Button(context);

        button.setText(text);
        button.setBackground(context.getDrawable(R.drawable.button_config));
        button.setTextColor(context.getResources().getColor(R.color.ef_colorTextPrimary));
        button.setTypeface(null, Typeface.BOLD); //default button is bold
        button.setHeight(50);

        // The action is read at click time, so a later setAction changes what this button reports
        // from then on.
        button.setOnClickListener(v -> listener.onChange(button_action));
    }

    void setAction(String action) {
        this.button_action=action;
    }

    public void setText (String text){
        button.setText(text);
    }

    @Override
    public View getView() {
        return button;
    }

    @Override
    public String getAction() {
        return button_action;
    }
}
