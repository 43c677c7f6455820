/*
 * Checks that binding a CustomCheckboxPreference to a row lets its title wrap. The test builds a
 * bare row holding a single-line TextView under the platform title id and binds the preference
 * through a test view holder. It then asserts that the title text was copied and that the line
 * limit was raised above one.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleMaySpanSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout row = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The view starts single-line, so the maxLines check below passes only if binding raised
        // the limit.
        title.setSingleLine(true);
        row.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
