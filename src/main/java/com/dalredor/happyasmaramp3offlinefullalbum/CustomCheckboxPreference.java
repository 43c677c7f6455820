package com.dalredor.happyasmaramp3offlinefullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CustomCheckboxPreference is a CheckBoxPreference whose title may span more than one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Returns a CustomCheckboxPreference.
     * @param context The Context this is associated with
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Returns a CustomCheckboxPreference.
     * @param context The Context this is associated with
     * @param attrs The attributes of the XML tag that is inflating the preference
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a CustomCheckboxPreference.
     * @param context The Context this is associated with
     * @param attrs The attributes of the XML tag that is inflating the preference
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies default values for the view. Can be 0 to not look
     *                     for defaults.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns a CustomCheckboxPreference.
     * @param context The Context this is associated with
     * @param attrs The attributes of the XML tag that is inflating the preference
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies default values for the view. Can be 0 to not look
     *                     for defaults.
     * @param defStyleRes A resource identifier of a style resource that supplies default values for
     *                    the view. Can be 0 to not look for defaults.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The title is changed after super has bound the row, so super's binding does not reset it
        // to a single line.
        super.onBindViewHolder(holder);

        // Allow titles to span more than one line (it is one line by default)
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Layouts without android.R.id.title are left as they are.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
