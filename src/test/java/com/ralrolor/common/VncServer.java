package com.ralrolor.common;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Debian's TigerVNC Xvnc on loopback for the tests: a free display, port 5900 + display, security
 * None or VncAuth (with a password file made by vncpasswd). Stopped by its PID on close.
 */
public final class VncServer implements AutoCloseable {

	public final int display;
	public final int port;
	private final Process process;

	private VncServer(int display, Process process) {
		this.display = display;
		this.port = 5900 + display;
		this.process = process;
	}

	/** Starts Xvnc with the desktop name, size and depth given; a null password means no auth. */
	public static VncServer start(String desktopName, String password, String geometry, int depth) throws Exception {
		int display = freeDisplay();
		List<String> command = new ArrayList<>(Arrays.asList("Xvnc", ":" + display, "-rfbport", String.valueOf(5900 + display),
				"-localhost", "-interface", "127.0.0.1", "-geometry", geometry, "-depth", String.valueOf(depth),
				"-desktop", desktopName, "-UseBlacklist=0"));
		if (password == null) {
			command.addAll(Arrays.asList("-SecurityTypes", "None"));
		} else {
			File passwordFile = File.createTempFile("vncpasswd", "");
			passwordFile.deleteOnExit();
			Process vncpasswd = new ProcessBuilder("vncpasswd", "-f").start();
			vncpasswd.getOutputStream().write((password + "\n").getBytes());
			vncpasswd.getOutputStream().close();
			Files.write(passwordFile.toPath(), vncpasswd.getInputStream().readAllBytes());
			vncpasswd.waitFor();
			command.addAll(Arrays.asList("-SecurityTypes", "VncAuth", "-PasswordFile", passwordFile.getPath()));
		}
		return launch(display, command);
	}

	public static VncServer start(String desktopName, String password) throws Exception {
		return start(desktopName, password, "800x600", 24);
	}

	/** Runs an X client against this display and waits for it, e.g. xsetroot -solid red. */
	public int x(String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", ":" + display);
		Process client = builder.start();
		client.getInputStream().readAllBytes();
		return client.waitFor();
	}

	/** Starts an X client against this display without waiting for it. */
	public Process xStart(String... command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", ":" + display);
		return builder.start();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	private static int freeDisplay() {
		for (int display = 51 + (int) (ProcessHandle.current().pid() % 20); display < 99; display++) {
			if (!new File("/tmp/.X11-unix/X" + display).exists() && !new File("/tmp/.X" + display + "-lock").exists()) {
				try (ServerSocket probe = new ServerSocket(5900 + display)) {
					return display;
				} catch (IOException used) {
					// try the next one
				}
			}
		}
		throw new IllegalStateException("no free display");
	}

	/** Starts Xvnc offering only the given security types, e.g. "TLSNone" for a client that knows none of them. */
	public static VncServer startOffering(String securityTypes) throws Exception {
		int display = freeDisplay();
		return launch(display, Arrays.asList("Xvnc", ":" + display, "-rfbport", String.valueOf(5900 + display),
				"-localhost", "-interface", "127.0.0.1", "-SecurityTypes", securityTypes));
	}

	private static VncServer launch(int display, List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "xvnc-" + display + ".log")).start();
		VncServer server = new VncServer(display, process);
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", server.port)) {
				return server;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		server.close();
		throw new IOException("Xvnc did not start on display " + display);
	}
}
