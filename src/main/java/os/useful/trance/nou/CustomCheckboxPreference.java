/*
 * A checkbox preference that behaves like the library one except when it is bound: after the
 * superclass binds the row, the title text view is switched to allow several lines. Each of the
 * four constructors passes its arguments to the matching superclass constructor.
 */
package os.useful.trance.nou;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        // The superclass binds first and fills in the title text, so turning off single-line mode
        // afterwards lets a long title wrap.
        super.onBindViewHolder(viewHolder);

        // Locate the only view that we need
        //
        final TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
        // A row layout without an android.R.id.title view is left unchanged.
        if (titleView != null) {

            // Multi-line title
            //
            titleView.setSingleLine(false);
        }
    }
}
