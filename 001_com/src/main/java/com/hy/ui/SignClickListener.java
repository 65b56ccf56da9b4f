/*
 * Click handler for views tagged 0. It builds a fixed sample transaction XML, Base64-encodes its
 * UTF-16 bytes and hands the result to host.executor.signAsync, and SignResultCallback later shows
 * the outcome to the user.
 */
package com.hy.ui;

import android.util.Base64;
import android.view.View;

import java.io.UnsupportedEncodingException;

class SignClickListener implements View.OnClickListener {

    final MainLinearLayout host;

    SignClickListener(MainLinearLayout host) {
        this.host = host;
    }


    @Override
    public void onClick(View v) {
        // The view's tag must be an Integer; other tag types throw on the cast, and numbers other
        // than 0 are ignored.
        switch ((int) v.getTag()) {
            case 0:
// sign
                String gwTransaction = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<R xml:lang=\"zh-cn\">\n" +
                        "\t<S>\n" +
                        "\t\t<I k=\"transactionId111111\">\n" +
                        "\t\t\t<D>111111</D>\n" +
                        "\t\t</I>\n" +
                        "\t\t<V k=\"payerAccountNumber\">\n" +
                        "\t\t\t<T>付款账号：</T>\n" +
                        "\t\t\t<D>1234567890123456</D>\n" +
                        "\t\t</V>\n" +
                        "\t\t<V k=\"amount11111111\" c=\"n\">\n" +
                        "\t\t\t<T>付款金额：</T>\n" +
                        "\t\t\t<D>1,234.23</D>\n" +
                        "\t\t\t<T>元</T>\n" +
                        "\t\t</V>\n" +
                        "\t\t<V k=\"paymentDate1111\" c=\"t\">\n" +
                        "\t\t\t<T>付款日期：</T>\n" +
                        "\t\t\t<D>2010-09-10</D>\n" +
                        "\t\t</V>\n" +
                        "\t\t<V k=\"payeeAccountNumber22222222222222222\">\n" +
                        "\t\t\t<T>收款账号：</T>\n" +
                        "\t\t\t<D>100000067782</D>\n" +
                        "\t\t</V>\n" +
                        "\t\t<V k=\"payee\">\n" +
                        "\t\t\t<T>收款人：</T>\n" +
                        "\t\t\t<D>萧峰</D>\n" +
                        "\t\t</V>\n" +
                        "\t\t<I k=\"bankPriority\">\n" +
                        "\t\t\t<D>1</D>\n" +
                        "\t\t</I>\n" +
                        "\t\t<I k=\"serviceId\">\n" +
                        "\t\t\t<D>S200</D>\n" +
                        "\t\t</I>\n" +
                        "\t</S>\n" +
                        "</R>";
                // Starts as the raw XML, so if encoding fails the unencoded text is sent instead.
                String encodedTransaction = gwTransaction;

                try {
                    // Java's "UTF-16" charset writes a byte-order mark and then two bytes per
                    // character, so a 2-character string becomes 6 bytes. Base64.DEFAULT also
                    // wraps the output with line breaks.
                    encodedTransaction = Base64.encodeToString(gwTransaction.getBytes("UTF-16"), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The empty second argument and the callback go to the executor unchanged; the
                // result arrives later in SignResultCallback.
                host.executor.signAsync(encodedTransaction, "", new SignResultCallback(host));
                break;
        }
    }

}
