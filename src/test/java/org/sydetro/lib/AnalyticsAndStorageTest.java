/*
 * Exercises the analytics and resource-manager entry points of LBAnalyticsJni and
 * LBResourceManagerJni against local servers and the app's own folders. Each test starts from a
 * cleared NativeHost record and a freshly set-up LBActivity. It calls an entry point, waits for
 * the callback the code reports through NativeHost, and checks that callback's arguments. The
 * analytics test reads back what reached a local ElasticMQ queue. The S3 test serves a folder on
 * the configured S3 port and compares the listed sizes and MD5s with the files on disk. The file
 * test works on real folders under the activity's files and cache dirs.
 */
package org.sydetro.lib;

import android.content.res.AssetManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sydetro.host.NativeHost;
import org.sydetro.host.S3StandIn;
import org.sydetro.lib.bookshelf.aws.storage.S3Client;
import org.sydetro.lib.jni.LBAnalyticsJni;
import org.sydetro.lib.jni.LBResourceManagerJni;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndStorageTest {

	private LBActivity m_activity;

	@Before
	public void setUp() {
		// Clearing first keeps calls recorded by an earlier test from satisfying this test's
		// awaits.
		NativeHost.clear();
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
	}

	private static String setting(String p_key) {
		// Reads the same AWS configuration the code under test uses, so servers started here
		// listen where that code connects.
		return LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, p_key);
	}

	private static Object arg(String p_method, int p_index) throws Exception {
		// Blocks up to 10 seconds for a native callback with this method name and returns its
		// argument at p_index.
		return NativeHost.await(p_method, 10000).arg(p_index);
	}

	private static void write(File p_file, String p_text) throws Exception {
		// Creates missing parent folders first, so a nested path such as content/a.mp3 can be
		// written in one call.
		p_file.getParentFile().mkdirs();
		Files.write(p_file.toPath(), p_text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void analyticsMessagesGoOnTheQueue() throws Exception {
		// The server must listen on the port of the configured sqsEndpoint, because LBAnalyticsJni
		// posts to that endpoint.
		SQSRestServer v_server = SQSRestServerBuilder.withPort(URI.create(setting("sqsEndpoint")).getPort()).withInterface("127.0.0.1").start();
		v_server.waitUntilStarted();
		Map<String, JSONObject> v_sent = new HashMap<String, JSONObject>();
		try {
			AmazonSQSClient v_sqs = new AmazonSQSClient(new BasicAWSCredentials("test", "test"));
			v_sqs.setEndpoint(setting("sqsEndpoint"));
			// The queue is created under the name LBAnalyticsJni reports, so the sends below land
			// in a queue this test can read.
			String v_url = v_sqs.createQueue(LBAnalyticsJni.getQueueName()).getQueueUrl();

			LBAnalyticsJni.sendUserUsageData("2024-05-01", 30, 12, "g1");
			// The tag passed as the last argument comes back as argument 0 of the success
			// callback. This is how native code matches a reply to its request.
			assertEquals("g1", arg("callbackSuccessfullySentUserUsageData", 0));
			LBAnalyticsJni.sendUserRevenueData("2024-05-02", 4.5f, true, false, "g2");
			assertEquals("g2", arg("callbackSuccessfullySentUserRevenueData", 0));
			// Up to 10 messages are read, and each is keyed by its "method" field. If a method
			// were sent twice, only its last body would be kept.
			for (Message v_message : v_sqs.receiveMessage(new ReceiveMessageRequest(v_url).withMaxNumberOfMessages(10)).getMessages()) {
				JSONObject v_json = new JSONObject(v_message.getBody());
				v_sent.put(v_json.getString("method"), v_json.getJSONObject("parameters"));
			}
		} finally {
			// The server is stopped even when an assertion fails, which frees the port for the
			// other tests.
			v_server.stopAndWait();
		}
		assertEquals(2, v_sent.size());
		JSONObject v_usage = v_sent.get("save_user_usage_data");
		// The four fields are joined into one string so that a single assertion shows every
		// mismatch. In the message, OS is sent as "1".
		assertEquals("2024-05-01 30 12 1", v_usage.getString("date") + " " + v_usage.getInt("daysSinceFirstAccess") + " "
			+ v_usage.getInt("accessedDaysInMonth") + " " + v_usage.getString("OS"));
		JSONObject v_revenue = v_sent.get("save_user_revenue_data");
		assertEquals("2024-05-02 4.5 true false 1", v_revenue.getString("date") + " " + v_revenue.getDouble("revenue") + " "
			+ v_revenue.getBoolean("newUser") + " " + v_revenue.getBoolean("newPaidUser") + " " + v_revenue.getString("OS"));

		// The queue server is stopped by now, so the same kind of send must end in the error
		// callback and carry its tag.
		LBAnalyticsJni.sendUserUsageData("2024-05-03", 1, 1, "g3");
		assertEquals("g3", arg("callbackOnErrorContactingServer", 0));
	}

	@Test
	public void s3ListingLeavesOutFoldersAndGivesMd5s() throws Exception {
		int v_port = URI.create(setting("s3Endpoint")).getPort();
		// Files are read back from the bucket folder under the S3StandIn root. This lets the test
		// compare each listed entry with the bytes actually served.
		File v_bucket = new File(S3StandIn.defaultRoot(), setting("bucket"));
		S3StandIn v_s3 = new S3StandIn(v_port, S3StandIn.defaultRoot());
		try {
			// r0 asks for the top folder and r1 for "lists". The check below shows that only r1
			// produced a success callback.
			LBResourceManagerJni.listFilesInFolderAsync("r0", "");
			LBResourceManagerJni.listFilesInFolderAsync("r1", "lists");
			assertEquals("r1", arg("callbackOnDownloadListSuccessfullyRequested", 0));
		} finally {
			v_s3.stop();
		}
		// This is the one recorded success call. Argument 1 is the folder asked for, and argument
		// 2 is the array of listed objects.
		NativeHost.Call v_call = NativeHost.calls("callbackOnDownloadListSuccessfullyRequested").get(0);
		assertEquals("lists", v_call.arg(1));
		StringBuilder v_found = new StringBuilder();
		for (S3Client.S3ObjectMetadataStruct v_entry : (S3Client.S3ObjectMetadataStruct[]) v_call.arg(2)) {
			byte[] v_bytes = Files.readAllBytes(new File(v_bucket, v_entry.m_name).toPath());
			// The etag must equal the MD5 of the file's bytes, and the size must equal the byte
			// count. The entry name is the assertion message.
			assertEquals(v_entry.m_name, S3StandIn.md5(v_bytes), v_entry.m_etag);
			assertEquals(v_entry.m_name, v_bytes.length, v_entry.m_size);
			v_found.append(v_entry.m_name).append(' ');
		}
		// Only file keys appear, including the nested lists/sub/b.txt, in the order returned.
		// Folder entries are left out.
		assertEquals("lists/a.txt lists/pack.obb lists/sub/b.txt ", v_found.toString());
		assertEquals(1, NativeHost.calls("callbackOnDownloadListSuccessfullyRequested").size());

		// A refused connection is retried without end (S3Client.K_NUMBER_OF_RETRIES): an error answer ends a listing.
		File v_noBuckets = new File(m_activity.getCacheDir(), "no-buckets");
		v_noBuckets.mkdirs();
		// This root holds no bucket folder, so the listing gets an error answer rather than a
		// refused connection.
		v_s3 = new S3StandIn(v_port, v_noBuckets);
		try {
			LBResourceManagerJni.listFilesInFolderAsync("r2", "lists");
			assertEquals("r2", arg("callbackOnDownloadListError", 0));
		} finally {
			v_s3.stop();
		}
	}

	@Test
	public void filesAreListedCopiedAndDeleted() throws Exception {
		File v_dir = new File(m_activity.getFilesDir(), "content");
		write(new File(v_dir, "a.mp3"), "song");
		write(new File(v_dir, "b.mp3.bak"), "old");
		write(new File(v_dir, "c.wav"), "wave");
		// Only names ending in ".mp3" match. b.mp3.bak and c.wav are left out, and the result is
		// sorted because listing order is not fixed.
		String[] v_names = LBResourceManagerJni.listFilesInFolderWithExtension(v_dir.getPath(), ".mp3");
		Arrays.sort(v_names);
		assertArrayEquals(new String[] { "a.mp3" }, v_names);
		// A folder that does not exist gives an empty array, not null.
		assertEquals(0, LBResourceManagerJni.listFilesInFolderWithExtension(v_dir.getPath() + "/none", ".mp3").length);

		File v_dest = new File(m_activity.getFilesDir(), "copies");
		// The first argument is the relative name under the destination folder. Missing folders
		// such as x/y are created by the copy.
		LBResourceManagerJni.copyFile("x/y/a.mp3", new File(v_dir, "a.mp3").getPath(), v_dest.getPath());
		assertEquals("song", new String(Files.readAllBytes(new File(v_dest, "x/y/a.mp3").toPath()), StandardCharsets.UTF_8));

		// Deleting with a trailing slash removes the folder itself, not only its contents. The
		// copy made outside it survives.
		LBResourceManagerJni.deleteContent(v_dir.getPath() + "/");
		assertFalse(v_dir.exists());
		assertTrue(new File(v_dest, "x/y/a.mp3").exists());

		// The app's assets: a package holding assets/lists/..., added to the app's AssetManager.
		File v_package = new File(m_activity.getCacheDir(), "assets.zip");
		try (ZipOutputStream v_zip = new ZipOutputStream(new FileOutputStream(v_package))) {
			for (String v_name : new String[] { "assets/lists/one.txt", "assets/lists/sub/two.txt" }) {
				v_zip.putNextEntry(new ZipEntry(v_name));
				v_zip.write(v_name.getBytes(StandardCharsets.UTF_8));
			}
		}
		// addAssetPath is reached by reflection so that the zip's assets/ entries join the
		// AssetManager that LBHelper returns.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(LBHelper.getAssetManager(), v_package.getPath());
		String[] v_assets = LBResourceManagerJni.listFilesInFolder("lists/");
		Arrays.sort(v_assets);
		// Listing recurses into sub/ and returns each path with the asked-for folder prefix.
		assertArrayEquals(new String[] { "lists/one.txt", "lists/sub/two.txt" }, v_assets);
	}
}
