/*
 * Button listener that closes its dialog by calling dismiss and then cancel.
 * DialogHelper.showAlert attaches it to the OK button.
 */
package com.hy.key.dialog;

import android.content.DialogInterface;

class DismissAndCancelListener implements DialogInterface.OnClickListener {

        final DialogHelper helper;

        DismissAndCancelListener(DialogHelper helper) {
            this.helper = helper;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            dialog.cancel();
        }

    }
