/*
 * Stand-in for Amazon S3, which can't be had here (and no served S3 server fits this class path:
 * see ../shared/PROJECT.md). A small HTTP server that serves a folder as buckets, path-style, for
 * the AWS Android SDK 2.2.22 client: each sub-folder of the root is a bucket, each file below it an
 * object, each folder below it a folder key ending in "/". It answers ListObjects (prefix), HEAD and
 * GET (Range honoured); the ETag is the MD5 of the bytes. A file "<key>.s3meta" beside an object
 * (not served itself) gives extra headers for it, one "Name: value" a line (x-amz-meta-*, ETag,
 * Content-Type). Presigned query strings are accepted as they come. It speaks HTTP/1.1 on a plain
 * socket, one request a connection: the SDK reads response header names case-sensitively ("ETag",
 * "Content-Length", "x-amz-meta-*") and com.sun.net.httpserver would rewrite them ("Etag").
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class S3StandIn {

	private static final String K_META_SUFFIX = ".s3meta";

	private final ServerSocket m_server;
	private final File m_root;

	/** Header names kept as they are set; looked up regardless of case. */
	private static final class Headers extends LinkedHashMap<String, String> {
		void set(String p_name, String p_value) {
			put(p_name, p_value);
		}

		String getFirst(String p_name) {
			for (Map.Entry<String, String> v_header : entrySet()) {
				if (v_header.getKey().equalsIgnoreCase(p_name)) {
					return v_header.getValue();
				}
			}
			return null;
		}
	}

	/** One request read from a connection, and its answer written back to it. */
	private static final class HttpExchange {
		private final Socket m_socket;
		private final String m_method;
		private final URI m_uri;
		private final Headers m_requestHeaders = new Headers();
		private final Headers m_responseHeaders = new Headers();

		HttpExchange(Socket p_socket) throws IOException {
			m_socket = p_socket;
			InputStream v_in = p_socket.getInputStream();
			String[] v_requestLine = readLine(v_in).split(" ");
			m_method = v_requestLine[0];
			m_uri = URI.create(v_requestLine[1]);
			for (String v_line = readLine(v_in); !v_line.isEmpty(); v_line = readLine(v_in)) {
				int v_colon = v_line.indexOf(':');
				m_requestHeaders.set(v_line.substring(0, v_colon).trim(), v_line.substring(v_colon + 1).trim());
			}
		}

		private static String readLine(InputStream p_in) throws IOException {
			ByteArrayOutputStream v_line = new ByteArrayOutputStream();
			for (int v_byte = p_in.read(); v_byte != '\n'; v_byte = p_in.read()) {
				if (v_byte < 0) {
					throw new IOException("Connection closed");
				}
				if (v_byte != '\r') {
					v_line.write(v_byte);
				}
			}
			return new String(v_line.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		String getRequestMethod() {
			return m_method;
		}

		URI getRequestURI() {
			return m_uri;
		}

		Headers getRequestHeaders() {
			return m_requestHeaders;
		}

		Headers getResponseHeaders() {
			return m_responseHeaders;
		}

		/** Writes the status line and headers; p_length < 0: no body follows (HEAD). */
		void sendResponseHeaders(int p_status, long p_length) throws IOException {
			if (p_length >= 0) {
				m_responseHeaders.set("Content-Length", String.valueOf(p_length));
			}
			m_responseHeaders.set("Connection", "close");
			StringBuilder v_head = new StringBuilder("HTTP/1.1 ").append(p_status).append(p_status < 300 ? " OK" : " Error").append("\r\n");
			for (Map.Entry<String, String> v_header : m_responseHeaders.entrySet()) {
				v_head.append(v_header.getKey()).append(": ").append(v_header.getValue()).append("\r\n");
			}
			getResponseBody().write(v_head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		OutputStream getResponseBody() throws IOException {
			return m_socket.getOutputStream();
		}
	}

	/** Serves the buckets under p_root on 127.0.0.1:p_port. */
	public S3StandIn(int p_port, File p_root) throws IOException {
		m_root = p_root;
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress("127.0.0.1", p_port));
		Thread v_thread = new Thread(this::accept, "S3StandIn");
		v_thread.setDaemon(true);
		v_thread.start();
	}

	private void accept() {
		while (!m_server.isClosed()) {
			try {
				final Socket v_socket = m_server.accept();
				Thread v_thread = new Thread(() -> handle(v_socket), "S3StandIn request");
				v_thread.setDaemon(true);
				v_thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** The buckets kept in stubs/host/resources/s3. */
	public static File defaultRoot() {
		try {
			return new File(S3StandIn.class.getResource("/s3").toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		try {
			m_server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void handle(Socket p_socket) {
		try (Socket v_socket = p_socket) {
			HttpExchange v_exchange = new HttpExchange(v_socket);
			try {
				answer(v_exchange);
			} catch (Exception e) {
				e.printStackTrace();
				error(v_exchange, 500, "InternalError");
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void answer(HttpExchange p_exchange) throws Exception {
		String v_path = URLDecoder.decode(p_exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
		int v_slash = v_path.indexOf('/');
		String v_bucket = v_slash < 0 ? v_path : v_path.substring(0, v_slash);
		String v_key = v_slash < 0 ? "" : v_path.substring(v_slash + 1);
		File v_bucketDir = new File(m_root, v_bucket);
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
	}

	private void list(HttpExchange p_exchange, String p_bucket, File p_bucketDir, String p_prefix) throws Exception {
		List<String> v_keys = new ArrayList<String>();
		collect(p_bucketDir, "", v_keys);
		Collections.sort(v_keys);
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
		p_exchange.getResponseHeaders().set("Content-Type", "application/xml");
		p_exchange.sendResponseHeaders(200, v_body.length);
		p_exchange.getResponseBody().write(v_body);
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

	private void object(HttpExchange p_exchange, File p_file) throws Exception {
		byte[] v_bytes = Files.readAllBytes(p_file.toPath());
		p_exchange.getResponseHeaders().set("ETag", etag(p_file));
		p_exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		p_exchange.getResponseHeaders().set("Last-Modified", httpDate(p_file.lastModified()));
		p_exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		File v_meta = new File(p_file.getPath() + K_META_SUFFIX);
		if (v_meta.isFile()) {
			for (String v_line : Files.readAllLines(v_meta.toPath(), StandardCharsets.UTF_8)) {
				int v_colon = v_line.indexOf(':');
				if (v_colon > 0) {
					p_exchange.getResponseHeaders().set(v_line.substring(0, v_colon).trim(), v_line.substring(v_colon + 1).trim());
				}
			}
		}
		int v_from = 0;
		int v_to = v_bytes.length - 1;
		int v_status = 200;
		String v_range = p_exchange.getRequestHeaders().getFirst("Range");
		if (v_range != null && v_range.startsWith("bytes=")) {
			String[] v_ends = v_range.substring(6).split("-", -1);
			v_from = v_ends[0].isEmpty() ? Math.max(0, v_bytes.length - Integer.parseInt(v_ends[1])) : Integer.parseInt(v_ends[0]);
			v_to = (v_ends[0].isEmpty() || v_ends[1].isEmpty()) ? v_to : Math.min(v_to, Integer.parseInt(v_ends[1]));
			if (v_from >= v_bytes.length) {
				p_exchange.getResponseHeaders().set("Content-Range", "bytes */" + v_bytes.length);
				error(p_exchange, 416, "InvalidRange");
				return;
			}
			v_status = 206;
			p_exchange.getResponseHeaders().set("Content-Range", "bytes " + v_from + "-" + v_to + "/" + v_bytes.length);
		}
		int v_length = v_to - v_from + 1;
		p_exchange.getResponseHeaders().set("Content-Length", String.valueOf(v_length));
		boolean v_head = "HEAD".equals(p_exchange.getRequestMethod());
		p_exchange.sendResponseHeaders(v_status, v_head ? -1 : v_length);
		if (!v_head) {
			OutputStream v_out = p_exchange.getResponseBody();
			v_out.write(v_bytes, v_from, v_length);
		}
	}

	private static void error(HttpExchange p_exchange, int p_status, String p_code) throws IOException {
		byte[] v_body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + p_code + "</Code><Message>" + p_code
			+ "</Message></Error>").getBytes(StandardCharsets.UTF_8);
		p_exchange.getResponseHeaders().set("Content-Type", "application/xml");
		boolean v_head = "HEAD".equals(p_exchange.getRequestMethod());
		p_exchange.sendResponseHeaders(p_status, v_head ? -1 : v_body.length);
		if (!v_head) {
			p_exchange.getResponseBody().write(v_body);
		}
	}

	private static String query(HttpExchange p_exchange, String p_name) throws Exception {
		String v_query = p_exchange.getRequestURI().getRawQuery();
		if (v_query != null) {
			for (String v_pair : v_query.split("&")) {
				if (v_pair.startsWith(p_name + "=")) {
					return URLDecoder.decode(v_pair.substring(p_name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	private static String etag(File p_file) throws Exception {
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
