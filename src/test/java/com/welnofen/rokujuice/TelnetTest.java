/*
 * Checks Telnet against a loopback ServerSocket: a connect to a port with nothing listening fails,
 * the next send reconnects and delivers its line, and Read returns what the server writes.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The Telnet helper, against a server of the test's own on 127.0.0.1. */
public class TelnetTest extends AppTest {

	@Test
	public void sendingReconnectsAfterAFailedConnectAndReadGivesTheServersText() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket closes at once, so the first Connect
		// finds nothing there.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Telnet telnet = new Telnet();
		assertFalse(telnet.Connect("127.0.0.1", port));
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(telnet.SendAndBuffer("hello"));
			try (Socket s = server.accept()) {
				assertEquals("hello", new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine());
			}
			// The answer is written on a second accepted connection, the one Read is expected to
			// make.
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write("ready\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
				}
			});
			answer.start();
			assertEquals("ready\n", telnet.Read());
			answer.join();
		}
	}
}
