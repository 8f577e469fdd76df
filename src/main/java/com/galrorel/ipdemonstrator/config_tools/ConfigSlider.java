/*
 * Wraps a tick seek bar as a configuration option that keeps the current position both as an int
 * and as a float. Dragging the bar calls setValue, which stores both and sends "PROCESS" through
 * the inherited listener; adaptValue moves the bar from code.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.view.View;

import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.R;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.util.Objects;

public class ConfigSlider extends ConfigOption {
    private final TickSeekBar slider;
    private int value;
    private float valueFloat;

    public int getValue () {
        return value;
    }
    public float getValueFloat () {
        return valueFloat;
    }
    /**
     * Stores the float, then the int, and only then notifies, so the listener sees both new
     * values.
     */
    public void setValue (int i, float f) {
        valueFloat = f;
        value = i;
        listener.onChange("PROCESS");
    }
    public void adaptValue(int value) {
        if (getView() != null) {
            final TickSeekBar s = (TickSeekBar) getView();
            s.setProgress(value);
        }
    }

    public ConfigSlider( Context context, float defaultValue, int minValue, int maxValue, int tickCount, boolean floatValues) {
        configViewMargins = new int[]{12, 0, 12, 12};
        // The int starts as the truncated default, e.g. 2.7 gives 2, while the float keeps 2.7.
        this.value = (int)defaultValue;
        this.valueFloat = defaultValue;
        // Layout choices depend on tickCount: thumbTextPosition, showTickMarksType and
        // showTickTextsPosition get 0, 3 and 2 with 3 ticks, 1, 3 and 2 with 2 ticks, and 1, 0 and
        // 0 with 10 ticks.
        slider = TickSeekBar.with(Objects.requireNonNull(context))
                .max(maxValue)
                .min(minValue)
                .progress(defaultValue)
                .tickCount(tickCount).thumbAutoAdjust(true)
                .progressValueFloat(floatValues)
                .userSeekable(true)
                .thumbTextPosition((tickCount!=2 && tickCount<=5) ? 0 : 1)
                .tickMarksEndsHide(false).showTickMarksType(tickCount > 5 ? 0 : 3)
                .tickMarksSize(20).tickTextsSize(16)
                .showTickTextsPosition(tickCount <=5 ? 2 : 0)
                .thumbColor(context.getResources().getColor(R.color.colorAccent))
                .thumbSize(10)
                .trackProgressColor(context.getResources().getColor(R.color.colorPrimary))
                .trackProgressSize(3)
                .trackBackgroundSize(2).build();
        slider.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Both forms of the progress are passed on, so int and float readers see the same
                // position.
                float val = seekParams.progressFloat;
                ConfigSlider.this.setValue(seekParams.progress,val);
            }
            @Override
            public void onStartTrackingTouch(TickSeekBar tickSeekBar) {
            }
            @Override
            public void onStopTrackingTouch(TickSeekBar tickSeekBar) {
            }
        });
    }

    @Override
    public View getView() {
        return slider;
    }

    @Override
    public String getAction() {
        return null;
    }
}
