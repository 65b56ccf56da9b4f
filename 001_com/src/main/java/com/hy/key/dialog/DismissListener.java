/*
 * Button listener that only dismisses its dialog. DialogFactory.createOkDialog uses it.
 */
package com.hy.key.dialog;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }
