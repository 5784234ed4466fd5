/*
 * Builds MHT text (MIME multipart/related) from an HTML page. The HTML goes first as a
 * quoted-printable part. Each distinct relative resource named by an href or src attribute is then
 * read from the web application and appended as a base64 part, with every part separated by one
 * random boundary. Each part's Content-Location is the base address plus its path, which lets
 * references in the HTML resolve to the embedded parts.
 */
package com.dc.bicenter.frontend.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * 把HTML及其引用的资源（样式表、图片）打包成 MIME multipart/related 的 MHT 文档，供Excel打开
 */
public class HtmlToMht {
	private static final Pattern RES_PATTERN = Pattern.compile("(?:href|src)\\s*=\\s*['\"]([^'\"#:]+)['\"]",
			Pattern.CASE_INSENSITIVE);
	private final ServletContext servletContext;

	public HtmlToMht(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * @param html 页面内容
	 * @param baseUrl 资源的基地址，为空时用 file:///report/
	 */
	public String getMhtStr(String html, String baseUrl) throws IOException {
		String base = baseUrl == null ? "file:///report/" : baseUrl;
		// A random boundary makes it very unlikely that the separator text also appears inside a
		// part.
		String boundary = "----=_NextPart_" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder();
		sb.append("MIME-Version: 1.0\n");
		sb.append("Content-Type: multipart/related; boundary=\"").append(boundary).append("\"; type=\"text/html\"\n\n");
		sb.append("--").append(boundary).append("\n");
		sb.append("Content-Type: text/html; charset=\"utf-8\"\n");
		sb.append("Content-Transfer-Encoding: quoted-printable\n");
		sb.append("Content-Location: ").append(base).append("report.htm\n\n");
		sb.append(toQuotedPrintable(html)).append("\n\n");

		// The LinkedHashSet embeds each path once, in the order of its first appearance.
		Set<String> resources = new LinkedHashSet<String>();
		Matcher m = RES_PATTERN.matcher(html);
		while (m.find())
			resources.add(m.group(1));
		for (String res : resources) {
			byte[] bytes = readResource(res);
			// An unreadable resource is skipped, so its reference stays unresolved in the
			// document.
			if (bytes == null)
				continue;
			// Unknown types fall back to application/octet-stream below.
			String mime = servletContext.getMimeType(res);
			sb.append("--").append(boundary).append("\n");
			sb.append("Content-Type: ").append(mime == null ? "application/octet-stream" : mime).append("\n");
			sb.append("Content-Transfer-Encoding: base64\n");
			sb.append("Content-Location: ").append(base).append(res).append("\n\n");
			sb.append(Base64.getMimeEncoder().encodeToString(bytes)).append("\n\n");
		}
		sb.append("--").append(boundary).append("--\n");
		return sb.toString();
	}

	private byte[] readResource(String path) throws IOException {
		InputStream in = servletContext == null ? null
				: servletContext.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			in.close();
		}
	}

	/** UTF-8 内容按 quoted-printable 编码，每行不超过76个字符 */
	private static String toQuotedPrintable(String s) {
		StringBuilder sb = new StringBuilder();
		int lineLen = 0;
		// The string is encoded as UTF-8 bytes, so a non-ASCII character becomes several =XX
		// groups; for example, é becomes =C3=A9.
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			String enc;
			// A newline is kept as a real line break and resets the line length. Carriage returns
			// are dropped, so CRLF becomes LF.
			if (c == '\n') {
				sb.append('\n');
				lineLen = 0;
				continue;
			} else if (c == '\r') {
				continue;
			} else if ((c >= 33 && c <= 126 && c != '=') || c == ' ')
				enc = String.valueOf((char) c);
			else
				enc = String.format("=%02X", c);
			// A soft break (= at line end) is inserted before a piece would push the line past 75
			// characters, so no line exceeds 76 including the =. An =XX group is never split
			// across lines.
			if (lineLen + enc.length() > 75) {
				sb.append("=\n");
				lineLen = 0;
			}
			sb.append(enc);
			lineLen += enc.length();
		}
		return sb.toString();
	}
}
