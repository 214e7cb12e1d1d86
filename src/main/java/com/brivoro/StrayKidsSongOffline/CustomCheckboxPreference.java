/*
 * Extends the support-library checkbox preference so that, each time its row is bound, the title
 * view may wrap over several lines instead of being held to one.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * Checkbox preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference {

    /**
     * All four constructors pass straight to the superclass, so inflation from XML with any style
     * arguments behaves as for a plain checkbox preference.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(android.support.v7.preference.PreferenceViewHolder holder) {
        // The superclass binds first so that the title view is filled in before its line setting
        // is changed.
        super.onBindViewHolder(holder);
        TextView textView = (TextView)holder
                .findViewById(android.R.id.title);
        // The lookup can return null when the row layout has no view with the standard title id,
        // and the row is then left as bound.
        if(textView != null) {
            textView.setSingleLine(false);
        }
    }
}
