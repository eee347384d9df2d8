/*
 * Checks under Robolectric that binding a CustomCheckboxPreference through the support preference
 * adapter leaves its title view free to wrap past one line.
 */
package com.elratec.djdangdutviral2021;

import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleRunsOverSeveralLines() {
        // Preference layouts take their styles from the theme, so the context is wrapped in the
        // support library's preference theme overlay before any view is inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The holder is built for the view type of item 0, the only preference on the screen.
        PreferenceViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));

        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Any limit other than one line passes, including no limit at all.
        assertNotEquals(1, title.getMaxLines());
    }
}
