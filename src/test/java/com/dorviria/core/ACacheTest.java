/*
 * Checks two rules of ACache under Robolectric. An entry put with a save time of one second reads
 * back until that time has passed and reads as null afterwards. Constants.CleanACahe removes the
 * keys listed in MyApplication.mCacheClean.
 */
package com.dorviria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import net.sourceforge.mirenor.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACacheTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valueIsGoneAfterItsSaveTime() throws Exception {
		ACache cache = ACache.get(context);
		cache.put("GameClassList", "[1]".getBytes(), 1);
		assertArrayEquals("[1]".getBytes(), cache.getAsBinary("GameClassList"));
		// 1100 ms outlasts the one-second save time passed above by 100 ms, so the read below
		// falls after expiry; a key that was never put reads as null as well.
		Thread.sleep(1100);
		assertNull(cache.getAsBinary("GameClassList"));
		assertNull(cache.getAsBinary("NeverSaved"));
	}

	/** 设置里的“清除本地缓存”：Constants.CleanACahe 删掉各界面记下的键 */
	@Test
	public void cleanRemovesTheKeysTheScreensSaved() {
		ACache cache = ACache.get(context);
		cache.put("OpenServerList", "[]".getBytes(), Constants.CACHE_TIME);
		MyApplication.mCacheClean.add("OpenServerList");
		// Only keys added to mCacheClean are meant to be reached by the clean, which is why the
		// key is registered first; a fresh ACache.get then reads back what the clean left.
		Constants.CleanACahe(cache, context);
		assertNull(ACache.get(context).getAsBinary("OpenServerList"));
	}
}
