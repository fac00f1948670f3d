package upem.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the programs as a user does: {@code java -cp target/classes CLASS ARGS}, or a source file
 * such as the stub.
 */
public class Programs {

	public static Process start(String program, String... args) throws IOException {
		// Uses the java of the running JVM and forces UTF-8 output, so accented text compares
		// equal on any platform. target/classes is relative to the working directory.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-cp", "target/classes", program));
		command.addAll(List.of(args));
		// Standard error is merged into the output, so error messages and stack traces show up in
		// the returned text.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Runs the program with the given standard input and returns all it printed.
	 */
	public static String run(String input, String program, String... args) throws Exception {
		Process p = start(program, args);
		// Closing standard input gives the program end of input after the text.
		try (var in = p.getOutputStream()) {
			in.write(input.getBytes(UTF_8));
		}
		// A program still running after 30 seconds is killed. Whatever it printed so far is still
		// returned.
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new String(p.getInputStream().readAllBytes(), UTF_8);
	}

	/**
	 * Collects what a running program prints.
	 */
	public static StringBuffer output(Process p) {
		StringBuffer sb = new StringBuffer();
		background(() -> {
			int c;
			try (var reader = p.inputReader(UTF_8)) {
				while ((c = reader.read()) != -1) {
					sb.append((char) c);
				}
			}
			return null;
		});
		return sb;
	}

	/**
	 * Sends what this JVM prints, on System.out and System.err, to the returned buffer.
	 */
	public static ByteArrayOutputStream captureOutput() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, true, UTF_8);
		System.setOut(ps);
		System.setErr(ps);
		return bos;
	}

	public static void await(Object output, String text) throws InterruptedException {
		// Polls every 50 ms, 200 times, so it gives up after about 10 seconds.
		for (int i = 0; i < 200; i++) {
			// A ByteArrayOutputStream is decoded as UTF-8. A StringBuffer or any other object goes
			// through toString.
			String s = output instanceof ByteArrayOutputStream bos ? bos.toString(UTF_8) : output.toString();
			if (s.contains(text)) {
				return;
			}
			Thread.sleep(50);
		}
		fail("\"" + text + "\" never printed in:\n" + output);
	}

	/**
	 * Reads until the server ends the stream, and returns what came, flipped.
	 */
	public static ByteBuffer readAll(SocketChannel sc) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(1 << 16);
		while (sc.read(bb) != -1) {
		}
		return bb.flip();
	}

	public static Thread background(Callable<?> task) {
		Thread t = new Thread(() -> {
			try {
				task.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon threads, such as a server loop that never returns, do not keep the test JVM alive
		// once the tests end.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
