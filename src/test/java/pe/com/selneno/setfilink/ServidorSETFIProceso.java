/*
 * Starts stubs/ServidorSETFI.java as a child JVM on a free loopback port and collects its merged
 * output lines for tests to poll. The constructor returns only after the child logs that it is
 * listening. close ends the process.
 */
package pe.com.selneno.setfilink;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Arranca el stand-in stubs/ServidorSETFI.java como proceso, en un puerto libre de loopback, y junta lo que imprime. */
class ServidorSETFIProceso implements AutoCloseable {
	final int puerto;
	final List<String> lineas = new CopyOnWriteArrayList<>();
	private final Process proceso;

	ServidorSETFIProceso(String... prefijos) throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket closes right away so the child
		// can bind that port.
		try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			puerto = libre.getLocalPort();
		}
		// Uses the running JVM's launcher to run the source file directly, with a path relative to
		// the working directory.
		List<String> comando = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/ServidorSETFI.java", String.valueOf(puerto)));
		comando.addAll(Arrays.asList(prefijos));
		proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		Thread lector = new Thread(() -> new BufferedReader(new InputStreamReader(proceso.getInputStream(),
				StandardCharsets.ISO_8859_1)).lines().forEach(lineas::add));
		// Runs as a daemon, so the reader never keeps the test JVM alive.
		lector.setDaemon(true);
		lector.start();
		if (esperar(l -> l.contains("Escuchando"), 1) == 0) {
			throw new IllegalStateException("El stand-in no arrancó: " + lineas);
		}
	}

	/** Espera hasta 30 s a que haya cantidad líneas que cumplan la condición; devuelve cuántas hay. */
	long esperar(Predicate<String> condicion, long cantidad) throws InterruptedException {
		long encontradas = 0;
		// Polls up to 300 times at 100 ms each, about 30 s in all. The count is refreshed in the
		// loop test.
		for (int i = 0; i < 300 && (encontradas = lineas.stream().filter(condicion).count()) < cantidad; i++) {
			Thread.sleep(100);
		}
		return encontradas;
	}

	@Override
	public void close() throws InterruptedException {
		proceso.destroy();
		proceso.waitFor();
	}
}
