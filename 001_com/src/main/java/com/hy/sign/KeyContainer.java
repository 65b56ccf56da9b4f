/*
 * Holds one key container's name plus the file IDs and key lengths of its signing and exchange key
 * pairs; after construction the name is empty and all numbers are zero. setName copies only the
 * first Len characters of a char buffer, so trailing buffer content is left out. toString prints
 * every numeric field in hex, with CRLF line ends.
 */
package com.hy.sign;

public class KeyContainer {
	
	public String 		name;                          		//容器名称
	public short		signPublicKeyFileId;				//签名公钥ID
	public short		signPrivateKeyFileId;				//签名私钥ID
	public short		signCertificateFileId;				//签名证书ID
	public short		signKeyLen;							//签名密钥长度
	public short		exchangePublicKeyFileId;			//加密公钥ID
	public short		exchangePrivateKeyFileId;			//加密私钥ID
	public short		exchangeCertificateFileId;			//加密证书ID
	public short		exchangeKeyLen;						//加密密钥长度
	
	public KeyContainer() {
		
		name = new String();
		signPublicKeyFileId = 0;
		signPrivateKeyFileId = 0;
		signCertificateFileId = 0;
		signKeyLen = 0;
		exchangePublicKeyFileId = 0;
		exchangePrivateKeyFileId = 0;
		exchangeCertificateFileId = 0;
		exchangeKeyLen = 0;
	}
	
	/**
	 * A Len larger than szName's length makes arraycopy throw.
	 */
	public void setName(char[] szName, int Len){
		char[] szNameTmp =new char[Len];
		System.arraycopy(szName, 0, szNameTmp, 0, Len);
		this.name = String.valueOf(szNameTmp);
	}

	@Override
	public String toString(){
		return String.format("Container:\r\n" +
				"szName:%s\r\n" +
				"wSignPublicKeyFileID=%x\r\n"+
				"wSignPrivateKeyFileID=%x\r\n"+
				"wSignCertificateFileID=%x\r\n"+
				"wSignKeyLen=%x\r\n"+
				"wExchangePublicKeyFileID=%x\r\n"+
				"wExchangePrivateKeyFileID=%x\r\n"+
				"wExchangeCertificateFileID=%x\r\n"+
				"wExchangeKeyLen=%x\r\n",
				name,
				signPublicKeyFileId,
				signPrivateKeyFileId,
				signCertificateFileId,
				signKeyLen,
				exchangePublicKeyFileId,
				exchangePrivateKeyFileId,
				exchangeCertificateFileId,
				exchangeKeyLen);
	}
}
