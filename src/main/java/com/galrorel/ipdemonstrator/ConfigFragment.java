package com.galrorel.ipdemonstrator;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ConfigFragment extends Fragment  {

    private LinearLayout linearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached here for setupConfigOptions and clearLayout, so both may only be called after the
        // view has been created.
        linearLayout = getView().findViewById(R.id.configViews);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*uses to setup the UI elements*/
    void setupConfigOptions(Algorithm algoInstance) {

        // Removes views left by a previously shown algorithm, so options from two algorithms are
        // never stacked.
        linearLayout.removeAllViews();

        /*inner linearLayout that will hold the config views*/
        LinearLayout innerLayout = new LinearLayout(getContext());
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        for (ConfigOption configOption : algoInstance.getConfigOptions()){
            /*get the underlying View from derived class*/
            View view = configOption.getView();

            /*add the newly created View from ConfigOption into the inner linearLayout (so that it is layed out with the other views)*/
            innerLayout.addView(view);

            /*get params for this View*/
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configOption.layoutHeight);
            // Margins are stored in dp in setMargins order (left, top, right, bottom) and
            // converted to pixels here.
            params.setMargins(DpToPx(configOption.configViewMargins[0]), DpToPx(configOption.configViewMargins[1]), DpToPx(configOption.configViewMargins[2]), DpToPx(configOption.configViewMargins[3]));

            /*all layout params done, apply them*/
            view.setLayoutParams(params);
        }
        // The inner layout is attached only after every option view has been added to it.
        linearLayout.addView(innerLayout);
    }

    /*used to clear the layout from old views*/
    public void clearLayout(){
        linearLayout.removeAllViews();
    }

    private int DpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: 6 dp at density 2.0 gives 12 px. The cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
