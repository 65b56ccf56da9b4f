/*
 * Checks how SettingsGroup.rebuild numbers each row's position field. A row alone gets 0;
 * otherwise the first row gets 1, each middle row gets 2, and the last row gets 3.
 */
package com.hy.key.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The row positions that pick each row's background in a settings card. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGroupTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void rowsGetLoneFirstMiddleAndLastPositions() {
        SettingsGroup lone = new SettingsGroup(activity);
        ListItem only = new ListItem(activity, "设备管理");
        lone.addItem(only);
        // Positions are read after rebuild, once every row is added, because a row's position
        // depends on how many rows follow it.
        lone.rebuild();
        assertEquals(0, only.position);

        SettingsGroup group = new SettingsGroup(activity);
        ListItem[] rows = new ListItem[4];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ListItem(activity, "row", String.valueOf(i));
            group.addItem(rows[i]);
        }
        group.rebuild();
        // With four rows, row 0 gets 1, rows 1 and 2 both get 2, and row 3 gets 3.
        assertEquals(1, rows[0].position);
        assertEquals(2, rows[1].position);
        assertEquals(2, rows[2].position);
        assertEquals(3, rows[3].position);
    }
}
