/*
 * Shows a centred bold line of text as a configuration option and keeps the text in a field
 * alongside the view.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galrorel.ipdemonstrator.ConfigOption;

public class ConfigTitle extends ConfigOption {

    private String text;
    private TextView textView;

    public ConfigTitle (Context context, String title){
        configViewMargins = new int[]{12, 12, 12, 0};
        this.text=title;
        textView = new TextView(context);
        textView.setText(getText());
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTypeface(null, Typeface.BOLD);
    }

    private String getText() {
        return text;
    }
    /**
     * Updates both the stored text and the view so the two stay in step.
     */
    public void setText (String s) {
        text=s;
        textView.setText(s);
    }

    @Override
    public View getView() {
        return textView;
    }
    @Override
    public String getAction() {
        // Returns null, as a title reports no action.
        return null;
    }
}
