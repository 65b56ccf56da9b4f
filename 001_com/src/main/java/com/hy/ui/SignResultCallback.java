/*
 * Shows the signing outcome in an OK dialog: a success text with the result for status 0, and a
 * failure text with the payload otherwise.
 */
package com.hy.ui;

import com.hy.callback.ChannelListener;
import com.hy.key.dialog.DialogFactory;

class SignResultCallback implements ChannelListener {

    final MainLinearLayout host;

    SignResultCallback(MainLinearLayout host) {
        this.host = host;
    }

    @Override
    public void onEvent(int code, Object data) {
        // The payload is cast to String, so the executor must deliver a String or null.
        onSignResult(code, (String) data);
    }

    public void onSignResult(int statusCode, String result) {
        if (statusCode == 0) {
            DialogFactory.createOkDialog(host.context, "签名结果(成功)：" + result).show();
        } else {
            DialogFactory.createOkDialog(host.context, "签名失败：" + result).show();
        }
    }
}
