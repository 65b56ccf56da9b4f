/*
 * Reads the certificate from the key, parses it as X.509, stores the issuer and subject names and
 * a validity range in BluetoothKey.sharedHelper, then reports through owner.certReadCallback on
 * the UI thread. The outcome travels in the static errorCode and errorMessage. It is 0 after
 * save(), and 13 when the read returns null or parsing throws CertificateException, each with its
 * own message.
 */
package com.hy.sign;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

class ParseCertTask extends AsyncTask {

	final BluetoothKey owner;

	ParseCertTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer parseCertInBackground(String... as) {
		// clear() runs before the read, so it also happens when reading or parsing fails.
		BluetoothKey.sharedHelper.clear();
		String version = new String();
		String subjectDn = new String();
		String subjectName = new String();
		String issuerDn = new String();
		String issuerName = new String();
		String serialNumber = new String();
		byte certBytes[] = owner.keyApi.readCertificate();
		if (certBytes == null){
			BluetoothKey.errorCode = 13;
			BluetoothKey.errorMessage = "\u901A\u8BAF\u9519\u8BEF";
			return Integer.valueOf(-1);
		}else {
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					certBytes);
			try {
				CertificateFactory certificatefactory = CertificateFactory
						.getInstance("X.509");
				X509Certificate certificate = (X509Certificate) certificatefactory
						.generateCertificate(bytearrayinputstream);
				version = Integer.toString(certificate.getVersion(), 10);
				subjectDn = certificate.getSubjectDN().getName();
				subjectName = owner.extractAttribute(subjectDn, "CN=");
				issuerDn = certificate.getIssuerDN().getName();
				issuerName = owner.extractAttribute(issuerDn, "CN=");
				// fall back to the organisation when the issuer has no common name
				if (issuerName.equals(""))
					issuerName = owner.extractAttribute(issuerDn, "O=");
				serialNumber = certificate.getSerialNumber().toString();
				// SimpleDateFormat built from a pattern alone uses the device's default time zone
				// and locale, so the stored dates follow the device setting.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm:ss");
				String notBeforeText = dateFormat.format(certificate.getNotBefore());
				// Each date is written "yyyy-M-d H:mm:ss". The text before the first space is
				// kept and dashes become slashes, e.g. "yyyy/M/d".
				int i = notBeforeText.indexOf(" ");
				// The space index comes from one format call and is applied to a second call on
				// the same Date with the same formatter, so both strings line up.
				String notBefore = (dateFormat.format(certificate.getNotBefore()))
						.substring(0, i).replace("-", "/");
				String notAfterText = dateFormat.format(certificate.getNotAfter());
				int j = notAfterText.indexOf(" ");
				String notAfter = (dateFormat.format(certificate.getNotAfter()))
						.substring(0, j).replace("-", "/");
				BluetoothKey.sharedHelper.issuerName = issuerName;
				BluetoothKey.sharedHelper.subjectName = subjectName;
				// validity joins the two dates as "notBefore-notAfter", for example
				// "yyyy/M/d-yyyy/M/d".
				BluetoothKey.sharedHelper.validity = (new StringBuilder(String.valueOf(notBefore)))
						.append("-").append(notAfter).toString();
				BluetoothKey.sharedHelper.save();
				BluetoothKey.errorCode = 0;
				BluetoothKey.errorMessage = "\u84DD\u7259\u901A\u4FE1\u6210\u529F";
				return Integer.valueOf(0);
			} catch (CertificateException certificateexception) {
				System.out.println(certificateexception.toString());
            }
		}
		BluetoothKey.errorCode = 13;
		BluetoothKey.errorMessage = "\u89E3\u6790\u8BC1\u4E66\u9519\u8BEF";
		return Integer.valueOf(-1);
	}

	protected void onCertParsed(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		// certReadCallback is called without a null check, so it must be set before the task is
		// executed.
		owner.certReadCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
	}

	@Override
	protected Object doInBackground(Object[] objs) {
		return parseCertInBackground((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onCertParsed((Integer) obj);
	}

}
