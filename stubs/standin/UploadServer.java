// Stand-in for the YouTube Data API video upload at https://www.googleapis.com (videos.insert as
// google-api-client 1.25's MediaHttpUploader sends it in resumable mode: a POST with the metadata
// that answers the session's Location, then PUTs of the bytes with Content-Range). Only the
// bearer token "token-<account>" that the sign-in stand-in gives is let in, for the accounts of
// <data>/youtube/accounts.txt. Bytes and metadata go to <work>/youtube/<id>.bin and <id>.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class UploadServer implements HttpHandler {
	static final String HOST = "www.googleapis.com";
	private static final String PATH = "/upload/youtube/v3/videos";

	private final File mData;
	private final File mDir;

	UploadServer(File data, File work) {
		mData = data;
		mDir = new File(work, "youtube");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String query = String.valueOf(ex.getRequestURI().getQuery());
			InputStream in = ex.getRequestBody();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			byte[] body = in.readAllBytes();
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				error(ex, 401, "Invalid Credentials");
			} else if (!ex.getRequestURI().getPath().equals(PATH) || !query.contains("uploadType=resumable")) {
				error(ex, 404, "Not Found");
			} else if (ex.getRequestMethod().equals("POST")) {
				// start of a session: keep the metadata, answer where the bytes go
				String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
				mDir.mkdirs();
				Files.write(new File(mDir, id + ".json").toPath(), body);
				new File(mDir, id + ".bin").createNewFile();
				ex.getResponseHeaders().set("Location",
						"https://" + HOST + PATH + "?uploadType=resumable&upload_id=" + id);
				AppServer.send(ex, 200, "application/json", new byte[0]);
			} else if (ex.getRequestMethod().equals("PUT") && query.matches(".*upload_id=\\w+.*")) {
				put(ex, query.replaceAll(".*upload_id=(\\w+).*", "$1"), body);
			} else {
				error(ex, 400, "Bad Request");
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, String.valueOf(e));
		}
	}

	/** one chunk, "Content-Range: bytes first-last/total": 308 with the Range so far, or the Video at the end */
	private void put(HttpExchange ex, String id, byte[] body) throws IOException {
		File bin = new File(mDir, id + ".bin");
		String range = String.valueOf(ex.getRequestHeaders().getFirst("Content-Range"));
		if (!bin.isFile() || !range.matches("bytes (\\d+-\\d+|\\*)/(\\d+|\\*)")) {
			error(ex, 400, "Bad Request");
			return;
		}
		if (range.matches("bytes \\d+-.*")) {
			RandomAccessFile f = new RandomAccessFile(bin, "rw");
			f.seek(Long.parseLong(range.replaceAll("bytes (\\d+)-.*", "$1")));
			f.write(body);
			f.close();
		}
		String total = range.replaceAll(".*/", "");
		if (total.equals("*") || bin.length() < Long.parseLong(total)) {
			if (bin.length() > 0) {
				ex.getResponseHeaders().set("Range", "bytes=0-" + (bin.length() - 1));
			}
			AppServer.send(ex, 308, "text/plain", new byte[0]);
			return;
		}
		// the Video resource: the metadata received, with its kind and new id
		String meta = new String(Files.readAllBytes(new File(mDir, id + ".json").toPath()), StandardCharsets.UTF_8).trim();
		String rest = meta.length() > 2 ? "," + meta.substring(1) : "}";
		String video = "{\"kind\":\"youtube#video\",\"id\":" + AppServer.q(id) + rest;
		AppServer.send(ex, 200, "application/json; charset=UTF-8", video.getBytes(StandardCharsets.UTF_8));
	}

	private boolean authorized(String header) throws IOException {
		if (header == null || !header.startsWith("Bearer token-")) {
			return false;
		}
		String account = header.substring("Bearer token-".length());
		return Files.readAllLines(new File(mData, "youtube/accounts.txt").toPath()).contains(account);
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		String json = "{\"error\":{\"code\":" + code + ",\"message\":" + AppServer.q(message)
				+ ",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + (code == 401 ? "authError" : "invalid")
				+ "\",\"message\":" + AppServer.q(message) + "}]}}";
		AppServer.send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
