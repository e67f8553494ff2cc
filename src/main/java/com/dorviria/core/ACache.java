/*
 * Stores byte arrays as files in the app's cache directory, one per key, each file being an 8-byte
 * expiry time in milliseconds followed by the data; getAsBinary reads that deadline before
 * anything else.
 */
package com.dorviria.core;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地文件缓存：每个键一个文件，放在应用的缓存目录下。保存时给出保存时间（秒，
 * 见 Constants.CACHE_TIME），过了这段时间 getAsBinary 就得 null 并删除该文件。
 */
public class ACache {
	private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	/**
	 * All calls resolve the same directory, so the map gives back one shared instance, and its
	 * synchronized methods serialise access to the files.
	 */
	public static ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		synchronized (INSTANCES) {
			ACache cache = INSTANCES.get(dir.getAbsolutePath());
			if (cache == null) {
				cache = new ACache(dir);
				INSTANCES.put(dir.getAbsolutePath(), cache);
			}
			return cache;
		}
	}

	private File file(String key) {
		return new File(dir, key);
	}

	/** 保存 value，saveTime 秒后过期 */
	public synchronized void put(String key, byte[] value, int saveTime) {
		dir.mkdirs();
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(file(key)));
			// Saving at time T with saveTime 3600 stores T + 3,600,000; the 1000L keeps the
			// product in long.
			out.writeLong(System.currentTimeMillis() + saveTime * 1000L);
			out.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/** 没有保存过或已过期时得 null */
	public synchronized byte[] getAsBinary(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		DataInputStream in = null;
		boolean expired = false;
		try {
			in = new DataInputStream(new FileInputStream(file));
			long deadline = in.readLong();
			if (System.currentTimeMillis() > deadline) {
				expired = true;
				return null;
			}
			// The data is the file length minus the 8 deadline bytes; a file shorter than 8 bytes
			// fails readLong and yields null.
			byte[] data = new byte[(int) file.length() - 8];
			in.readFully(data);
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
			if (expired) {
				// The expired file is deleted only after the stream has been closed above.
				file.delete();
			}
		}
	}

	public synchronized boolean remove(String key) {
		return file(key).delete();
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
