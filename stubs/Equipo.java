/*
 * Stand-in del equipo de la linea de pruebas (captadores Capelec y Brainbee,
 * sonometro Extech, luxometro Combi, equipo virtual, modulo Bluetooth): no es
 * el equipo real, solo lo que core necesita para correr.
 * Escucha en 127.0.0.1:PUERTO; a cada conexion le envia los datos dados, uno
 * cada 100 ms, una y otra vez hasta que el otro lado se va, e imprime cada
 * linea que recibe, respondiendo OK. Sin datos solo responde.
 *
 *   java stubs/Equipo.java PUERTO [DATO...]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class Equipo {

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        List<String> datos = Arrays.asList(args).subList(1, args.length);
        try (ServerSocket server = new ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Equipo escuchando en 127.0.0.1:" + puerto);
            while (true) {
                Socket socket = server.accept();
                System.out.println("Conexion de " + socket.getRemoteSocketAddress());
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                new Thread(() -> responder(socket, out)).start();
                if (!datos.isEmpty()) {
                    new Thread(() -> enviar(out, datos)).start();
                }
            }
        }
    }

    private static void responder(Socket socket, PrintWriter out) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            String linea;
            while ((linea = in.readLine()) != null) {
                System.out.println("Recibido: " + linea);
                synchronized (out) {
                    out.println("OK");
                }
            }
        } catch (IOException ex) {
        }
        System.out.println("Conexion cerrada por " + socket.getRemoteSocketAddress());
        try {
            socket.close();
        } catch (IOException ex) {
        }
    }

    private static void enviar(PrintWriter out, List<String> datos) {
        try {
            while (true) {
                for (String dato : datos) {
                    synchronized (out) {
                        out.println(dato);
                        if (out.checkError()) {
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException ex) {
        }
    }
}
