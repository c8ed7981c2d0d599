/*
 * Sends one command to a virtual device on its own thread over a socket on fixed port 10. It first
 * writes an encrypted "close" into the control file named after that IP and port 10, then waits
 * one second. Next it connects, sends "Config Stop Sound", discards reply lines until "OK" arrives
 * and then writes the stored command.
 */
package core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase encargada de enviar comandos mediante socket al equipo virtual
 *
 */
public class Ccommands extends Thread {

    private String ip;
    private String comando;

    private Encry enc;
    
    public Ccommands(String ip, String comando) {
        this.ip = ip;
        this.comando = comando;

        this.enc = new Encry();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getComando() {
        return comando;
    }

    public void setComando(String comando) {
        this.comando = comando;
    }

    @Override
    public void run() {
        String hostname = null;
        Integer port = null;
        String fileR = null;
        String fileW = null;
        try {
            hostname = ip;
            port = 10;

            fileR = hostname.replace(".", "").concat(port.toString()).concat("r");
            fileR = enc.encrypt(fileR).concat(".dat");
            fileW = hostname.replace(".", "").concat(port.toString()).concat("w");
            fileW = enc.encrypt(fileW).concat(".dat");
            
            // Runs before the socket opens, so any loop polling this control file gets its stop
            // request and a one-second head start.
            liberar(fileR);
            
            try (Socket socket = new Socket(hostname, port)) {
                InputStream input = socket.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println("Config Stop Sound");
                
                String respuesta;
                // Empty-bodied loop consumes lines until an exact "OK"; if the stream ends first,
                // the command is still written.
                while((respuesta = in.readLine()) != null && !("OK".equals(respuesta))){}
                out.println(comando);                               
                
            } catch (UnknownHostException ex) {
                System.out.println(ex);
            } catch (IOException ex) {
                System.out.println(ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(Ccommands.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Writes the encrypted "close" stop request to the file, then sleeps one second.
     */
    private void liberar(String file) throws Exception{
        escribir(file,"close");
        Thread.sleep(1000);
    }

    /**
     * Truncates the file and writes the encrypted value.
     */
    private void escribir(String file, String val) throws IOException, Exception {
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(enc.encrypt(val));
        }
    }

    /**
     * Returns the stored first line or an empty string, creating the file if missing and blanking
     * it after a read.
     */
    private String leer(String file) throws IOException, Exception {

        File f = new File(file);
        if (!f.exists()) {
            escribir(file, "");
        }
        String valor = "";
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String st;
            if ((st = br.readLine()) != null) {
                valor = st;
                escribir(file, "");
            }
        }
        return valor;
    }
    
}
