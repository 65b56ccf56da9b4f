/*
 * Rewrites the host's device section after a connect attempt. Status 0 shows a connected row and
 * the serial number passed as the payload; any other status shows the not-connected row with an
 * empty serial.
 */
package com.hy.ui;

import com.hy.callback.ChannelListener;
import com.hy.key.dialog.ListItem;

class ConnectResultCallback implements ChannelListener {

    final MainLinearLayout host;

    ConnectResultCallback(MainLinearLayout host) {
        this.host = host;
    }

    @Override
    public void onEvent(int code, Object data) {
        onConnectResult(code, (String) data);
    }

    public void onConnectResult(int statusCode, String serialNumber) {
        host.deviceSection.setHeader("通用U盾信息");
        // Clearing first makes each result replace the previous rows instead of adding to them;
        // rebuild runs once, after both rows are added.
        host.deviceSection.clearItems();
        if (statusCode == 0) {
            host.deviceSection.addItem(new ListItem(host.context, "连接设备", "已连接"));
            host.deviceSection.addItem(new ListItem(host.context, "通用U盾序号", serialNumber, false));
        } else {
            host.deviceSection.addItem(new ListItem(host.context, "设备管理", "未连接【请点击此处】", true));
            host.deviceSection.addItem(new ListItem(host.context, "通用U盾序号", "", false));
        }
        host.deviceSection.rebuild();
    }
}
