/*
 * Checked exception signalling that an operation exceeded its time limit.
 */
package pe.com.selneno.setfilink.exceptions;

public class SETFITimeOutException extends Exception {
	private static final long serialVersionUID = 8466010274442850755L;

	public SETFITimeOutException() {
		super("El tiempo de ejecución de la operación excedió el límite");
	}
	public SETFITimeOutException(String msg) {
		// The caller's text becomes the whole message, with no fixed prefix.
		super(msg);
	}	
}
