package pe.com.selneno.setfilink.exceptions;

/*
 * Clase para manejar Exepcion de Inicio del Pool de Conexiones
 */
public class SETFIPoolException extends Exception {
	private static final long serialVersionUID = 3374563974408937540L;

	public SETFIPoolException() {
		super("Error al Iniciar Pool de Conexiones al SETFI");
	}
	/**
	 * The detail is appended after the same prefix the default message uses.
	 */
	public SETFIPoolException(String msg) {
		super("Error al Iniciar Pool de Conexiones al SETFI: " + msg);
	}
}
