/*
 * Opens UkeyManageDialog on a plain activity and checks by the texts in its window that the nav
 * bar and rows were built. texts walks the whole decor view tree and collects the text of every
 * TextView it meets.
 */
package com.hy.key.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The U-key management page a host can show. */
@RunWith(RobolectricTestRunner.class)
public class UkeyManageDialogTest {

    private static void texts(View view, List<String> out) {
        // Button and EditText extend TextView, so their texts are gathered as well.
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void opensWithItsNavBarAndRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UkeyManageDialog dialog = new UkeyManageDialog(activity);
        dialog.show();
        List<String> texts = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), texts);
        assertTrue(dialog.isShowing());
        // containsAll ignores order and extra texts. The whole list is the failure message, so a
        // miss shows everything that was found.
        assertTrue(texts.toString(), texts.containsAll(List.of("通用U盾管理工具", "back", "headset_state",
                "icbc_UkeyManage_changePin", "cert_info", "comm_ukey_check", "1.0.0.1")));
    }
}
