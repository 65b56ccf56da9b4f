/*
 * Handles the PIN form's navigation messages. An Integer 0 closes the dialog; any other value runs
 * the validation steps in order and stops at the first one that fails. Length and match failures
 * show a single OK dialog and send nothing. Weak-pattern warnings show a confirm dialog whose
 * ChangeResultHandler may submit the change later. Only a PIN that passes every check is sent
 * straight to ukeyManager.changePassword, always with a null callback.
 */
package com.hy.ui;

import android.os.Handler;
import android.os.Message;

import com.hy.crypto.PatternChecker;
import com.hy.key.dialog.DialogFactory;

class PinValidateHandler extends Handler {
    final ChangePinView owner;

    PinValidateHandler(ChangePinView owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // msg.obj must be an Integer, or the cast fails.
        int action = ((Integer)msg.obj).intValue();
        if (action == 0) {
            // If dialog is null because show never ran or it was already closed, the exception is
            // caught here and dialog stays null.
            try {
                if (owner.dialog.isShowing()) {
                    owner.dialog.dismiss();
                }
                owner.dialog = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            owner.oldPin = owner.oldPinInput.getText();
            owner.newPin = owner.newPinInput.getText();
            owner.confirmPin = owner.confirmPinInput.getText();
            int len = owner.oldPin.length();
            // Allowed lengths are 6 to 12; for example, 5 or 13 characters is rejected and 12 is
            // accepted.
            if (len < 6 || len > 12) {
                DialogFactory.createOkDialog(owner.context, "密码长度错误，请输入6-12位通用U盾密码。").show();
                return;
            }
            len = owner.newPin.length();
            if (len < 6 || len > 12) {
                DialogFactory.createOkDialog(owner.context, "密码长度错误，请输入6-12位通用U盾密码。").show();
                return;
            }
            len = owner.confirmPin.length();
            if (len < 6 || len > 12) {
                DialogFactory.createOkDialog(owner.context, "密码长度错误，请输入6-12位通用U盾密码。").show();
                return;
            }
            // The match is checked only after all three lengths pass.
            if (!owner.newPin.equals(owner.confirmPin)) {
                DialogFactory.createOkDialog(owner.context, "两次输入的新密码不一致。请重新输入。").show();
                return;
            }
            if (PatternChecker.containsSpecialChar(owner.newPin)) {
                DialogFactory.createOkDialog(owner.context, "通用U盾密码只能为6到12位数字或字母；").show();
                return;
            }
            // Only the first pattern that matches raises a warning; the rest are not checked.
            if (PatternChecker.isLetterSequence(owner.newPin)) {
                DialogFactory.createConfirmDialog(owner.context, new ChangeResultHandler(owner),
                        "密码中包含多个连续的字母，为保证您的密码安全，建议重新设置，是否继续？").show();
                return;
            }
            if (PatternChecker.isDigitSequence(owner.newPin)) {
                DialogFactory.createConfirmDialog(owner.context, new ChangeResultHandler(owner),
                        "密码中包含多个连续的数字，为保证您的密码安全，建议重新设置，是否继续？").show();
                return;
            }
            if (PatternChecker.isRepeatedPairs(owner.newPin)) {
                DialogFactory.createConfirmDialog(owner.context, new ChangeResultHandler(owner),
                        "密码中包含多个重复的字符，为保证您的密码安全，建议重新设置，是否继续？").show();
                return;
            }
            owner.ukeyManager.changePassword(owner.oldPin, owner.newPin, null);
        }
    }
}
