/*
 * Writes diagnostic text and raw byte dumps to a per-device folder on external storage, and reads
 * them back. logError and logInfo both go through formatLine. formatLine indents the message,
 * appends a timestamped copy to log.txt when Settings.logEnabled is set, and returns the indented
 * text for Logger. writeToLogDir and writeShortsToLogDir call writeFile only when tracing or
 * logging is on. getLogDir works out the folder path from device properties and creates the folder
 * on every call that finds it missing.
 */
package com.hy.log;

import android.os.Build;
import android.os.Environment;

import com.hy.card.ByteUtils;
import com.hy.card.Settings;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLog {
	/**
	 * Tag under which logError and logInfo hand their text to Logger.
	 */
	private static final String TAG = "CWAudio";
	
	/**
	 * Name of the text log inside getLogDir; formatLine appends to it and deleteLogFile removes
	 * it.
	 */
	private static String logFileName = "log.txt";
	
	/**
	 * One formatter shared by all formatLine calls, producing the timestamp prefix of each log.txt
	 * line.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss SSS");// 设置日期格式
	
	/**
	 * Does nothing when logging is off; otherwise formatLine both appends to log.txt and returns
	 * the indented text sent at error level.
	 */
	public static void logError(final int lvl, final String msg) {
		if(Settings.logEnabled) {
			Logger.errorWithTag(TAG, formatLine(lvl, msg));
		}
	}
	
	/**
	 * Same path as logError, but the indented text goes to Logger at verbose level.
	 */
	public static void logInfo(final int lvl, final String msg) {
		if(Settings.logEnabled) {
			Logger.verboseWithTag(TAG, formatLine(lvl, msg));
		}
	}

	/**
	 * Builds its own formatter on each call with the same pattern as dateFormat, so it shares no
	 * formatter with formatLine.
	 */
	public static String getTimestamp() {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss SSS");
		return formatter.format(new Date());
	}
	
	/**
	 * 写入文件
	 */
	public static void writeFile(String dirName, String fileName, byte[] value, boolean append) {

		// 获取目录
		File dirFilePath = new File(dirName);
		
		// 检查目录是否存在，
		if(!ensureDirectory(dirFilePath)) {
			
			// A directory that is absent and that mkdirs could not create ends the write silently;
			// the caller gets no exception and no status.
			return;
		}
		
				
			// 拼接文件完整路径
			File logFile = new File(dirFilePath.getPath() + File.separator + fileName);
			// Logs the target path at indent level 2, which also appends a line to log.txt when
			// logging is enabled.
			logInfo(2, "logFile:"+logFile);

			try {
				// 创建文件
				if(!logFile.exists() || !logFile.isFile()){
					// If a directory already sits at this path, createNewFile does nothing and the
					// stream open below fails.
					logFile.createNewFile();
				}
				
				// Errors from opening or writing the stream are caught here and dropped; only an
				// IOException from createNewFile is printed. append decides whether the bytes
				// follow existing content or replace it.
				try{
					// 创建输出流
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, append)));
					// 写入数据到文件
					out.write(value);
					// 关闭输出流
					out.flush();
					out.close();
				} catch (Exception e) {}
			} catch (IOException e) {
				e.printStackTrace();
			} 
	}
	
	/**
	 * 读取 Log 目录下的文件
	 */
	public static byte[] readFromLogDir(String fileName) {
		// getLogDir supplies the folder and creates it first if it is missing.
		return readFile(getLogDir(), fileName);
	}
	
	/**
	 * 从特定的文件夹中读取文件
	 */
	public static byte[] readFile(String filePath, String fileName) {
		
		// Folder and name are joined with the platform separator; a file that does not exist
		// yields null.
		File file = new File(filePath + File.separator + fileName);
		
		if(file.exists()){
			try {
				//读取文件内容
				try {
					FileInputStream in = new FileInputStream(file);
					// The buffer is sized from file.length(), so one array holds the whole file.
					byte[] content = new byte[(int)file.length()];
					in.read(content);
					in.close();
					return content;
				} catch (FileNotFoundException e) {}
			} catch (IOException e) {}
		}
		
		// Null covers both a missing file and a read error, so callers must check before use.
		return null;
	}
	
	/**
	 * 写入内容到日志目录
	 */
	public static void writeToLogDir(String fileName, byte[] value, boolean append) {
		// Either flag is enough to allow the write.
		if(!Settings.traceEnabled && !Settings.logEnabled){
			return;
		}
		writeFile(getLogDir(), fileName, value, append);
	}

	/**
	 * 写入到日志目录
	 */
	public static void writeShortsToLogDir(String fileName, short[] value, boolean append) {
		if(!Settings.traceEnabled && !Settings.logEnabled){
			return;
		}
		// ByteUtils.toBytes converts the shorts to bytes, which then take the same write path as
		// writeToLogDir.
		byte[] data = ByteUtils.toBytes(value);
		
		writeFile(getLogDir(), fileName, data, append);
	}
	/**
	 * 确保目录存在，不存在创建文件夹
	 */
	private static boolean ensureDirectory(File dirFilePath) {		
		// A null directory returns false.
		if(dirFilePath != null){
			
			if(!dirFilePath.exists() || !dirFilePath.isDirectory()){
				dirFilePath.mkdirs();
			}
			
			// The result of mkdirs is ignored; this isDirectory check alone decides success.
			if(dirFilePath.isDirectory()){
				return true;
			}
		}
		
		return false;
	}
	/**
	 * The folder name is "hy_" followed by brand, model and SDK string, placed under the external
	 * storage root. For brand X, model Y and SDK 19 it is hy_X_Y_19.
	 */
	public static String getLogDir() {
		
		String dirName;
		String brand = Build.BRAND;
		String model = Build.MODEL;
		String sdk = Build.VERSION.SDK;
		
		dirName = "hy" + "_" + brand + "_" + model + "_" + sdk;
		
		File sdCardDir = Environment.getExternalStorageDirectory();
		File f = new File(sdCardDir.getPath() + File.separator + dirName);
		// Creation is attempted only when the path is missing; mkdirs makes the folder before
		// createNewFile runs on the same path.
		if(!f.exists()){	
			f.mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		return f.getPath();
	}
	/*
	 * 格式化字符串。
	 */
	private static String formatLine(final int lvl, final String line) {
		//逐个输出缩进空格
		StringBuilder sb = new StringBuilder("");
		
		// Each level adds four spaces; for example, level 2 gives an eight-space prefix.
		for(int n=0; n<lvl; n++){
			sb.append("    ");
		}
		sb.append(line);
		
		// 写入日志文件
		if(Settings.logEnabled) {
			// Each file line is the timestamp, ": ", the indented text and a CRLF.
			String msg = dateFormat.format(new Date())+": "+sb.toString()+"\r\n"; // 记录时间
			
			BufferedWriter writer = null;
			File logFile = new File(getLogDir()+File.separator+logFileName);
			
			try {
				// FileWriter in append mode keeps earlier lines.
				writer = new BufferedWriter(new FileWriter(logFile, true));
				writer.write(msg);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the writer here when the write threw before the close inside try.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Returns only the indented text; the timestamp appears only in the file copy.
		return sb.toString();
	}
	
	/**
	 * Removes log.txt from the current log folder and ignores the delete result.
	 */
	public synchronized static void deleteLogFile() {
		String zFileName = getLogDir() + File.separator+logFileName;
		File file = new File(zFileName);
		file.delete();
	}
}
