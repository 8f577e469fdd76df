/*
 * Stand-in for TickSeekBar (com.warkiz.tickseekbar), a SeekBar with tick marks and float values.
 * This plain one is a SeekBar underneath: its value runs from min to max, snaps to tickCount evenly
 * spaced ticks when there are more than two, moves in hundredths with progressValueFloat(true) and
 * in whole numbers otherwise; user moves call onSeeking, setProgress from code does not. Thumb and
 * track colours tint the bar. The decorative options (thumbTextPosition, tickMarksEndsHide,
 * showTickMarksType, tickMarksSize, tickTextsSize, showTickTextsPosition, thumbSize,
 * trackProgressSize, trackBackgroundSize, thumbAutoAdjust) are accepted without effect.
 */
package com.warkiz.tickseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

public class TickSeekBar extends SeekBar {

    private final float min, max;
    private OnSeekChangeListener seekChangeListener;

    private TickSeekBar(Builder builder) {
        super(builder.context);
        min = builder.min;
        max = builder.max;
        int steps;
        if (builder.tickCount > 2)
            steps = builder.tickCount - 1;
        else
            steps = Math.max(1, Math.round((max - min) * (builder.progressValueFloat ? 100 : 1)));
        setMax(steps);
        setProgress(builder.progress);
        setEnabled(builder.userSeekable);
        if (builder.thumbColor != null)
            setThumbTintList(ColorStateList.valueOf(builder.thumbColor));
        if (builder.trackProgressColor != null)
            setProgressTintList(ColorStateList.valueOf(builder.trackProgressColor));
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && seekChangeListener != null) {
                    SeekParams params = new SeekParams();
                    params.progressFloat = valueAt(progress);
                    params.progress = Math.round(params.progressFloat);
                    seekChangeListener.onSeeking(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekChangeListener != null)
                    seekChangeListener.onStartTrackingTouch(TickSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekChangeListener != null)
                    seekChangeListener.onStopTrackingTouch(TickSeekBar.this);
            }
        });
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private float valueAt(int step) {
        return min + (max - min) * step / getMax();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        seekChangeListener = listener;
    }

    /**
     * Moves the thumb to the step nearest the value (min to max, as the library takes it, also when
     * given as an int) without calling onSeeking; from another thread the move is posted to the
     * main thread.
     */
    public void setProgress(float value) {
        int step = Math.round((Math.min(max, Math.max(min, value)) - min) / (max - min) * getMax());
        if (Looper.myLooper() == Looper.getMainLooper())
            super.setProgress(step);
        else
            new Handler(Looper.getMainLooper()).post(() -> super.setProgress(step));
    }

    @Override
    public synchronized void setProgress(int value) {
        setProgress((float) value);
    }

    public static class Builder {
        final Context context;
        float min = 0, max = 100, progress = 0;
        int tickCount = 0;
        boolean progressValueFloat = false, userSeekable = true;
        Integer thumbColor, trackProgressColor;

        Builder(Context context) {
            this.context = context;
        }

        public Builder max(float max) {
            this.max = max;
            return this;
        }

        public Builder min(float min) {
            this.min = min;
            return this;
        }

        public Builder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public Builder tickCount(int tickCount) {
            this.tickCount = tickCount;
            return this;
        }

        public Builder thumbAutoAdjust(boolean adjust) {
            return this;
        }

        public Builder progressValueFloat(boolean isFloat) {
            progressValueFloat = isFloat;
            return this;
        }

        public Builder userSeekable(boolean seekable) {
            userSeekable = seekable;
            return this;
        }

        public Builder thumbTextPosition(int position) {
            return this;
        }

        public Builder tickMarksEndsHide(boolean hide) {
            return this;
        }

        public Builder showTickMarksType(int type) {
            return this;
        }

        public Builder tickMarksSize(int size) {
            return this;
        }

        public Builder tickTextsSize(int size) {
            return this;
        }

        public Builder showTickTextsPosition(int position) {
            return this;
        }

        public Builder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        public Builder thumbSize(int size) {
            return this;
        }

        public Builder trackProgressColor(int color) {
            trackProgressColor = color;
            return this;
        }

        public Builder trackProgressSize(int size) {
            return this;
        }

        public Builder trackBackgroundSize(int size) {
            return this;
        }

        public TickSeekBar build() {
            return new TickSeekBar(this);
        }
    }
}
