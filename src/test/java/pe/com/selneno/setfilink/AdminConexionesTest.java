/*
 * Checks that starting the connection pool before any parameters are loaded fails with
 * SETFIPoolException, whose message ends with the expected text.
 */
package pe.com.selneno.setfilink;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pe.com.selneno.setfilink.data.AdminConexiones;
import pe.com.selneno.setfilink.exceptions.SETFIPoolException;

class AdminConexionesTest {

	@Test
	void iniciarPoolSinParametrosLanzaSETFIPoolException() {
		SETFIPoolException e = assertThrows(SETFIPoolException.class, AdminConexiones::iniciarPoolConexiones);
		assertTrue(e.getMessage().endsWith("Parámetros del Pool no inicializados."));
	}
}
