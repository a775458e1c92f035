/*
 * Stand-in for Amazon S3, which can't be had here (and no served S3 server fits this class path:
 * see ../shared/PROJECT.md). A small HTTP server that serves a folder as buckets, path-style, for
 * the AWS Android SDK 2.2.22 client: each sub-folder of the root is a bucket, each file below it an
 * object, each folder below it a folder key ending in "/". It answers ListObjects (prefix), HEAD and
 * GET (Range honoured); the ETag is the MD5 of the bytes. A file "<key>.s3meta" beside an object
 * (not served itself) gives extra headers for it, one "Name: value" a line (x-amz-meta-*, ETag,
 * Content-Type). Presigned query strings are accepted as they come. HTTP is spoken over a plain
 * socket, one request a connection: the SDK reads headers case-sensitively (x-amz-meta-*, ETag,
 * Content-Length), and com.sun.net.httpserver would rewrite their case.
 */
package org.sydetro.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * A daemon accept thread starts one daemon worker per connection. serve parses the request and
 * reads and discards any body. handle routes the path to list, object or error, each of which
 * fills the Exchange through send, and serve then writes the answer and closes the socket.
 */
public class S3StandIn {

	private static final String K_META_SUFFIX = ".s3meta";

	private final ServerSocket m_server;
	private final Thread m_acceptor;
	private final File m_root;

	/** One request and its answer; header names are sent as given. */
	private static final class Exchange {
		String m_method;
		URI m_uri;
		final Map<String, String> m_requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, String> m_responseHeaders = new LinkedHashMap<String, String>();
		final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
		int m_status;
		long m_length;
	}

