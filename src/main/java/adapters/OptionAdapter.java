/*
 * Shows SourceOption entries as rows of labels, highlighting the row whose value equals the stored
 * selected value. labelFor maps a value back to its label by scanning the entries in order. It
 * returns the first match's label, or null when none matches.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hk.gov.solvalia.ogcmn.R;

import options.SourceOption;

import app.rennetia.AppUtils;

/**
 * @dw-help A class that supplies the option entries.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class OptionAdapter extends ArrayAdapter
{
    // Read only in getView, so a new value shows once the rows are redrawn. A null value
    // highlights no row.
    private String selectedValue = null;

    public OptionAdapter(Context ctx, SourceOption[] options)
    {
        super(ctx, R.layout.optionItem, options);
    }

    /**
     * @param v String - a value of a source option
     * @return String - the label corresponding to the given value
     */
    public String labelFor(String v)
    {
        int cnt = getCount();
        for (int i = 0; i < cnt; i++)
        {
            SourceOption option = (SourceOption) getItem(i);
            if (option.getValue().equals(v))
            {
                return option.getLabel();
            }
        }
        return null;
    }

    public void setSelectedValue(String v)
    {
        selectedValue = v;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.optionItem, parent, false);
        }

        // A position past the count gets an empty label and the unselected background.
        if (getCount() > position)
        {
            SourceOption option = (SourceOption) getItem(position);

            TextView opt = (TextView) view.findViewById(R.id.optionLabel);
            opt.setText(option.getLabel());

            // Selection compares option values, not labels, so two options with the same label are
            // still told apart.
            boolean isSelected = option.getValue().equals(selectedValue);
            view.setBackgroundColor((isSelected)? AppUtils.getColorCompat(getContext().getResources(), R.color.selectedBackground): AppUtils.getColorCompat(getContext().getResources(), R.color.unselectedBackground));
        }
        else
        {
            ((TextView) view).setText("");
            view.setBackgroundColor(AppUtils.getColorCompat(getContext().getResources(), R.color.unselectedBackground));
        }
        return view;
    }
}
