/*
 * Runs ClienteSETFI against a ServidorSETFI child process that answers every frame, with the pool
 * configured once for the whole class. The order annotations matter: tests 1 to 3 use the live
 * pool, test 4 stops it and test 5 also shuts the server, so reordering would break later tests.
 */
package pe.com.selneno.setfilink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

import pe.com.selneno.setfilink.data.AdminConexiones;
import pe.com.selneno.setfilink.data.ClienteSETFI;
import pe.com.selneno.setfilink.exceptions.SETFIConnectionException;
import pe.com.selneno.setfilink.exceptions.SETFIPoolException;

/** Envíos contra el stand-in que responde todo; el pool se detiene al final. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClienteSETFITest {
	private static ServidorSETFIProceso servidor;
	private final ClienteSETFI cliente = new ClienteSETFI();

	@BeforeAll
	static void iniciar() throws Exception {
		servidor = new ServidorSETFIProceso();
		// Arguments are localhost, the child's port, at most 2 connections, a 1 s timeout and 1
		// reversal attempt, in the order Ejemplo documents.
		AdminConexiones.cargaParametros("localhost", servidor.puerto, 2, 1, 1);
		AdminConexiones.iniciarPoolConexiones();
	}

	@AfterAll
	static void detener() throws Exception {
		servidor.close();
	}

	/**
	 * Builds a fresh 0200 with fields 3, 11 and 41 on each call. ExtornoTest reuses it.
	 */
	static IsoMessage mensaje0200() {
		IsoMessage iso = new IsoMessage();
		iso.setType(0x200);
		iso.setValue(3, "000000", IsoType.NUMERIC, 6);
		iso.setValue(11, "000123", IsoType.NUMERIC, 6);
		iso.setValue(41, "TERM0001", IsoType.ALPHA, 8);
		return iso;
	}

	@Test
	@Order(1)
	void tramaPropietariaVuelveSinETX() throws Exception {
		// The ñ checks that the UTF-8 bytes survive the round trip, since the server echoes bytes
		// unchanged. The result must also lack the trailing ETX.
		assertEquals("HOLA SETFI ñ", cliente.procesarTramaPropietaria("HOLA SETFI ñ", "UTF-8", "T1"));
	}

	@Test
	@Order(2)
	void iso8583De0200VuelveComo0210() throws Exception {
		String enviado = new String(mensaje0200().writeData());
		// The server adds 10 to the leading type, so 0200 comes back as 0210 with the rest
		// unchanged.
		assertEquals("0210" + enviado.substring(4), cliente.procesarIso8583(mensaje0200(), "UTF-8", "T2"));
	}

	@Test
	@Order(3)
	void respuestaRapidaNoEsperaElTimeout() {
		// El stand-in responde al instante: ninguna llamada espera el timeout de 1 s ni se queda colgada.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			for (int i = 0; i < 300; i++) {
				long inicio = System.nanoTime();
				// Each call sends a distinct payload, so a reply paired with the wrong request
				// fails the equality check.
				assertEquals("R" + i, cliente.procesarTramaPropietaria("R" + i, "UTF-8", "R" + i));
				// 900 ms stays under the 1 s timeout, so a call that waited for it fails here.
				assertTrue(System.nanoTime() - inicio < 900_000_000L, "La llamada " + i + " esperó el timeout");
			}
		});
	}

	@Test
	@Order(4)
	void poolDetenidoRechazaEnvios() {
		AdminConexiones.detenerPoolConexiones();
		assertThrows(SETFIPoolException.class, () -> cliente.procesar("HOLA", "UTF-8", "T3"));
	}

	@Test
	@Order(5)
	void sinServidorLanzaSETFIConnectionException() throws Exception {
		servidor.close();
		assertThrows(SETFIConnectionException.class, () -> cliente.procesarTramaPropietaria("HOLA", "UTF-8", "T4"));
	}
}
