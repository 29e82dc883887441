/*
 * Shows an array of strings as rows of text_row_layout, left-aligned with 15px of left padding,
 * and gives the first four rows descending text sizes.
 */
package app.attachments;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;

public class TextListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public TextListAdapter(Context context, String[] values) {
        super(context, R.layout.text_row_layout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.addLogMessage("Inflating view at position " + position);
        // Inflates a row only when no recycled view is passed in.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.text_row_layout, parent,
                    false);
        }
        TextView textView = convertView.findViewById(R.id.rowText);
        textView.setText(values[position]);
        textView.setGravity(Gravity.START);
        textView.setPadding(15,0,0,0);
        // Sizes drop by 3 from 22, so rows 0 to 3 get 22, 19, 16 and 13; later rows keep whatever
        // size the layout or a recycled view already had.
        if (position < 4)
            textView.setTextSize(22 - (3 * position));
        return convertView;
    }
}
