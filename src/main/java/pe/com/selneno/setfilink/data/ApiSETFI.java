package pe.com.selneno.setfilink.data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.DataConverter;
import org.xsocket.connection.IBlockingConnection;

/**
 * Performs one request/response exchange on the connection set through setBc. The loop runs at
 * most once because the finally block clears continuar.
 */
public class ApiSETFI implements Runnable {
	private String codigoTrxUnica;
	private String charset;
	private String tramaReq;
	private String tramaRpta;
	private boolean continuar = true;
	private boolean fin = false;
	private boolean timeOut = false;
	private boolean isEnvio = false;
	private ClienteSETFI clienteSETFI;
	private IBlockingConnection bc = null;
	private static Logger logger = LoggerFactory.getLogger(ApiSETFI.class);
	
	@Override
	public void run() {
		logger.debug("metodo=run, mensaje=Se inicia envio de Trama. Cod. Trx. Única: "+codigoTrxUnica);
		
		while(continuar) {
			try {
				// delimitador de fin de trama (ETX)
				// The ETX byte is appended to tramaReq itself, so the field no longer holds the
				// caller's original text.
				String strDelimitador = new String(new byte[] {0x03}, charset);
				tramaReq += strDelimitador;  
				// With autoflush off, the length prefix and the body go out together on the single
				// flush below.
				bc.setAutoflush(false);
				byte[] datos = tramaReq.getBytes(charset);
				int len = datos.length;
				// The prefix is the encoded byte count including ETX, for example 99 single-byte
				// characters plus ETX gives 100. The short cast keeps only 16 bits, so bodies over
				// 32767 bytes do not fit.
				bc.write((short) len);
				bc.write(datos, 0, len);
				bc.flush();
				// Set only after the flush succeeds. ClienteSETFI reads this to tell a timeout
				// after sending from a failure to send.
				this.isEnvio = true;
				logger.debug("metodo=run, mensaje=Se llegó a enviar Trama");
				int lenr = bc.readShort();
				ByteBuffer[] buffers = bc.readByteBufferByLength(lenr);
				String res = new String(DataConverter.toBytes(buffers), charset);
				logger.debug("metodo=run, mensaje=Evaluando Trama de Respuesta");
				if(res!=null && !res.equals("")) {
					fin = true;
					// Drops the final character of the reply, for example "ABC" followed by ETX
					// becomes "ABC".
					tramaRpta = res.substring(0, res.length() - 1);
				    logger.debug("metodo=run, mensaje= Se recibió mensaje de respuesta.");
				}else {
					logger.debug("metodo=run, mensaje= "+codigoTrxUnica+" no Obtuvo repuesta.");
					timeOut =true;
				}
				// Reached only when no exception occurs. On any failure no notification is sent,
				// so procesar waits out the full timeout.
				clienteSETFI.notificacionRespuestaSETFI(codigoTrxUnica);
			}catch (UnsupportedEncodingException e) {
				logger.error("metodo=run, mensaje=[" + codigoTrxUnica + "]"
                        +"Excepcion en el autorizador tipo ENCODING" + e.getMessage());
			}catch (IOException e) {
				logger.warn("metodo=run, mensaje=[" + codigoTrxUnica + "]"
					   +"Excepcion en el autorizador tipo IO " + e.getMessage());
			}catch (Exception ex) {
				logger.error("metodo=run, mensaje=[" + codigoTrxUnica + "]"
					   +"Excepcion en el autorizador " + ex.getMessage());
			}finally {
				// Always closes the connection after one attempt. Errors from close are ignored.
				continuar = false;
		    	try {
					if(bc !=null && bc.isOpen())
						bc.close();
				} catch (Exception e) {}
				bc=null;
			}
		}
	}

	/**
	 * @return the codigo_trx_unica
	 */
	public String getCodigo_trx_unica() {
		return codigoTrxUnica;
	}

	/**
	 * @param codigo_trx_unica the codigo_trx_unica to set
	 */
	public void setCodigo_trx_unica(String codigo_trx_unica) {
		this.codigoTrxUnica = codigo_trx_unica;
	}

	/**
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return the tramaReq
	 */
	public String getTramaReq() {
		return tramaReq;
	}

	/**
	 * @param tramaReq the tramaReq to set
	 */
	public void setTramaReq(String tramaReq) {
		this.tramaReq = tramaReq;
	}

	/**
	 * @return the tramaRpta
	 */
	public String getTramaRpta() {
		return tramaRpta;
	}

	/**
	 * @param tramaRpta the tramaRpta to set
	 */
	public void setTramaRpta(String tramaRpta) {
		this.tramaRpta = tramaRpta;
	}

	/**
	 * @return the fin
	 */
	public boolean isFin() {
		return fin;
	}

	/**
	 * @param fin the fin to set
	 */
	public void setFin(boolean fin) {
		this.fin = fin;
	}

	/**
	 * @return the bTIMEOUT
	 */
	public boolean isbTIMEOUT() {
		return timeOut;
	}

	/**
	 * @param bTIMEOUT the bTIMEOUT to set
	 */
	public void setbTIMEOUT(boolean bTIMEOUT) {
		this.timeOut = bTIMEOUT;
	}

	/**
	 * @return the isEnvio
	 */
	public boolean isEnvio() {
		return isEnvio;
	}

	/**
	 * @param isEnvio the isEnvio to set
	 */
	public void setEnvio(boolean isEnvio) {
		this.isEnvio = isEnvio;
	}
	

	/**
	 * @return the bc
	 */
	public IBlockingConnection getBc() {
		return bc;
	}

	/**
	 * @param bc the bc to set
	 */
	public void setBc(IBlockingConnection bc) {
		this.bc = bc;
	}

	/**
	 * @return the clienteSETFI
	 */
	public ClienteSETFI getClienteSETFI() {
		return clienteSETFI;
	}

	/**
	 * @param clienteSETFI the clienteSETFI to set
	 */
	public void setClienteSETFI(ClienteSETFI clienteSETFI) {
		this.clienteSETFI = clienteSETFI;
	}

	

}
