/*
 * Loads pool parameters from the command line, starts the pool, sends each extra argument as a
 * proprietary frame, then sends one ISO 8583 0200, and finally stops the pool. Each send's error
 * is printed instead of ending the run.
 */
package pe.com.selneno.setfilink;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

import pe.com.selneno.setfilink.data.AdminConexiones;
import pe.com.selneno.setfilink.data.ClienteSETFI;

/**
 * Ejemplo de una aplicación que usa la librería.
 * Argumentos: HOST PUERTO MAX_CONEXIONES TIMEOUT_SEGUNDOS INTENTOS_EXTORNO [TRAMA...]
 */
public class Ejemplo {
	public static void main(String[] args) throws Exception {
		AdminConexiones.cargaParametros(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Long.parseLong(args[3]), Integer.parseInt(args[4]));
		AdminConexiones.iniciarPoolConexiones();
		ClienteSETFI cliente = new ClienteSETFI();
		// Arguments from index 5 on are frames. The index also forms the trace id, so the first
		// frame is sent as TRX5.
		for (int i = 5; i < args.length; i++) {
			try {
				System.out.println("Respuesta: " + cliente.procesarTramaPropietaria(args[i], "UTF-8", "TRX" + i));
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
		IsoMessage iso = new IsoMessage();
		iso.setType(0x200);
		iso.setValue(3, "000000", IsoType.NUMERIC, 6);
		iso.setValue(4, "10000", IsoType.AMOUNT, 12);
		iso.setValue(11, "000001", IsoType.NUMERIC, 6);
		iso.setValue(41, "TERM0001", IsoType.ALPHA, 8);
		try {
			System.out.println("Respuesta ISO 8583: " + cliente.procesarIso8583(iso, "UTF-8", "TRXISO"));
		} catch (Exception e) {
			System.out.println("Error ISO 8583: " + e.getMessage());
		}
		// Runs after both send blocks, since their errors are caught.
		AdminConexiones.detenerPoolConexiones();
	}
}
