/*
 * Checks that binding CustomCheckboxPreference writes its title into a single-line title view and
 * turns single-line off so a long title can wrap. It also checks that binding a layout with no
 * title view completes.
 */
package com.callavio.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleMayWrapAndAViewWithoutTitleBinds() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks only while connected to Wi-Fi");
        LinearLayout view = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        view.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("Download tracks only while connected to Wi-Fi", title.getText().toString());
        assertFalse(title.isSingleLine());

        // This layout has no android.R.id.title view; the test passes as long as binding does not
        // throw.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
    }
}
