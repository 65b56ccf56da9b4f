/*
 * Plain holder for a file's id, size, record info, type, access bytes and status; toString prints
 * each field in hex under labels that differ from the field names.
 */
package com.hy.card;

public class FileControlInfo {
	public int fileId = 0;
	public int fileSize = 0;
	public int recordInfo = 0;
	public byte fileType = (byte) 0;
	public byte readAccess = (byte) 0;
	public byte writeAccess = (byte) 0;
	public byte status = (byte) 0;

	public String toString() {
		String info = new String();
		info = String
				.format("wTotalSpareSize:%x,wFileSpareSize:%x,wFileRemainSpareSize:%x,bFileType:%x,bCreateOrReadRight:%x,bDeleteOrWriteRight:%x,bAppOrSafe:%x",
						fileId, fileSize, recordInfo,
						fileType, readAccess, writeAccess,
						status);
		return info;
	}
}
