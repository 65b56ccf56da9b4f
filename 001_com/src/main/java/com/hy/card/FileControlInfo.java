package com.hy.card;

public class FileControlInfo {
	public int totalSpareSize = 0;
	public int fileSpareSize = 0;
	public int fileRemainSpareSize = 0;
	public byte fileType = (byte) 0;
	public byte createOrReadRight = (byte) 0;
	public byte deleteOrWriteRight = (byte) 0;
	public byte appOrSafe = (byte) 0;

	/**
	 * Values are printed in hex without 0x, and byte fields print unsigned, so (byte)0xF0 prints
	 * "f0".
	 */
	public String toString() {
		String info = new String();
		info = String
				.format("wTotalSpareSize:%x,wFileSpareSize:%x,wFileRemainSpareSize:%x,bFileType:%x,bCreateOrReadRight:%x,bDeleteOrWriteRight:%x,bAppOrSafe:%x",
						totalSpareSize, fileSpareSize, fileRemainSpareSize,
						fileType, createOrReadRight, deleteOrWriteRight,
						appOrSafe);
		return info;
	}
}
