/*
 * Receives the certificate-read result. Status 0 opens a new CertificateDialogView and keeps it on
 * the host; any other status shows an OK dialog with a "failed to read certificate" text and the
 * detail.
 */
package com.hy.ui;

import com.hy.callback.ChannelListener;
import com.hy.key.dialog.DialogFactory;

class CertReadCallback implements ChannelListener {

    final MainLinearLayout host;

    CertReadCallback(MainLinearLayout host) {
        this.host = host;
    }

    @Override
    public void onEvent(int code, Object bundle) {
        // The payload must be a String, or the cast throws.
        onCertRead(code, (String) bundle);
    }

    public void onCertRead(int statusCode, String detail) {
        if (statusCode == 0) {
            host.certificateView = new CertificateDialogView(host.context);
            host.certificateView.show();
        } else {
            DialogFactory.createOkDialog(host.context, "读取证书失败：" + detail).show();
        }
    }
}
