/*
 * Runs DvrDevice.java as a separate JVM on a given or free port. A daemon thread queues each line
 * the process prints, so tests can wait for the device to report a command. The constructor
 * returns only after the process prints its listening line, and stop ends the process.
 */
package iMVR.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The DVR stand-in stubs/DvrDevice.java, run as a process on 127.0.0.1, and the lines it prints. */
final class Device {
	static final int CHANNELS = 4;
	final int port;
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	Device() throws IOException {
		this(freePort());
	}

	Device(int port) throws IOException {
		this.port = port;
		// Uses the same JDK as the tests, so the single-file source launch runs under the same
		// Java.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The arguments are in the order DvrDevice's main reads them; error output is merged so
		// that failures also reach the queue.
		process = new ProcessBuilder(java, "stubs/DvrDevice.java", String.valueOf(port), String.valueOf(CHANNELS),
				"admin", "1234", "stubs/sample.h264").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) lines.add(line);
			} catch (IOException e) {
				// the process ended
			}
		});
		// A daemon thread, so a reader blocked on a live process never keeps the JVM running.
		reader.setDaemon(true);
		reader.start();
		expect("listening");
	}

	/** A port whose +2 and +5 are free now. */
	static int freePort() throws IOException {
		while (true) {
			int base;
			try (ServerSocket probe = new ServerSocket(0)) {
				// base+2 is the port just probed, free a moment ago: if the probe gets 50002, base
				// is 50000 and base+5 = 50005 is tried next.
				base = probe.getLocalPort() - 2;
			}
			try (ServerSocket video = new ServerSocket(base + 5)) {
				return base;
			} catch (IOException taken) {
				// try another
			}
		}
	}

	/** Waits for the next line that contains text, skipping the others. */
	String expect(String text) {
		try {
			// Each wait is up to 20 s per line, and lines skipped here are gone for later calls,
			// so expectations must follow the order in which the device prints.
			for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null;) {
				if (line.contains(text)) return line;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throw new AssertionError("the device never printed " + text);
	}

	void stop() {
		process.destroy();
	}
}
