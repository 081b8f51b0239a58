package pe.com.selneno.setfilink.data;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.connection.BlockingConnection;
import org.xsocket.connection.IBlockingConnection;

import pe.com.selneno.setfilink.exceptions.SETFIConnectionException;
import pe.com.selneno.setfilink.exceptions.SETFIPoolException;
import pe.com.selneno.setfilink.exceptions.SETFITimeOutException;

/** Clase de libreria SETFI LINK, con esta se realiza la invocacion clases dentro de
 * la libreria */
public class ClienteSETFI {
	/**
	 * Replaced on every procesar call, so overlapping calls on one instance would overwrite each
	 * other's control thread.
	 */
	private ThreadControl threadControl;
	private static Logger logger = LoggerFactory.getLogger(ClienteSETFI.class);
	
	public String procesar(String tramaReq, String charset, String codigoTrxUnica) throws SETFITimeOutException, SETFIPoolException,SETFIConnectionException, InterruptedException {
		String tramaRpta;
		ApiSETFI setfi = new ApiSETFI();
		Thread hiloApi = new Thread(setfi,"API SETFI");
		try {
			//Se guarda en el Objeto SETFI toda la información necesaria para su trabajo
			setfi.setCodigo_trx_unica(codigoTrxUnica);
			setfi.setCharset(charset);
			setfi.setTramaReq(tramaReq);
			setfi.setClienteSETFI(this);
			
			//Se inicia objeto de control de conexión
			IBlockingConnection bc = null;
			try {
				// The connection is opened before the task is queued. Any failure becomes
				// SETFIConnectionException without the cause's message.
				bc = new BlockingConnection(AdminConexiones.getHost(), AdminConexiones.getPort());
				setfi.setBc(bc);
			} catch (Exception ex) {
				throw new SETFIConnectionException("metodo=procesar, mensaje=No se pudo conectar con el Servidor. "
						+";server="+AdminConexiones.getHost()
						+";port="+AdminConexiones.getPort()
						);
			}
			//Se ponen los parametros del hilo que interactuara con el SETFI
			hiloApi.setDaemon(false);
			hiloApi.setPriority(Thread.NORM_PRIORITY);
			//Se inicia el proceso de Timeout
			this.threadControl = new ThreadControl(AdminConexiones.getSETFI_TIME_OUT());
			threadControl.setDaemon(true);
			//se define su prioridad como la menor
			threadControl.setPriority(Thread.MIN_PRIORITY);
			
			//se sincronizan los procesos, y se asume espera de respuesta
			synchronized (threadControl) {
				// Se inician el control y ApiSETFI con el monitor tomado: ninguna notificación llega antes de wait().
				threadControl.start();
				// The name, daemon flag and priority set above do not reach the pool worker that
				// actually runs ApiSETFI.
				AdminConexiones.iniciar(hiloApi);
				threadControl.wait();
				logger.debug("metodo=procesar, mensaje=Finalizó Ciclo de conexión con el Servidor");
				// Success depends only on fin. isEnvio then separates a timeout after sending from
				// a send failure.
				if(setfi.isFin()) {
					logger.debug("metodo=procesar, mensaje=Trama respondida correctamente.");
					tramaRpta = setfi.getTramaRpta();
				}else {
					logger.debug("metodo=procesar, mensaje=Error al leer Trama de Respuesta");
					if(setfi.isEnvio()) {
						logger.debug("metodo=procesar, mensaje=Trama si se llegó a enviar al Servidor");
						throw new SETFITimeOutException();
					}else {
						logger.debug("metodo=procesar, mensaje=No se pudo enviar trama al Servidor.");
						throw new SETFIConnectionException("No se pudo enviar Trama al Servidor:"
								+";server="+AdminConexiones.getHost()
								+";port="+AdminConexiones.getPort()
								);
					}
				}
			}
		}finally {
			// Closes the connection even when ApiSETFI may still be waiting for a reply on it.
			try {
				if(setfi.getBc()!=null && setfi.getBc().isOpen())
					setfi.getBc().close();
			}catch(Exception e) {
				logger.debug(e.getMessage(),e);
			}
			setfi.setBc(null);
			setfi=null;
			hiloApi = null;
		}
		
		return tramaRpta;
	}
	
