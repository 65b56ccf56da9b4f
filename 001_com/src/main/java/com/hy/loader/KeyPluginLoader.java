/*
 * Forwards each key operation to an implementation loaded at run time from a dex file, or reports
 * failure when no implementation can be obtained. getInstance fixes the plugin path once, in a
 * static field. Every interface method calls resolveKey, which checks that the file exists, loads
 * the class through one shared DexClassLoader and caches the returned object in a static field
 * under a lock. Methods without a Context parameter reuse the Context saved by the last resolveKey
 * call, so a Context-taking method such as initialize must run first while nothing is cached.
 */
package com.hy.loader;

import android.content.Context;
import android.widget.Toast;

import com.ibank.IUKeyInterface;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyPluginLoader implements IUKeyInterface {
	/**
	 * 用于保存实例，多次实例化时不重复创建
	 */
	private static KeyPluginLoader instance = null;
	/**
	 * Created on the first load and kept for the process, so the dex file is opened by only one
	 * loader.
	 */
	static DexClassLoader classLoader = null;
	/**
	 * Set only by the constructor, and getInstance builds the object once, so later calls with
	 * another path leave it unchanged.
	 */
	private static String pluginPath = "";
	private static File keyFile;
	private Context context = null;
	Object lock = new Object();
	/**
	 * Cached delegate shared by all callers; once it is non-null, resolveKey returns it without
	 * checking the file again.
	 */
	private static IUKeyInterface keyImpl;

	private KeyPluginLoader(String path) {
		pluginPath = path;
	}

	/**
	 * 单例模式，保持只有一个对象
	 */
	public static KeyPluginLoader getInstance(String path) {
		if (instance == null) {

			instance = new KeyPluginLoader(path);
		}
		return instance;
	}

	/**
	 * 确定加载插件还是使用真实对象
	 */
	private IUKeyInterface resolveKey(Context context) {
		// Saved so the no-argument methods such as safeFinalize and keyTool can pass it back in
		// later.
		this.context = context;
		// With no cached delegate and no Context, the plugin can be neither checked nor loaded.
		if (keyImpl == null && context == null) {
			return null;
		}
		// A missing file shows a "plugin does not exist" toast and falls through to return null;
		// callers turn null into error code -1 or skip the call.
		if (keyImpl == null && !pluginExists(context)) {
			Toast.makeText(context, "插件不存在！", Toast.LENGTH_LONG).show();
		} else {
			try {
				// The null check is repeated inside the lock so that two threads that both passed
				// the outer check load the plugin only once.
				synchronized (lock) {
					if (keyImpl != null)
						return keyImpl;
					keyImpl = loadPlugin(context);
					if (keyImpl == null) {
						// Thrown only to reach the catch below, which logs it and lets the method
						// return null.
						throw new Exception("File couldn't  be found");
					}
					return keyImpl;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Recursively copies an asset path to destDir. A non-empty listing is treated as a directory:
	 * it is created under destDir and each child is recursed into as "dir/child". An empty listing
	 * is treated as a file and streamed out in 1024-byte chunks. An IOException is logged and ends
	 * only the branch that raised it.
	 */
	public static void copyAssets(Context context, String assetDir, String destDir) {
		try {
			String[] files = context.getAssets().list(assetDir);
			if (files.length > 0) {
				new File(destDir + File.separator + assetDir).mkdirs();
				for (String file : files) {
					file = assetDir + "/" + file;
					System.out.println("devuser:\t" + file);
					copyAssets(context, file, destDir);
					assetDir = file.substring(0, file.lastIndexOf('/'));
				}
			} else {
				InputStream is = context.getAssets().open(assetDir);
				String destPath = destDir + File.separator + assetDir;
				FileOutputStream fos = new FileOutputStream(new File(destPath));
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
					// buffer字节
					fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
				}
				is.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断插件是否存在
	 */
	private boolean pluginExists(Context context) {
		// The path comes from the static pluginPath, so the Context argument is not needed here.
		keyFile = new File(pluginPath);
		if (keyFile != null && keyFile.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * 利用 DexClassLoader方式加载插件
	 */
	private IUKeyInterface loadPlugin(Context context) {

		Method ibank_instance = null;
		// The dex is read from pluginPath and optimized into the app's files directory, with no
		// native library path. The app's class loader is the parent, so IUKeyInterface resolves to
		// the same class as in the cast below.
		if (classLoader == null)
			classLoader = new DexClassLoader(pluginPath, context.getFilesDir().getAbsolutePath() + "/", null, context
					.getClassLoader());

		try {
			// Finds the factory instance(Context) on the plugin class; invoke with a null receiver
			// below works only if that method is static.
			ibank_instance = classLoader.loadClass("com.hy.key.bluetooth.Impl.IBank").getDeclaredMethod("instance",
					new Class[]{android.content.Context.class});

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		ibank_instance.setAccessible(true);
		try {
			// Stores the result in the static cache directly; if the invoke throws, the cache
			// keeps its earlier null.
			keyImpl = (IUKeyInterface) ibank_instance.invoke(null, context);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return keyImpl;

	}

	public String getLibVersion() {
		String version = "UNDEFINED";
		try {
			// A null from resolveKey makes the next call throw, and the catch then leaves the
			// default "UNDEFINED".
			IUKeyInterface keyIm = resolveKey(context);
			version = keyIm.getLibVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public void initialize(Context context, int mode) {
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm != null)
			keyIm.initialize(context, mode);
	}

	public void getCert(Context context, DataCallback call) {
		IUKeyInterface keyIm = resolveKey(context);
		// Failure is reported through the callback as code -1 with a "plugin failed to load"
		// message instead of by throwing.
		if (keyIm == null)
			call.onResult(-1, "插件加载失败！");
		else
			keyIm.getCert(context, call);

	}

	public void connectKey(Context context, String deviceName, int scanSeconds, DataCallback call) {
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm == null)
			call.onResult(-1, "插件加载失败！");
		else
			keyIm.connectKey(context, deviceName, scanSeconds, call);
	}

	public void signAsync(Context context, String strGWTransaction, DataCallback call) {
		try {
			IUKeyInterface keyIm = resolveKey(context);
			if (keyIm == null)
				call.onResult(-1, "插件加载失败！");
			else
				keyIm.signAsync(context, strGWTransaction, call);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void changePin(Context context, String strOldPin, String strNewPin, DataCallback call) {
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm == null)
			call.onResult(-1, "插件加载失败！");
		else
			keyIm.changePin(context, strOldPin, strNewPin, call);
	}

	public void safeFinalize() {
		// Uses the saved Context; this still works with a null Context once a delegate is cached.
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm != null)
			keyIm.safeFinalize();
	}

	public void getSN(Context context, DataCallback call) {
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm == null)
			call.onResult(-1, "插件加载失败！");
		else
			keyIm.getSN(context, call);
	}

	public void disConnectKey() {
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm != null)
			keyIm.disConnectKey();
	}

	public void keyTool() {
		IUKeyInterface keyIm = resolveKey(context);
		if (keyIm != null)
			keyIm.keyTool();
	}
}
