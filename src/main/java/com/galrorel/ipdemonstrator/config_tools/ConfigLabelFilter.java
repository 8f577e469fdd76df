/*
 * Builds an editable list of filter conditions above an "ADD CONDITION" button; each row holds a
 * feature from ImageMat.ALL_FEATURES, a comparison (">=" or "<") and a numeric threshold. The
 * three public lists run parallel to the rows: entry i of featureIndexes, decider and
 * featureValues describes row i of main. Each edit to a row, and each deletion, writes into the
 * lists and then sends "PROCESS" through the inherited listener, so the caller can read the lists
 * again. Rows find their own position with indexOfChild when an event fires, because deleting an
 * earlier row shifts the ones after it.
 */
package com.galrorel.ipdemonstrator.config_tools;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.R;
import com.galrorel.ipdemonstrator.custom_views.EditTextBackEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigLabelFilter extends ConfigOption {

    private Context mContext;

    /**
     * Position in ImageMat.ALL_FEATURES chosen for each row; new rows start at 2.
     */
    private List<Integer> featureIndexes;
    /**
     * True means the row compares with ">=", false with "<", matching spinner positions 0 and 1.
     */
    private List<Boolean> decider;
    /**
     * Threshold for each row as parsed from its text field; 0.0 when the text is empty or does not
     * parse.
     */
    private List<Double> featureValues;
    private LinearLayout main;
    private LinearLayout outer;
    private ScrollView frame;

    public ConfigLabelFilter(Context context){
        mContext = context;
        featureIndexes = new ArrayList<>();
        decider = new ArrayList<>();
        featureValues = new ArrayList<>();
        this.main = new LinearLayout(mContext);
        main.setLayoutParams(new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        main.setOrientation(LinearLayout.VERTICAL);
        this.outer = new LinearLayout(mContext);
        outer.setLayoutParams(new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        outer.setOrientation(LinearLayout.VERTICAL);
        ConfigButton adder = new ConfigButton(context, "ADD CONDITION");
        adder.setListener(action -> addRow());
        this.frame = new ScrollView(mContext);
        frame.addView(main);
        outer.addView(frame);
        outer.addView(adder.getView());
    }
    public List<Integer> getFeatureIndexes() {
        return featureIndexes;
    }
    public List<Boolean> getDecider() {
        return decider;
    }
    public List<Double> getFeatureValues() {
        return featureValues;
    }
    /**
     * Adds one row and one entry to each of the three lists in the same step, so each list stays
     * as long as main's child count.
     */
    void addRow () {
        final LinearLayout row = new LinearLayout(mContext);
        row.setLayoutParams(new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        //first Spinner for features
        Spinner feature_menu = createSpinner(ImageMat.ALL_FEATURES);
        // Selection 2 and list entry 2 are set together so the stored value matches what the
        // spinner shows.
        feature_menu.setSelection(2,false);
        this.featureIndexes.add(2);
        feature_menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position is looked up now rather than captured, since rows above may have
                // been deleted after this one was built; the third row built sits at index 1 once
                // the first row is deleted.
                int i = main.indexOfChild(row);
                featureIndexes.set(i, position);
                listener.onChange("PROCESS");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        //second Spinner to decide < or >=
        String[] comparisons = {">=", "<"};
        Spinner comparison_menu = createSpinner(comparisons);
        comparison_menu.setSelection(0,false);
        this.decider.add(Boolean.TRUE);
        comparison_menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int i = main.indexOfChild(row);
                // Position 0 is ">=", so choosing "<" stores false.
                decider.set(i, position == 0);
                listener.onChange("PROCESS");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        final EditTextBackEvent value = new EditTextBackEvent(mContext);
        value.setMaxLines(1);
        value.setSingleLine(true);
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        value.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        value.setKeyListener(DigitsKeyListener.getInstance(false, true));
        value.setImeOptions(EditorInfo.IME_ACTION_DONE);
        value.setText("0.0");
        this.featureValues.add(0d);
        // Listener on the custom text field that receives its text; it commits the value the same
        // way as the Done action below.
        value.setOnEditTextImeBackListener((ctrl, text) -> {
            int i = main.indexOfChild(row);
            double d = 0.0;
            // Commas become decimal points and characters such as letters, minus signs and spaces
            // are dropped, so "1,5" becomes 1.5 and "-3" becomes 3.
            String s = text.replaceAll(",",".");
            s = s.replaceAll("[^\\d^.]","");
            if (!s.isEmpty()) {
                try {
                    // A string that still does not parse, such as "1.2.3", leaves d at 0.0, which
                    // is then stored and shown.
                    d = Double.parseDouble(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            featureValues.set(i, d);
            listener.onChange("PROCESS");
            value.setText(String.valueOf(d));
            value.clearFocus();
            // Moving focus to the row, which was made focusable for this, takes the cursor out of
            // the field.
            row.requestFocus();
        });
        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    int i = main.indexOfChild(row);
                    double d = 0.0;
                    String s = value.getText().toString().replaceAll(",",".");
                    s = s.replaceAll("[^\\d^.]","");
                    if (!s.isEmpty()) {
                        try {
                            d = Double.parseDouble(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    featureValues.set(i, d);
                    listener.onChange("PROCESS");
                    value.setText(String.valueOf(d));
                    value.clearFocus();
                    row.requestFocus();
                    //dismiss keyboard (just in case)
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        //final delete button
        ImageButton delete = new ImageButton(mContext);
        delete.setImageResource(R.drawable.ic_close_black_24dp);
        delete.setBackgroundColor(Color.parseColor("#ffffff"));
        delete.setOnClickListener(v -> {
            // The row's current position removes the view and the matching entry from all three
            // lists together, keeping them aligned.
            int i = main.indexOfChild(row);
            main.removeViewAt(i);
            featureIndexes.remove(i);
            decider.remove(i);
            featureValues.remove(i);
            // Restores wrap-content height, undoing the fixed height set once five rows exist, so
            // the frame can shrink again.
            frame.setLayoutParams(new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            listener.onChange("PROCESS");
        });

        // Equal weights share the row width among the four controls, with the field and the delete
        // button given 50 dp and 20 dp as base widths.
        row.addView(feature_menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        row.addView(comparison_menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        row.addView(value, new LinearLayout.LayoutParams(DpToPx(50), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(delete, new LinearLayout.LayoutParams(DpToPx(20), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        main.addView(row);
        // From the fifth row on, the frame is fixed at its current height so the list scrolls
        // instead of growing, and the scroll to the bottom is posted so it runs after the new row
        // is laid out.
        if (main.getChildCount()>=5) {
            frame.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, frame.getHeight() ));
            frame.post(() -> frame.fullScroll(ScrollView.FOCUS_DOWN));
        }
    }
    /**
     * Converts density-independent pixels to screen pixels, e.g. 50 dp at a density of 2.0 gives
     * 100 px.
     */
    private int DpToPx (int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
    private Spinner createSpinner (String[] data) {
        Spinner spinnerMenu = new Spinner(mContext);
        ArrayList<String> data_array = new ArrayList<String>(Arrays.asList(data));
        ArrayAdapter<String> adapter_main = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, data_array);
        spinnerMenu.setAdapter(adapter_main);
        return spinnerMenu;
    }

    @Override
    protected View getView() {
        return outer;
    }
    @Override
    public String getAction() {
        return null;
    }
}