	protected void notificacionRespuestaSETFI(String codigoTrxUnica) {
        logger.debug("metodo=notificacionRespuestaSETFI, mensaje=Se recibio notificacion respuesta SETFI.  CodigoTrxUnica: "
        +codigoTrxUnica);
        //Se desbloquea el thread para recepcionar la trama de respuesta SETFI.
        synchronized (threadControl) {
        	if(threadControl!=null && threadControl.isAlive())
        		threadControl.notify();
        	else
        		logger.error("No existe thread que maneje la respuesta del servicio SETFI");
		}
	}
	
	public String procesarIso8583(IsoMessage isoM, String charset, String codigoTrxUnica)throws SETFITimeOutException,SETFIConnectionException{
		return procesarIso8583(isoM,charset,codigoTrxUnica,true);
	}
	
	public String procesarIso8583NoExtornable(IsoMessage isoM, String charset, String codigoTrxUnica)throws SETFITimeOutException,SETFIConnectionException{
		return procesarIso8583(isoM,charset,codigoTrxUnica,false);
	}

	public String procesarIso8583(IsoMessage isoM, String charset, String codigoTrxUnica, boolean extorna)throws SETFITimeOutException,SETFIConnectionException{
		try{
			// writeData bytes are decoded with the message's own encoding, then procesar
			// re-encodes them with charset.
			return procesar(new String(isoM.writeData(), isoM.getCharacterEncoding()), charset, codigoTrxUnica);
		}catch(SETFITimeOutException e){
			if(extorna){
				logger.info("No se Obtuvo Respuesta, se supero TimeOut.");
				logger.info("Construyendo trama de Extorno.");
				// 0x420 is the ISO 8583 reversal advice type. The same message is reused with
				// fields 38, 39 and 40 overwritten.
				isoM.setType(0x420);
				isoM.setValue(38, "000000", IsoType.ALPHA, 6);
				isoM.setValue(39, "91", IsoType.ALPHA, 2);
				isoM.setValue(40, "001", IsoType.ALPHA, 3);
				int cont = 0;
				boolean exitoExtorno = false;
				// Retries only on timeouts, with at most attemptsExtorno sends, for example 3
				// gives up to 3. The do-while always sends at least once, even with 0.
				do{
					try {
						logger.info("Enviando Extorno");
						procesar(new String(isoM.writeData(), isoM.getCharacterEncoding()), charset, codigoTrxUnica);
						logger.info("Se envio trama de extorno");
						exitoExtorno = true;
					} catch (SETFITimeOutException e1) {
						exitoExtorno = false;
						cont++;
						if(cont == AdminConexiones.getAttemptsExtorno()){
							logger.info("No se Obtuvo respuesta del extorno.");
						}
					}catch(Exception e1){
						// Any non-timeout failure during reversal ends the retries, with e1's message.
						throw new SETFIConnectionException("metodo=procesarIso8583 4Parms , mensaje="
								+ e1.getMessage());
					}
				}while(!exitoExtorno && cont < AdminConexiones.getAttemptsExtorno());
			}
			// The original timeout is rethrown whether or not the reversal succeeded. The reversal
			// reply is discarded.
			throw e;
		}catch(Exception e){
			throw new SETFIConnectionException("metodo=procesarIso8583 4Parms , mensaje="
                    +e.getMessage());
		}
	}
	
	public String procesarTramaPropietaria(String tramaReq, String charset, String codigoTrxUnica)throws SETFITimeOutException,SETFIConnectionException{
		try{
			return procesar(tramaReq, charset, codigoTrxUnica);
		}catch(SETFITimeOutException e){
			throw e;
		}catch(Exception e){
			throw new SETFIConnectionException("metodo=procesarTramaPropietaria"
					+ e.getMessage());
		}
	}

	/**
	 * Clase privada sincronizada permite crear un hilo para el control de Timeout
	 *
	 */
	private class ThreadControl extends Thread {
		/**
		 * Waits up to timeout milliseconds on its own monitor, then notifies one waiter. A timeout
		 * of 0 makes wait(0) block until notified.
		 */
		private long timeout;
		
		public ThreadControl(long timeout)
		{
			this.timeout = timeout;
		}
		
		@Override
		public void run()
		{
			synchronized(this)
			{
				try
				{
					wait(timeout);
				}
				catch(InterruptedException e)
				{
					logger.error(e.getMessage(),e);
				}
				notify();
			}
		}

	}
}