	/** Serves the buckets under p_root on 127.0.0.1:p_port. */
	public S3StandIn(int p_port, File p_root) throws IOException {
		m_root = p_root;
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress("127.0.0.1", p_port));
		m_acceptor = new Thread(this::accept, "S3StandIn:" + p_port);
		m_acceptor.setDaemon(true);
		m_acceptor.start();
	}

	private void accept() {
		while (!m_server.isClosed()) {
			try {
				final Socket v_socket = m_server.accept();
				Thread v_worker = new Thread(() -> serve(v_socket), "S3StandIn request");
				v_worker.setDaemon(true);
				v_worker.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket p_socket) {
		try (Socket v_socket = p_socket) {
			InputStream v_in = v_socket.getInputStream();
			Exchange v_exchange = new Exchange();
			String[] v_request = readLine(v_in).split(" ");
			v_exchange.m_method = v_request[0];
			v_exchange.m_uri = URI.create(v_request[1]);
			for (String v_line = readLine(v_in); !v_line.isEmpty(); v_line = readLine(v_in)) {
				int v_colon = v_line.indexOf(':');
				v_exchange.m_requestHeaders.put(v_line.substring(0, v_colon).trim(), v_line.substring(v_colon + 1).trim());
			}
			String v_sent = v_exchange.m_requestHeaders.get("Content-Length");
			v_in.readNBytes(v_sent == null ? 0 : Integer.parseInt(v_sent));
			handle(v_exchange);
			StringBuilder v_head = new StringBuilder("HTTP/1.1 ").append(v_exchange.m_status).append(" S3StandIn\r\n");
			v_exchange.m_responseHeaders.put("Content-Length", String.valueOf(v_exchange.m_length));
			v_exchange.m_responseHeaders.put("Connection", "close");
			for (Map.Entry<String, String> v_header : v_exchange.m_responseHeaders.entrySet()) {
				v_head.append(v_header.getKey()).append(": ").append(v_header.getValue()).append("\r\n");
			}
			OutputStream v_out = v_socket.getOutputStream();
			v_out.write(v_head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			v_exchange.m_body.writeTo(v_out);
			v_out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream p_in) throws IOException {
		StringBuilder v_line = new StringBuilder();
		for (int v_char = p_in.read(); v_char != '\n'; v_char = p_in.read()) {
			if (v_char < 0) {
				throw new IOException("connection closed");
			}
			if (v_char != '\r') {
				v_line.append((char) v_char);
			}
		}
		return v_line.toString();
	}

	/** The buckets kept in stubs/host/resources/s3. */
	public static File defaultRoot() {
		try {
			return new File(S3StandIn.class.getResource("/s3").toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns once the port is free again (the socket is let go when the blocked accept ends). */
	public void stop() {
		try {
			m_server.close();
			m_acceptor.join();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Apart from the HEAD check in send, the method is never looked at, so a PUT or DELETE is
	 * answered like a GET and changes nothing on disk, whereas S3 itself stores or removes the
	 * object.
	 */
	private void handle(Exchange p_exchange) {
		try {
			String v_path = p_exchange.m_uri.getPath().substring(1);
			int v_slash = v_path.indexOf('/');
			String v_bucket = v_slash < 0 ? v_path : v_path.substring(0, v_slash);
			String v_key = v_slash < 0 ? "" : v_path.substring(v_slash + 1);
			File v_bucketDir = new File(m_root, v_bucket);
			// An empty bucket name gives NoSuchBucket here, where S3 answers a request on the root
			// with its list of buckets.
			if (v_bucket.isEmpty() || !v_bucketDir.isDirectory()) {
				error(p_exchange, 404, "NoSuchBucket");
			} else if (v_key.isEmpty()) {
				list(p_exchange, v_bucket, v_bucketDir, query(p_exchange, "prefix"));
			} else {
				File v_file = new File(v_bucketDir, v_key);
				if (!v_file.isFile() || v_key.endsWith(K_META_SUFFIX)) {
					error(p_exchange, 404, "NoSuchKey");
				} else {
					object(p_exchange, v_file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(p_exchange, 500, "InternalError");
		}
	}

	private void list(Exchange p_exchange, String p_bucket, File p_bucketDir, String p_prefix) throws Exception {
		List<String> v_keys = new ArrayList<String>();
		collect(p_bucketDir, "", v_keys);
		Collections.sort(v_keys);
		// Delimiter, marker and max-keys are ignored: every matching key comes back in one page
		// with IsTruncated false, where S3 caps a page at 1000 keys and groups keys by delimiter
		// into CommonPrefixes.
		StringBuilder v_xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
			.append("<Name>").append(p_bucket).append("</Name><Prefix>").append(p_prefix).append("</Prefix><Marker></Marker>")
			.append("<MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
		for (String v_key : v_keys) {
			if (v_key.startsWith(p_prefix)) {
				File v_file = new File(p_bucketDir, v_key);
				String v_etag = v_file.isFile() ? etag(v_file) : "\"" + md5(new byte[0]) + "\"";
				v_xml.append("<Contents><Key>").append(escape(v_key)).append("</Key><LastModified>").append(isoDate(v_file.lastModified()))
					.append("</LastModified><ETag>").append(escape(v_etag)).append("</ETag><Size>").append(v_file.isFile() ? v_file.length() : 0)
					.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
			}
		}
		byte[] v_body = v_xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
		p_exchange.m_responseHeaders.put("Content-Type", "application/xml");
		send(p_exchange, 200, v_body, 0, v_body.length);
	}

	private static void collect(File p_dir, String p_prefix, List<String> p_keys) {
		for (File v_child : p_dir.listFiles()) {
			if (v_child.isDirectory()) {
				p_keys.add(p_prefix + v_child.getName() + "/");
				collect(v_child, p_prefix + v_child.getName() + "/", p_keys);
			} else if (!v_child.getName().endsWith(K_META_SUFFIX)) {
				p_keys.add(p_prefix + v_child.getName());
			}
		}
	}

	private void object(Exchange p_exchange, File p_file) throws Exception {
		byte[] v_bytes = Files.readAllBytes(p_file.toPath());
		p_exchange.m_responseHeaders.put("ETag", etag(p_file));
		// S3 returns the type stored with the object; here every object is
		// application/octet-stream unless its sidecar names another.
		p_exchange.m_responseHeaders.put("Content-Type", "application/octet-stream");
		p_exchange.m_responseHeaders.put("Last-Modified", httpDate(p_file.lastModified()));
		p_exchange.m_responseHeaders.put("Accept-Ranges", "bytes");
		File v_meta = new File(p_file.getPath() + K_META_SUFFIX);
		if (v_meta.isFile()) {
			for (String v_line : Files.readAllLines(v_meta.toPath(), StandardCharsets.UTF_8)) {
				int v_colon = v_line.indexOf(':');
				if (v_colon > 0) {
					p_exchange.m_responseHeaders.put(v_line.substring(0, v_colon).trim(), v_line.substring(v_colon + 1).trim());
				}
			}
		}
		int v_from = 0;
		int v_to = v_bytes.length - 1;
		int v_status = 200;
		String v_range = p_exchange.m_requestHeaders.get("Range");
		if (v_range != null && v_range.startsWith("bytes=")) {
			String[] v_ends = v_range.substring(6).split("-", -1);
			v_from = v_ends[0].isEmpty() ? Math.max(0, v_bytes.length - Integer.parseInt(v_ends[1])) : Integer.parseInt(v_ends[0]);
			v_to = (v_ends[0].isEmpty() || v_ends[1].isEmpty()) ? v_to : Math.min(v_to, Integer.parseInt(v_ends[1]));
			if (v_from >= v_bytes.length) {
				p_exchange.m_responseHeaders.put("Content-Range", "bytes */" + v_bytes.length);
				error(p_exchange, 416, "InvalidRange");
				return;
			}
			v_status = 206;
			p_exchange.m_responseHeaders.put("Content-Range", "bytes " + v_from + "-" + v_to + "/" + v_bytes.length);
		}
		send(p_exchange, v_status, v_bytes, v_from, v_to - v_from + 1);
	}

	/** Status and Content-Length; the bytes too but for HEAD. */
	private static void send(Exchange p_exchange, int p_status, byte[] p_bytes, int p_from, int p_length) {
		p_exchange.m_status = p_status;
		p_exchange.m_length = p_length;
		if (!"HEAD".equals(p_exchange.m_method)) {
			p_exchange.m_body.write(p_bytes, p_from, p_length);
		}
	}

	private static void error(Exchange p_exchange, int p_status, String p_code) {
		// Only Code and Message are given, while S3 adds elements such as RequestId, and no answer
		// here carries an x-amz-request-id header.
		byte[] v_body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + p_code + "</Code><Message>" + p_code
			+ "</Message></Error>").getBytes(StandardCharsets.UTF_8);
		p_exchange.m_responseHeaders.put("Content-Type", "application/xml");
		send(p_exchange, p_status, v_body, 0, v_body.length);
	}

	private static String query(Exchange p_exchange, String p_name) throws Exception {
		String v_query = p_exchange.m_uri.getRawQuery();
		if (v_query != null) {
			for (String v_pair : v_query.split("&")) {
				if (v_pair.startsWith(p_name + "=")) {
					return URLDecoder.decode(v_pair.substring(p_name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	/** The sidecar's ETag where it gives one (a multipart upload's), else the MD5 of the bytes. */
	private static String etag(File p_file) throws Exception {
		File v_meta = new File(p_file.getPath() + K_META_SUFFIX);
		for (String v_line : v_meta.isFile() ? Files.readAllLines(v_meta.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			if (v_line.regionMatches(true, 0, "ETag:", 0, 5)) {
				return v_line.substring(5).trim();
			}
		}
		return "\"" + md5(Files.readAllBytes(p_file.toPath())) + "\"";
	}

	/** The lower-case hex MD5 of p_bytes. */
	public static String md5(byte[] p_bytes) throws Exception {
		StringBuilder v_hex = new StringBuilder();
		for (byte v_byte : MessageDigest.getInstance("MD5").digest(p_bytes)) {
			v_hex.append(String.format("%02x", v_byte));
		}
		return v_hex.toString();
	}

	private static String escape(String p_text) {
		return p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String isoDate(long p_time) {
		SimpleDateFormat v_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		v_format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return v_format.format(new Date(p_time));
	}

	private static String httpDate(long p_time) {
		SimpleDateFormat v_format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		v_format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return v_format.format(new Date(p_time));
	}
}
