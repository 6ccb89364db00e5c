package com.ralrolor.common;

import com.trilead.ssh2.KnownHosts;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Debian's OpenSSH sshd on a free loopback port for the tests, with its own config and RSA host key
 * in a temporary folder, and a local user {@link #USER} with the password {@link #PASSWORD}.
 * Stopped by its PID on close.
 */
public final class SshServer implements AutoCloseable {

	public static final String USER = "rrsshtest";
	public static final String PASSWORD = "tunnel-pw-1";

	public final int port;
	private final File folder;
	private Process process;

	private SshServer(int port, File folder) {
		this.port = port;
		this.folder = folder;
	}

	public static SshServer start() throws Exception {
		if (run("id", USER) != 0) {
			run("useradd", "-m", "-s", "/bin/sh", USER);
		}
		Process chpasswd = new ProcessBuilder("chpasswd").start();
		chpasswd.getOutputStream().write((USER + ":" + PASSWORD + "\n").getBytes());
		chpasswd.getOutputStream().close();
		chpasswd.waitFor();
		run("mkdir", "-p", "/run/sshd");
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		SshServer server = new SshServer(port, Files.createTempDirectory("sshd").toFile());
		Files.write(new File(server.folder, "sshd_config").toPath(), ("Port " + port + "\nListenAddress 127.0.0.1\n"
				+ "HostKey " + server.folder + "/host_key\nPidFile " + server.folder + "/sshd.pid\n"
				+ "PasswordAuthentication yes\nKbdInteractiveAuthentication yes\nUsePAM yes\nAllowTcpForwarding yes\n"
				+ "KexAlgorithms +diffie-hellman-group14-sha1\nHostKeyAlgorithms +ssh-rsa\n").getBytes());
		server.newHostKey();
		return server;
	}

	/** (Re)starts sshd on the same port with a new RSA host key. */
	public void newHostKey() throws Exception {
		close();
		File key = new File(folder, "host_key");
		key.delete();
		new File(folder, "host_key.pub").delete();
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", key.getPath());
		process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", folder + "/sshd_config").redirectErrorStream(true)
				.redirectOutput(new File(folder, "sshd.log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		throw new IOException("sshd did not start, see " + folder + "/sshd.log");
	}

	/** The host key's fingerprint as the app shows and stores it. */
	public String fingerprint() throws IOException {
		String[] pub = new String(Files.readAllBytes(new File(folder, "host_key.pub").toPath())).split(" ");
		return KnownHosts.createHexFingerprint(pub[0], Base64.getDecoder().decode(pub[1].trim()));
	}

	@Override
	public void close() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}

	private static int run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		return process.waitFor();
	}
}
