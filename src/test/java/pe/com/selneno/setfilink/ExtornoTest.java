/*
 * Checks reversal behaviour against a server that leaves 0200 and 0420 frames unanswered, so each
 * 0200 times out after the 1 s timeout. A reversible send should log exactly two unanswered 0420s,
 * matching the 2 configured attempts. The non-reversible variant should log none.
 */
package pe.com.selneno.setfilink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

import pe.com.selneno.setfilink.data.AdminConexiones;
import pe.com.selneno.setfilink.data.ClienteSETFI;
import pe.com.selneno.setfilink.exceptions.SETFITimeOutException;

/** Stand-in que deja sin respuesta las 0200 y las 0420; el primer envío inicia el pool. */
class ExtornoTest {
	private static ServidorSETFIProceso servidor;
	private final ClienteSETFI cliente = new ClienteSETFI();

	@BeforeAll
	static void iniciar() throws Exception {
		servidor = new ServidorSETFIProceso("0200", "0420");
		// There is no iniciarPoolConexiones call here, so the pool is left to the first send.
		AdminConexiones.cargaParametros("localhost", servidor.puerto, 2, 1, 2);
	}

	@AfterAll
	static void detener() throws Exception {
		servidor.close();
	}

	@Test
	void timeOutEnviaExtornoHastaAttemptsExtornoVeces() throws Exception {
		assertThrows(SETFITimeOutException.class,
				() -> cliente.procesarIso8583(ClienteSETFITest.mensaje0200(), "UTF-8", "E1"));
		// The expected reversal has the same 0200 fields, retyped as 0420, with fields 38, 39 and
		// 40 added.
		IsoMessage extorno = ClienteSETFITest.mensaje0200();
		extorno.setType(0x420);
		extorno.setValue(38, "000000", IsoType.ALPHA, 6);
		extorno.setValue(39, "91", IsoType.ALPHA, 2);
		extorno.setValue(40, "001", IsoType.ALPHA, 3);
		String recibido = "sin respuesta: " + new String(extorno.writeData());
		// esperar returns once at least two matching lines exist, so an extra line already logged
		// also fails the check.
		assertEquals(2, servidor.esperar(l -> l.endsWith(recibido), 2));
	}

	@Test
	void noExtornableNoEnvia0420() throws Exception {
		// Only lines logged after this point are searched, which leaves out the other test's
		// output.
		int desde = servidor.lineas.size();
		assertThrows(SETFITimeOutException.class,
				() -> cliente.procesarIso8583NoExtornable(ClienteSETFITest.mensaje0200(), "UTF-8", "E2"));
		assertFalse(servidor.lineas.subList(desde, servidor.lineas.size()).stream().anyMatch(l -> l.contains(": 0420")));
	}
}
