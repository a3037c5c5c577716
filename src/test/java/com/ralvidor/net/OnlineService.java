package com.ralvidor.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

/**
 * Runs the stand-in online service (stubs/OnlineServer.java) as the README
 * says, on a free port of localhost, and keeps the lines it logs.
 */
public class OnlineService {

	public final String url;

	/** One line per request answered: "request user -> answer". */
	public final List<String> log = new Vector<String>();

	private final Process process;

	public OnlineService() throws IOException {
		// The stub is run as a single source file with port 0. Its relative path resolves from the
		// basedir property, else the current directory. Stderr is merged so errors reach the log.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OnlineServer.java", "0")
				.directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String first = out.readLine();
		// Any other first line means the process failed. It is destroyed so it does not linger.
		if (first == null || !first.startsWith("OnlineServer on ")) {
			process.destroy();
			throw new IOException("the stand-in did not start: " + first);
		}
		url = first.substring("OnlineServer on ".length());
		// Reading to the end keeps the child from blocking on a full pipe. A daemon thread does
		// not hold the JVM open, and log is a Vector because tests read it from other threads.
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line = out.readLine(); line != null; line = out.readLine()) {
						log.add(line);
					}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void stop() {
		process.destroy();
	}
}
