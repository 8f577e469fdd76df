package com.galrorel.ipdemonstrator.custom_views;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * A Spinner whose tap opens a multi-choice dialog of its items. When the dialog closes it shows the
 * checked items (or allText when all or none are checked) and reports the selections. The
 * selections live in one array, changed in place, so the array from getSelections stays current.
 */
public class MultiSpinner extends Spinner {

    private List<String> items;
    private boolean[] selected;
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), selected,
                        (dialog, which, isChecked) -> selected[which] = isChecked)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    showSelection();
                    listener.onItemsSelected(selected);
                })
                .show();
        return true;
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener, boolean defaultSetting) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        selected = new boolean[items.size()];
        Arrays.fill(selected, defaultSetting);
        showSelection();
    }

    public boolean[] getSelections() {
        return selected;
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        int checked = 0;
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                text.append(checked++ == 0 ? "" : ", ").append(items.get(i));
            }
        }
        String shown = (checked == 0 || checked == items.size()) ? allText : text.toString();
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{shown}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}
