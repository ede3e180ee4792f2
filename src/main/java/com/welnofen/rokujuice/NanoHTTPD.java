/*
 * Serves files from one folder over HTTP on the given address and port. The root is made canonical
 * once and each request path is made canonical too, so '..' parts and links are resolved before
 * the prefix test.
 */
package com.welnofen.rokujuice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * The phone's web server: GET of the absolute path of a file under wwwroot answers that file.
 * Anything else answers 404. It starts listening on addr:port when constructed.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	private final File wwwroot;

	public NanoHTTPD(int port, File wwwroot, InetAddress addr, Context context) throws IOException {
		super(addr.getHostAddress(), port);
		this.wwwroot = wwwroot.getCanonicalFile();
		start(SOCKET_READ_TIMEOUT, false);
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			// The URI arrives decoded: %XX and '+' for a space, as FileUtil.setFullURL escapes it.
			File f = new File(session.getUri()).getCanonicalFile();
			// The separator is appended so that a sibling folder such as wwwroot2 fails the prefix
			// test. With root /sdcard, /sdcard/a/../b.mp3 becomes /sdcard/b.mp3 and is served,
			// while /sdcard/../x becomes /x and gets 404.
			if (f.isFile() && f.getPath().startsWith(wwwroot.getPath() + File.separator)) {
				return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(f.getName()), new FileInputStream(f), f.length());
			}
		} catch (IOException e) {
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}
}
