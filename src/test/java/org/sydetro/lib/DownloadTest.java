/*
 * Tests content downloading under Robolectric. A local S3StandIn server listens on the port of the
 * configured s3Endpoint, so the URLs built by the code under test reach it. The test plays the
 * DownloadManager itself: serve copies part of a requested object into that request's destination
 * and marks it running, and complete sets the final status and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. Native code is observed through NativeHost doEmit* calls whose first
 * argument is a DTOProgress. DownloadManager request ids count up from 0 in enqueue order, and
 * tests address requests by those numbers. The queued LBResourceManager.sharedInstance() downloads
 * here finish without any serve or complete.
 */
package org.sydetro.lib;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.sydetro.host.NativeHost;
import org.sydetro.host.S3StandIn;
import org.sydetro.lib.bookshelf.aws.dto.DTOProgress;
import org.sydetro.lib.bookshelf.aws.storage.LBResourceManager;
import org.sydetro.lib.bookshelf.aws.storage.S3RequestDelegate;
import org.sydetro.lib.bookshelf.aws.storage.S3RequestQueue;
import org.sydetro.lib.jni.LBResourceManagerJni;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;
import org.sydetro.lib.util.file.ZipExtractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private LBActivity m_activity;
	private S3StandIn m_s3;
	private ShadowDownloadManager m_dm;

	@Before
	public void setUp() throws Exception {
		NativeHost.clear();
		String v_endpoint = LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "s3Endpoint");
		m_s3 = new S3StandIn(URI.create(v_endpoint).getPort(), S3StandIn.defaultRoot());
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
		m_dm = shadowOf((DownloadManager) m_activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@After
	public void tearDown() {
		// The server is stopped after each test so the next setUp can bind the same port again.
		m_s3.stop();
	}

	@Test
	public void obbDownloadReportsStartProgressFinishAndIsUnzipped() throws Exception {
		// No md5 is given (the empty last argument), so the download is checked only for size; the
		// "waiting in queue" event must come before any bytes are served.
		LBResourceManagerJni.downloadContent("downloads/pack.obb", "books/pack.obb", true, "b1", false, 1f, 1, 2, "");
		assertEquals("b1", dto(await("doEmitDownloadWaitingInQueueToStart", 1).get(0)).getDownloadId());
		// After the first half is served, the started event reports the full object size and its
		// md5 as the ETag.
		byte[] v_bytes = serve(0, 0, 1);
		DTOProgress v_started = dto(await("doEmitDownloadStarted", 1).get(0));
		assertEquals(v_bytes.length, v_started.getDownloadSize());
		assertEquals(S3StandIn.md5(v_bytes), v_started.getETag());
		// After the second half, bytesSoFar equals the total size, so progress must read 100.
		serve(0, 1, 2);
		assertEquals(100, dto(await("doEmitDownloadProgress", 1).get(0)).getPercentage());
		// On completion the obb is unpacked into the books folder and then deleted.
		complete(0);
		assertEquals("b1", dto(await("doEmitDownloadFinished", 1).get(0)).getDownloadId());
		File v_books = new File(m_activity.getApplicationInfo().dataDir, "books");
		assertEquals("Once upon a time.\n", read(new File(v_books, "page1.txt")));
		assertEquals("The end.\n", read(new File(v_books, "page2.txt")));
		assertFalse(new File(v_books, "pack.obb").exists());
	}

	@Test
	public void etagNotMatchingTheFileSendsErrorAndEnqueuesRetry() throws Exception {
		// The given md5 does not match the served file, so completion must report an error, drop
		// request 0 and enqueue the same object again as request 1, with no finished event.
		LBResourceManagerJni.downloadContent("downloads/note.txt", "notes/note.txt", true, "n1", false, 1f, 1, 1, "0123456789abcdef0123456789abcdef");
		serve(0, 0, 2);
		complete(0);
		assertEquals("n1", dto(await("doEmitDownloadError", 1).get(0)).getDownloadId());
		assertNull(m_dm.getRequest(0));
		assertEquals("/sydetro-content/downloads/note.txt", shadowOf(m_dm.getRequest(1)).getUri().getPath());
		assertTrue(NativeHost.calls("doEmitDownloadFinished").isEmpty());

		NativeHost.clear();
		LBResourceManagerJni.downloadContent("lists/pack.obb", "bad/pack.obb", true, "b2", false, 1f, 1, 1, "0123456789abcdef0123456789abcdef");
		serve(2, 0, 2);
		complete(2);
		await("doEmitDownloadError", 1);
		// Runs the looper for up to 15 s to give any retry the chance to show up as request 3;
		// either way, exactly one error must have been reported.
		for (long v_end = System.currentTimeMillis() + 15000; m_dm.getRequest(3) == null && System.currentTimeMillis() < v_end; ) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, NativeHost.calls("doEmitDownloadError").size());
	}

	@Test
	public void aRetriedDownloadCanBeAskedForAgainAndOneThatKeepsFailingIsGivenUp() throws Exception {
		LBResourceManagerJni.downloadContent("lists/a.txt", "notes/a.txt", true, "n1", false, 1f, 1, 1, "");
		// The first attempt fails in the DownloadManager and is retried as request 1; after that
		// succeeds, asking for the same item again must create request 2, so a finished download
		// does not block a repeat.
		complete(0, DownloadManager.STATUS_FAILED);
		serve(1, 0, 2);
		complete(1);
		await("doEmitDownloadFinished", 1);
		LBResourceManagerJni.downloadContent("lists/a.txt", "notes/a.txt", true, "n1", false, 1f, 1, 1, "");
		assertNotNull(m_dm.getRequest(2));

		// An md5 that never matches: three retries, then no more requests, and the file may be asked for again.
		NativeHost.clear();
		LBResourceManagerJni.downloadContent("lists/sub/b.txt", "notes/b.txt", true, "n2", false, 1f, 1, 1, "0123456789abcdef0123456789abcdef");
		// Ids 3 to 6 are the first attempt and its three retries; each one mismatches, which gives
		// four errors and no request 7.
		for (long v_id = 3; v_id <= 6; v_id++) {
			serve(v_id, 0, 2);
			complete(v_id);
		}
		assertNull(m_dm.getRequest(7));
		await("doEmitDownloadError", 4);
		LBResourceManagerJni.downloadContent("lists/sub/b.txt", "notes/b.txt", true, "n2", false, 1f, 1, 1, "");
		assertNotNull(m_dm.getRequest(7));
	}

	@Test
	public void updatePartsDownloadInOrderThenAllFinish() throws Exception {
		// Asked for first with 1f, part 2 enqueues nothing; request 0 goes out only once the 0.5f
		// part 1 is asked for, and part 2 follows as request 1 after part 1 completes.
		LBResourceManagerJni.downloadContent("downloads/part2.txt", "update/part2.txt", true, "u1", true, 1f, 2, 3, "");
		assertNull(m_dm.getRequest(0));
		LBResourceManagerJni.downloadContent("downloads/part1.txt", "update/part1.txt", true, "u1", true, 0.5f, 2, 3, "");
		assertEquals("/sydetro-content/downloads/part1.txt", shadowOf(m_dm.getRequest(0)).getUri().getPath());
		serve(0, 0, 2);
		complete(0);
		assertEquals("/sydetro-content/downloads/part2.txt", shadowOf(m_dm.getRequest(1)).getUri().getPath());
		assertTrue(NativeHost.calls("doEmitDownloadFinished").isEmpty());
		serve(1, 0, 2);
		complete(1);
		// No finished event comes until both parts are done; then both arrive, part 1 first.
		List<NativeHost.Call> v_done = await("doEmitDownloadFinished", 2);
		assertEquals("downloads/part1.txt", dto(v_done.get(0)).getDownloadFile());
		assertEquals("downloads/part2.txt", dto(v_done.get(1)).getDownloadFile());
		assertEquals("Second part of the update.\n", read(new File(m_activity.getApplicationInfo().dataDir, "update/part2.txt")));
	}

	@Test
	public void queuedS3DownloadUnpacksObbThenStartsTheNext() throws Exception {
		// Two queued downloads run one after the other: q1's obb is unpacked and removed before
		// q2's note is written.
		LBResourceManager.sharedInstance().downloadContent("downloads/pack.obb", "queued/pack.obb", false, "q1", false, 1f, 1, 1);
		LBResourceManager.sharedInstance().downloadContent("downloads/note.txt", "queued/note.txt", false, "q2", false, 1f, 1, 1);
		assertEquals("q1", dto(await("doEmitDownloadWaitingInQueueToStart", 1).get(0)).getDownloadId());
		List<NativeHost.Call> v_done = await("doEmitDownloadFinished", 2);
		assertEquals("q1", dto(v_done.get(0)).getDownloadId());
		assertEquals("q2", dto(v_done.get(1)).getDownloadId());
		File v_dir = new File(m_activity.getApplicationInfo().dataDir, "queued");
		assertEquals("Once upon a time.\n", read(new File(v_dir, "page1.txt")));
		assertFalse(new File(v_dir, "pack.obb").exists());
		assertEquals("A short note.\n", read(new File(v_dir, "note.txt")));
	}

	@Test
	public void queuedS3DownloadOfAFileAlreadyThereMovesTheQueueOnAndAReplacedHeadStaysFirst() throws Exception {
		// A file already at the destination is kept as it is and not downloaded, and the queue
		// goes on, so k2 is the first, and only awaited, finished event.
		File v_dir = new File(m_activity.getApplicationInfo().dataDir, "kept");
		v_dir.mkdirs();
		Files.write(new File(v_dir, "note.txt").toPath(), "Kept.\n".getBytes(StandardCharsets.UTF_8));
		LBResourceManager.sharedInstance().downloadContent("downloads/note.txt", "kept/note.txt", false, "k1", false, 1f, 1, 1);
		LBResourceManager.sharedInstance().downloadContent("downloads/part1.txt", "kept/part1.txt", false, "k2", false, 1f, 1, 1);
		assertEquals("k2", dto(await("doEmitDownloadFinished", 1).get(0)).getDownloadId());
		assertEquals("Kept.\n", read(new File(v_dir, "note.txt")));

		// On a separate queue, replaceFirstRequest puts c at the head in place of a.
		S3RequestQueue v_queue = new S3RequestQueue();
		v_queue.addRequestToQueue(S3RequestDelegate.createRequestDelegate("downloads/note.txt", "a/note.txt", true, "a", false, 1f, 1, 1));
		v_queue.addRequestToQueue(S3RequestDelegate.createRequestDelegate("downloads/part1.txt", "a/part1.txt", true, "b", false, 1f, 1, 1));
		v_queue.replaceFirstRequest(S3RequestDelegate.createRequestDelegate("downloads/part2.txt", "a/part2.txt", true, "c", false, 1f, 1, 1));
		assertEquals("c", v_queue.getFirstRequestDelegate().getItemId());
	}

	@Test
	public void obbWhoseFilesSitInFoldersWithoutFolderEntriesIsUnpacked() throws Exception {
		File v_dir = new File(m_activity.getApplicationInfo().dataDir, "nested");
		v_dir.mkdirs();
		// The archive has a file entry but no entries for its folders, so unpackZip must create
		// pages/one itself.
		try (ZipOutputStream v_zip = new ZipOutputStream(new FileOutputStream(new File(v_dir, "pack.obb")))) {
			v_zip.putNextEntry(new ZipEntry("pages/one/page1.txt"));
			v_zip.write("Once upon a time.\n".getBytes(StandardCharsets.UTF_8));
		}
		// unpackZip takes the folder with a trailing slash plus the archive name.
		assertTrue(ZipExtractor.unpackZip(v_dir + "/", "pack.obb"));
		assertEquals("Once upon a time.\n", read(new File(v_dir, "pages/one/page1.txt")));
	}

	/** Plays the download service: writes halves p_from..p_to of request p_id's object into its destination, running; returns the object. */
	private byte[] serve(long p_id, int p_from, int p_to) throws Exception {
		ShadowDownloadManager.ShadowRequest v_request = shadowOf(m_dm.getRequest(p_id));
		byte[] v_bytes;
		try (InputStream v_in = new URL(v_request.getUri().toString()).openStream()) {
			v_bytes = v_in.readAllBytes();
		}
		// Halves map to byte offsets; for a 10-byte object, 0..1 writes bytes 0–5, 1..2 writes
		// bytes 5–10, and 0..2 writes the whole object.
		int v_from = v_bytes.length * p_from / 2;
		int v_to = v_bytes.length * p_to / 2;
		v_request.setTotalSize(v_bytes.length);
		v_request.setBytesSoFar(v_to);
		v_request.setStatus(DownloadManager.STATUS_RUNNING);
		// The stream appends only when starting past byte 0, so a second half follows the first
		// while a full write replaces the file.
		try (FileOutputStream v_out = new FileOutputStream(v_request.getDestination().getPath(), v_from > 0)) {
			v_out.write(v_bytes, v_from, v_to - v_from);
		}
		return v_bytes;
	}

	private void complete(long p_id) {
		complete(p_id, DownloadManager.STATUS_SUCCESSFUL);
	}

	/**
	 * The status is set before the broadcast so the receiver reads the final state; idling then
	 * runs what the receiver posted.
	 */
	private void complete(long p_id, int p_status) {
		shadowOf(m_dm.getRequest(p_id)).setStatus(p_status);
		m_activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, p_id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 15 s for at least p_count calls; on failure the message lists every recorded
	 * call.
	 */
	private static List<NativeHost.Call> await(String p_method, int p_count) throws InterruptedException {
		List<NativeHost.Call> v_calls = NativeHost.await(p_method, p_count, 15000);
		assertTrue("no " + p_method + " in " + NativeHost.calls(), v_calls.size() >= p_count);
		return v_calls;
	}

	private static DTOProgress dto(NativeHost.Call p_call) {
		return (DTOProgress) p_call.arg(0);
	}

	private static String read(File p_file) throws Exception {
		return new String(Files.readAllBytes(p_file.toPath()), StandardCharsets.UTF_8);
	}
}
