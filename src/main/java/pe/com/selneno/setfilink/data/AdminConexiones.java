package pe.com.selneno.setfilink.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pe.com.selneno.setfilink.exceptions.SETFIPoolException;

/**
 * Holds the pool settings and the pool itself in static fields, so every client in the JVM shares
 * one configuration and one executor.
 */
public final class AdminConexiones {
	private static String host = null;
	private static int port = 0;
	private static int maxConnections = 0;
	private static long SETFI_TIME_OUT = 0;
	private static int attemptsExtorno = 0 ;
	private static ThreadPoolExecutor executorPool;
	private static Logger logger = LoggerFactory
	.getLogger(AdminConexiones.class);
	/**
	 * Carga en memoria los datos necesarios para la instancia de clientes
	 * 
	 * @param host
	 * @param port
	 * @param maxConnections
	 * @param timeOut
	 * @param attemptsExtorno
	 */
	public static void cargaParametros(String host, int port,
			int maxConnections, long timeOut,int attemptsExtorno) {
		AdminConexiones.host = host;
		AdminConexiones.port = port;
		AdminConexiones.maxConnections = maxConnections;
		// Takes the timeout in seconds and stores milliseconds, for example 30 becomes 30000.
		// ClienteSETFI uses this value as its response wait.
		SETFI_TIME_OUT = timeOut * 1000;
		AdminConexiones.attemptsExtorno = attemptsExtorno ;
		
	}
	
	/**
	 * Crea el pool de conexiones con el servidor SETFI
	 * 
	 * @throws SETFIPoolException
	 */
	public static synchronized void iniciarPoolConexiones()
			throws SETFIPoolException {
		// A zero or null value in any setting counts as "not loaded", so attemptsExtorno must also
		// be non-zero before a pool can be created.
		if(host==null || port ==0 || maxConnections ==0 || SETFI_TIME_OUT ==0 || attemptsExtorno == 0) {//si no se encuentran los parametros mandar una excepcion
			throw new SETFIPoolException("Parámetros del Pool no inicializados.");
		}
		try { //si esta todo OK se procede a iniciar el pool de conexiones
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
			logger.debug("metodo=iniciarPoolConexiones, mensaje="
                    +String.format("Se inicia creación de pool de conexiones %s, Host: %s , Port: %s , Max Connections: %s"
					, sdf.format(new Date(System.currentTimeMillis()))
					, host
					, port 
					, maxConnections));
			// The pool is built once, and again after detenerPoolConexiones. Other later calls, even
			// after cargaParametros with new values, keep the existing executor and its size.
			if (executorPool == null || executorPool.isShutdown()) {
				// Core size equals max size and the deque is unbounded. Once maxConnections tasks
				// are running, further tasks queue instead of being rejected.
				executorPool = new ThreadPoolExecutor(maxConnections,
						maxConnections, SETFI_TIME_OUT,
						TimeUnit.MILLISECONDS,
						new LinkedBlockingDeque<Runnable>(),
						Executors.defaultThreadFactory());
			}

		} catch (Exception ex) {
			logger.error("metodo=iniciarPoolConexiones, exception="
                    +ex.getMessage(), ex);
			// Clearing the field lets the next iniciar call try to create the pool again.
			executorPool = null;
			throw new SETFIPoolException(ex.getMessage());
		}
		logger.debug("metodo=iniciarPoolConexiones, mensaje=Se terminó de configurar pool de conexiones.");
	}

	/**
	 * Waits up to 60 s for running tasks, forces cancellation, then waits up to 60 s more. The
	 * executor is left non-null, so iniciar refuses later sends until iniciarPoolConexiones
	 * builds a new one.
	 */
	public static void detenerPoolConexiones() {
		logger
				.debug("metodo=detenerPoolConexiones, mensaje=Se va a cerrar el pool de conexiones");
		if (executorPool != null) {
			executorPool.shutdown(); // Disable new tasks from being submitted

			try {
				// Wait a maximum of 60 seconds for existing tasks to terminate
				if (!executorPool.awaitTermination(60, TimeUnit.SECONDS)) {
					executorPool.shutdownNow(); // Cancel currently executing
												// tasks

					// Wait another 60 seconds for pool to respond
					if (!executorPool.awaitTermination(60, TimeUnit.SECONDS))
						logger
								.error("metodo=detenerPoolConexiones, mensaje=Pool no ha terminado!!");
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				executorPool.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
				logger
						.error("metodo=detenerPoolConexiones, exception="
                                +ie.getMessage());
			}

		}
		logger.debug("metodo=detenerPoolConexiones, mensaje=Se cerro el pool de conexiones");
	}
	
	/**
	 * Shares the class lock with iniciarPoolConexiones, so two callers cannot both create the pool
	 * lazily. The re-entrant call below is allowed.
	 */
	protected static synchronized void iniciar(Thread hilo) throws SETFIPoolException {
		if(executorPool == null) {
			logger.debug("metodo=iniciar, mensaje=No hay un pool de conexiones, se intenta realizar la reconexion");
			//Se solicita reconexion del pool
			iniciarPoolConexiones();
			//Se checkea la validez de la reconexion
			if(executorPool == null) {
				logger.debug("metodo=iniciar, mensaje=No se pudo reconectar el pool de conexiones");
				throw new SETFIPoolException("No hay un pool de conexiones al SETFI activo");
			}
			logger.debug("El pool de conexiones al SETFI se ha reconectado satisfactoriamente");
		}
		// The pool calls the Thread's run() on one of its own workers. The Thread object itself is
		// never started.
		try { 
			executorPool.execute(hilo);
		} catch (Exception e) {
			logger.debug("metodo=iniciar, exception="
					+ e.getMessage());
			throw new SETFIPoolException(e.getMessage());
		}
	}

	/**
	 * @return the sETFI_TIME_OUT
	 */
	protected static long getSETFI_TIME_OUT() {
		return SETFI_TIME_OUT;
	}

	/**
	 * @param sETFI_TIME_OUT
	 *            the sETFI_TIME_OUT to set
	 */
	protected static void setSETFI_TIME_OUT(long sETFI_TIME_OUT) {
		// Stores the value as given, in milliseconds, unlike cargaParametros, which multiplies
		// seconds by 1000.
		SETFI_TIME_OUT = sETFI_TIME_OUT;
	}

	/**
	 * @return the maxConnections
	 */
	protected static int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * @param maxConnections
	 *            the maxConnections to set
	 */
	protected static void setMaxConnections(int maxConnections) {
		AdminConexiones.maxConnections = maxConnections;
	}

	/**
	 * @return the host
	 */
	protected static String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	protected static void setHost(String host) {
		AdminConexiones.host = host;
	}

	/**
	 * @return the port
	 */
	protected static int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	protected static void setPort(int port) {
		AdminConexiones.port = port;
	}

	/**
	 * @return the attemptsExtorno
	 */
	protected static int getAttemptsExtorno() {
		return attemptsExtorno;
	}

	/**
	 * @param attemptsExtorno the attemptsExtorno to set
	 */
	protected static void setAttemptsExtorno(int attemptsExtorno) {
		AdminConexiones.attemptsExtorno = attemptsExtorno;
	}
	

}
