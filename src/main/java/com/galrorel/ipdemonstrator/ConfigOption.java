package com.galrorel.ipdemonstrator;

import android.view.View;
import android.view.ViewGroup;

public abstract class ConfigOption {
    protected ChangeListener listener;
    /**
     * Margins in dp, ordered left, top, right, bottom, as ConfigFragment reads them.
     */
    public int[] configViewMargins = new int[]{6, 6, 6, 6};
    /**
     * Passed straight to LayoutParams as the height, so it is either a pixel count or a
     * LayoutParams constant.
     */
    protected int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /*must return the View that will contain the ui elements for that option*/
    protected abstract View getView();

    /*must return the keyword needed by the algorithm to update its instance*/
    public abstract String getAction();

    public interface ChangeListener{
        void onChange(String action);
    }

    public void setListener(ChangeListener listener){
        this.listener = listener;
    }
}
