package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cada trabajo de Core, con ordenes escritas en su archivo cifrado como lo
 * hace el programa de control, y equipos que son ServerSocket en 127.0.0.1
 *
 */
public class CoreTest {

    private static final Encry enc = new Encry();

    @BeforeClass
    public static void arrancarCore() {
        for (File f : new File(".").listFiles((d, n) -> n.endsWith(".dat"))) {
            f.delete();
        }
        Thread core = new Thread(() -> {
            try {
                Core.main(new String[0]);
            } catch (Exception ex) {
            }
        });
        core.setDaemon(true);
        core.start();
    }

    @Test
    public void ordenConPuertoNoNumericoNoDetieneCore() throws Exception {
        ordenar("open|captador|capelec|127.0.0.1|abc");
        Thread.sleep(300);
        try (ServerSocket server = equipo(0); Socket socket = conectar(server, "captador|capelec")) {
            File finit = new File(archivo("finit"));
            for (int i = 0; i < 40 && finit.length() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, finit.length());
            cerrar(socket, "L1");
            // cada vuelta cierra el archivo de ordenes que abre
            Thread.sleep(500);
            int abiertos = 0;
            for (File fd : new File("/proc/self/fd").listFiles()) {
                if (fd.getCanonicalPath().equals(finit.getCanonicalPath())) {
                    abiertos++;
                }
            }
            assertTrue(abiertos <= 1);
        }
    }

    @Test
    public void captadorCapelecEscribeLasLineasHastaClose() throws Exception {
        try (ServerSocket server = equipo(0); Socket socket = conectar(server, "captador|capelec")) {
            enviar(socket, "L1", "L2", "L3", "L4", "L5", "L6", "L7");
            assertEquals("L1|L2|L3|L4|L5|L6|", lecturas(socket));
            cerrar(socket, "L8");
        }
    }

    @Test
    public void captadorBrainbeeSeparaGyT() throws Exception {
        try (ServerSocket server = equipo(0); Socket socket = conectar(server, "captador|brainbee")) {
            enviar(socket, "G850T85", "G900T90", "G10T1");
            assertEquals("850|T85|900|T90|", lecturas(socket));
            cerrar(socket, "G850T85");
        }
    }

    @Test
    public void sonometroExtechDejaEnCeroLosValoresBajos() throws Exception {
        try (ServerSocket server = equipo(0); Socket socket = conectar(server, "sonometro|extech")) {
            enviar(socket, "40", "75.5", "40", "75.5", "40", "75.5");
            assertEquals("0.0|75.5|0.0|75.5|0.0|", lecturas(socket));
            cerrar(socket, "75.5");
        }
    }

    @Test
    public void luxometroCombiEscribeLaTramaHastaClose() throws Exception {
        try (ServerSocket server = equipo(0); Socket socket = conectar(server, "luxometro|combi")) {
            socket.getOutputStream().write("\u0002L123.4\u0003".getBytes());
            assertTrue(lecturas(socket).startsWith("\u0002L123.4\u0003"));
            cerrar(socket, "\u0002L98.7\u0003");
        }
    }

    @Test
    public void luxometroCombiSigueTrasUnaTramaLargaYTerminaSiElEquipoCierra() throws Exception {
        try (ServerSocket server = equipo(0)) {
            CluxometroCombi lux = new CluxometroCombi("127.0.0.1", server.getLocalPort(), true);
            lux.start();
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write("\u0002L1234567890123456789012345\u0003".getBytes());
                assertEquals("\u0002L123456789012345678", lecturas(socket));
                new File(archivo("127001" + socket.getLocalPort() + "w")).delete();
                socket.getOutputStream().write("\u0002L1.0\u0003".getBytes());
                assertEquals("\u0002L1.0\u0003", lecturas(socket).replace("\u0000", ""));
            }
            lux.join(5000);
            assertFalse(lux.isAlive());
        }
    }

    @Test
    public void equipoVirtualRecibeElComandoTrasOK() throws Exception {
        try (ServerSocket server = equipo(10)) {
            ordenar("Play Sound|virtual|x|127.0.0.1|x");
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                assertEquals("Config Stop Sound", in.readLine());
                enviar(socket, "OK");
                assertEquals("play sound", in.readLine());
            }
        }
    }

    @Test
    public void equipoVirtualQueCierraSinOKNoDejaElHiloGirando() throws Exception {
        try (ServerSocket server = equipo(10)) {
            Ccommands cmd = new Ccommands("127.0.0.1", "play sound");
            cmd.start();
            try (Socket socket = server.accept()) {
                assertEquals("Config Stop Sound", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
            cmd.join(5000);
            assertFalse(cmd.isAlive());
        }
    }

    @Test
    public void moduloBluetoothRecibeLosComandosAT() throws Exception {
        String[][] conexiones = {
            {"Config Bluetooth Pairing"},
            {"AT", "AT+ORGL", "AT+ROLE=1", "AT+NAME=linea1", "AT+PSWD=\"1234\"", "AT+UART=9600,0,0",
                "AT+BIND=98d3,31,f5a1b2", "AT+RESET"},
            {"Config Bluetooth Enabled"}};
        try (ServerSocket server = equipo(50)) {
            ordenar("Linea1?1234?9600,0,0?98d3,31,f5a1b2|bt|x|127.0.0.1|x");
            for (String[] recibir : conexiones) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    for (String linea : recibir) {
                        assertEquals(linea, in.readLine());
                        enviar(socket, "OK");
                    }
                }
            }
        }
    }

    private static ServerSocket equipo(int puerto) throws Exception {
        ServerSocket server = new ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        return server;
    }

    private static Socket conectar(ServerSocket server, String equipo) throws Exception {
        ordenar("open|" + equipo + "|127.0.0.1|" + server.getLocalPort());
        return server.accept();
    }

    private static void enviar(Socket socket, String... lineas) throws Exception {
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        for (String linea : lineas) {
            out.println(linea);
        }
    }

    /**
     * Espera el primer lote no vacio del archivo de lecturas del equipo
     */
    private static String lecturas(Socket socket) throws Exception {
        File f = new File(archivo("127001" + socket.getLocalPort() + "w"));
        for (int i = 0; i < 100; i++) {
            if (f.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    String valor = enc.decrypt(br.readLine());
                    if (valor != null && !valor.isEmpty()) {
                        return valor;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Escribe close en el archivo de parada y envia un dato mas para que el
     * hilo lo lea; el equipo ve entonces su socket cerrado
     */
    private static void cerrar(Socket socket, String dato) throws Exception {
        Thread.sleep(300);
        escribir(archivo("127001" + socket.getLocalPort() + "r"), enc.encrypt("close"));
        enviar(socket, dato);
        socket.setSoTimeout(5000);
        assertEquals(-1, socket.getInputStream().read());
    }

    private static void ordenar(String orden) throws Exception {
        escribir(archivo("finit"), enc.encrypt(orden));
    }

    private static String archivo(String nombre) throws Exception {
        return enc.encrypt(nombre).concat(".dat");
    }

    private static void escribir(String file, String val) throws Exception {
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(val);
        }
    }
}
