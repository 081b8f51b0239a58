/*
 * Stand-in del servidor autorizador SETFI, solo para pruebas y el ejemplo: no es el servidor real.
 * Uso: java stubs/ServidorSETFI.java PUERTO [PREFIJO...]
 * Escucha solo en loopback. Cada trama llega como largo de 2 bytes (big-endian) y sus bytes, el
 * último ETX (0x03); la respuesta va igual. Una trama que empieza con un tipo ISO 8583 de 4 dígitos
 * se responde con ese tipo más 10 (0200 da 0210) y el resto tal cual; otra trama vuelve tal cual.
 * Una trama que empieza con un PREFIJO no se responde y su conexión queda abierta.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ServidorSETFI {
	public static void main(String[] args) throws IOException {
		List<String> prefijos = Arrays.asList(args).subList(1, args.length);
		ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("metodo=main, mensaje=Escuchando en " + servidor.getLocalSocketAddress());
		while (true) {
			Socket socket = servidor.accept();
			new Thread(() -> atender(socket, prefijos)).start();
		}
	}

	private static void atender(Socket socket, List<String> prefijos) {
		try (Socket s = socket) {
			DataInputStream entrada = new DataInputStream(s.getInputStream());
			DataOutputStream salida = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] datos = new byte[entrada.readUnsignedShort()];
				entrada.readFully(datos);
				// ISO-8859-1 conserva cada byte tal cual en el texto
				String trama = new String(datos, 0, Math.max(datos.length - 1, 0), StandardCharsets.ISO_8859_1);
				if (prefijos.stream().anyMatch(trama::startsWith)) {
					System.out.println("metodo=atender, mensaje=Trama recibida sin respuesta: " + trama);
					continue;
				}
				String respuesta = trama.matches("(?s)\\d{4}.*")
						? String.format("%04d", Integer.parseInt(trama.substring(0, 4)) + 10) + trama.substring(4)
						: trama;
				System.out.println("metodo=atender, mensaje=Trama recibida y respondida: " + trama);
				byte[] bytes = (respuesta + '\u0003').getBytes(StandardCharsets.ISO_8859_1);
				salida.writeShort(bytes.length);
				salida.write(bytes);
				salida.flush();
			}
		} catch (IOException e) {
			// el cliente cerró la conexión
		}
	}
}
