/*
 * Runs DownloadManager against an in-process HttpServer on a free local port. The server sends a
 * 64 KiB body of seeded random bytes and answers Range requests with 206 and Content-Range. One
 * test follows a download from WAITING to SUCCESS through a holder's refresh calls, then reads the
 * record back through a new DownloadManager. The other uses the gate latch to stall the server
 * half way, stops the download and resumes it, checking that the last request starts at the half
 * point and the file ends up whole. Callbacks arrive on the main looper, so idleUntil keeps idling
 * it while it polls.
 */
package com.sylelin.testxutils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lidroid.xutils.http.HttpHandler.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloads through DownloadManager from a local server that honours Range requests. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * 64 * 1024 = 65536 bytes, so HALF is 32768.
	 */
	private static final int SIZE = 64 * 1024;
	private static final int HALF = SIZE / 2;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] body = new byte[SIZE];
	/**
	 * Each request's Range header in arrival order, recorded as "null" when absent; it is locked
	 * because handler threads run concurrently.
	 */
	private final List<String> ranges = new ArrayList<String>();
	/** When set, a request from byte 0 sends half the file and waits for it before the rest. */
	private volatile CountDownLatch gate;
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Seed 7 gives the same body on every run.
		new Random(7).nextBytes(body);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a request stalled at the gate coexist with the resumed request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/game.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			synchronized (ranges) {
				ranges.add(String.valueOf(range));
			}
			// Keeps only the digits and expects the form bytes=N-; for example, bytes=32768- gives
			// 32768.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (from > 0) {
				exchange.getResponseHeaders().add("Content-Range",
						"bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
			}
			// The declared length is what remains: 65536 - 32768 = 32768 bytes for the resume.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
			try (OutputStream out = exchange.getResponseBody()) {
				CountDownLatch wait = gate;
				// Only a request from byte 0 stalls, so the resumed request never waits on the
				// gate.
				if (from == 0 && wait != null) {
					out.write(body, 0, HALF);
					out.flush();
					wait.await(10, TimeUnit.SECONDS);
					// After the gate opens, the rest is written from HALF, so a request that is
					// never stopped still gets the whole body.
					from = HALF;
				}
				out.write(body, from, SIZE - from);
			} catch (Exception e) {
				// the client went away after stopping
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
	}

	@After
	public void stopServer() {
		// Releases any handler still waiting at the gate before the server stops.
		if (gate != null) {
			gate.countDown();
		}
		server.stop(0);
	}

	@Test
	public void downloadGoesFromWaitingToSuccessAndIsStored() throws Exception {
		DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
		File target = new File(folder.getRoot(), "1sjzs.apk");
		manager.addNewDownload("http://icon", url, "com.example.game", "游戏", target.getPath(),
				true, true, new DownloadRequestCallBack());
		final DownloadInfos info = manager.getDownloadInfoList().get(0);
		// Right after the add, before the looper has run, the state is still WAITING.
		assertEquals(State.WAITING, info.getState());

		// tag a row as the download list does; its refresh sees each step
		final List<State> seen = new ArrayList<State>();
		BaseDownloadHolder holder = new BaseDownloadHolder() {
			@Override
			public void refresh() {
				seen.add(downloadInfo.getState());
			}
		};
		// The assertions below expect one entry in seen before STARTED, which sits at index 1.
		holder.update(info);
		((DownloadManager.ManagerCallBack) info.getHandler().getRequestCallBack())
				.setUserTag(new WeakReference<BaseDownloadHolder>(holder));

		idleUntil(() -> info.getState() == State.SUCCESS);
		assertEquals(State.STARTED, seen.get(1));
		assertTrue(seen.contains(State.LOADING));
		assertEquals(State.SUCCESS, seen.get(seen.size() - 1));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		assertEquals(SIZE, info.getProgress());
		assertEquals(SIZE, info.getFileLength());

		// the next start reads the same record back
		List<DownloadInfos> stored = new DownloadManager(RuntimeEnvironment.getApplication())
				.getDownloadInfoList();
		assertEquals(1, stored.size());
		DownloadInfos again = stored.get(0);
		assertEquals(State.SUCCESS, again.getState());
		assertEquals("游戏", again.getFileName());
		assertEquals("com.example.game", again.getPackageName());
		assertEquals("http://icon", again.getIcon());
		assertEquals(target.getAbsolutePath(), again.getFileSavePath());
		assertEquals(SIZE, again.getProgress());
	}

	@Test
	public void stoppedDownloadResumesFromThePartialFile() throws Exception {
		// Set before the add, so the first request stalls after half the file.
		gate = new CountDownLatch(1);
		DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
		final File target = new File(folder.getRoot(), "2sjzs.apk");
		manager.addNewDownload("http://icon", url, "com.example.game", "游戏", target.getPath(),
				true, true, new DownloadRequestCallBack());
		final DownloadInfos info = manager.getDownloadInfoList().get(0);
		// Waits until exactly the first half is on disk.
		idleUntil(() -> info.getState() == State.LOADING && target.length() == HALF);

		manager.stopDownload(info);
		assertEquals(State.CANCELLED, info.getState());
		// Lets the stalled handler finish; the stop has already been recorded, in memory and in
		// the stored record.
		gate.countDown();
		assertEquals(State.CANCELLED, new DownloadManager(RuntimeEnvironment.getApplication())
				.getDownloadInfoList().get(0).getState());

		manager.resumeDownload(info, new DownloadRequestCallBack());
		idleUntil(() -> info.getState() == State.SUCCESS);
		// The resume asks only for the remainder: bytes=32768-.
		assertEquals("bytes=" + HALF + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		assertEquals(SIZE, info.getProgress());
	}

	/** Runs the main looper, where the download's callbacks arrive, until the condition holds. */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives the condition ten seconds before failing.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Idling runs the callbacks queued on the main looper, and the sleep gives the network
			// threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
