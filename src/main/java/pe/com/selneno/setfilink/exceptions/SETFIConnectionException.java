/*
 * Checked exception for failures sending a frame to SETFI; both constructors build the message
 * from a fixed Spanish text.
 */
package pe.com.selneno.setfilink.exceptions;

/*
 * Clase para manejar Exepciones de Envio de Tramas
 */
public class SETFIConnectionException extends Exception {

	private static final long serialVersionUID = 6456969255295595419L;

	public SETFIConnectionException() {
		super("Ocurrió un error al enviar Trama al SETFI");
	}
	public SETFIConnectionException(String msg) {
		// The caller's detail is appended after the fixed prefix.
		super("Ocurrió el siguiente error al enviar Trama al SETFI: " + msg);
	}
	
}
