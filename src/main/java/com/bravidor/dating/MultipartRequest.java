/*
 * Builds a multipart/form-data body in memory for a Volley request. Subclasses supply text fields
 * and file parts, getBody writes each as a part between boundary lines, and getBodyContentType
 * announces the same boundary to the server. The response is passed on whole, so the listener
 * reads the status, headers and bytes itself, while errors go to the error listener given to the
 * constructor.
 */
package com.bravidor.dating;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley request posting text params and file parts as a multipart/form-data body; its
 * response is the raw NetworkResponse.
 */
public abstract class MultipartRequest extends Request<NetworkResponse> {

	private static final String LINE_END = "\r\n";
	/**
	 * Made once for each request from the clock; no part's content may contain this string, or the
	 * server would split the body there.
	 */
	private final String boundary = "----MultipartBoundary" + System.currentTimeMillis();
	private final Response.Listener<NetworkResponse> listener;

	public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	/** Form fields, sent as text parts. */
	protected abstract Map<String, String> getTextParams();

	/** File parts, keyed by form field name. */
	protected abstract Map<String, MultipartFile> getFileParams();

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Each part is a dashed boundary line, its headers, an empty line, then the value.
			// Both maps must be non-null, since the loops iterate them directly.
			for (Map.Entry<String, String> entry : getTextParams().entrySet()) {
				write(body, "--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END
						+ entry.getValue() + LINE_END);
			}
			for (Map.Entry<String, MultipartFile> entry : getFileParams().entrySet()) {
				MultipartFile file = entry.getValue();
				write(body, "--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + file.getFileName() + "\"" + LINE_END
						+ "Content-Type: " + file.getMimeType() + LINE_END + LINE_END);
				// File bytes go in raw rather than as text; the CRLF after them ends the part.
				body.write(file.getBytes());
				write(body, LINE_END);
			}
			// The two extra dashes after the last boundary tell the server that no parts follow.
			write(body, "--" + boundary + "--" + LINE_END);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return body.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		// UTF-8, so non-ASCII names and values keep their bytes.
		out.write(text.getBytes("UTF-8"));
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		// Cache headers are parsed so that Volley can cache the response as its headers allow.
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		listener.onResponse(response);
	}

	/**
	 * One file part: the file name sent, its content and its content type.
	 */
	public static class MultipartFile {
		private final String fileName;
		private final byte[] bytes;
		private final String mimeType;

		public MultipartFile(String fileName, byte[] bytes, String mimeType) {
			this.fileName = fileName;
			this.bytes = bytes;
			this.mimeType = mimeType;
		}

		public String getFileName() {
			return fileName;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public String getMimeType() {
			return mimeType;
		}
	}
}
