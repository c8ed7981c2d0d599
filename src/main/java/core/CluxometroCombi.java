/*
 * Runs on its own thread and reads a Combi luxometro stream over a socket one character at a time.
 * It collects frames that start with code 2 and end with code 3 into a 20-slot buffer. Each
 * finished frame is printed and overwrites an encrypted output file. After every character the
 * loop polls the encrypted control file, and stops when the other end closes or an encrypted
 * "close" is found.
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
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase encargada de conectarse mediante socket al luxometro Combi
 *
 */
public class CluxometroCombi extends Thread {

    private String ip;
    private Integer puerto;
    /**
     * Loop flag for run; cleared when the close command is read.
     */
    private Boolean actuar;

    private Encry enc;

    public CluxometroCombi(String ip, Integer puerto, Boolean actuar) {
        this.ip = ip;
        this.puerto = puerto;
        this.actuar = actuar;

        this.enc = new Encry();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Boolean getActuar() {
        return actuar;
    }

    public Integer getPuerto() {
        return puerto;
    }

    public void setPuerto(Integer puerto) {
        this.puerto = puerto;
    }

    public void setActuar(Boolean actuar) {
        this.actuar = actuar;
    }

    @Override
    public void run() {
        String hostname = null;
        Integer port = null;
        String fileR = null;
        String fileW = null;
        try {
            hostname = ip;
            port = puerto;

            fileR = hostname.replace(".", "").concat(port.toString()).concat("r");
            fileR = enc.encrypt(fileR).concat(".dat");
            fileW = hostname.replace(".", "").concat(port.toString()).concat("w");
            fileW = enc.encrypt(fileW).concat(".dat");

            try (Socket socket = new Socket(hostname, port)) {
                InputStream input = socket.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                
                // Frame buffer of 20 slots; unused slots stay as the zero character.
                char[] line = new char[20];
                boolean capturar = false;
                int i = 0;
                while (actuar) {
                    // Reads one decoded character code, not a whole line, so frames need no line
                    // breaks.
                    int dato = in.read(); // valor de la lectura
                    if (dato == -1) { // el equipo cerro la conexion
                        break;
                    }
                    
                    // A start code begins a new frame in a new buffer, so a shorter frame keeps no
                    // characters from a longer earlier one.
                    if (dato == 2) { // caracter de inicio
                        capturar = true;
                        line = new char[20]; // sin restos de la trama anterior
                        i = 0;
                    }

                    // Both start and end codes are stored, and anything past 20 characters is
                    // dropped.
                    if (capturar && i < line.length) { // Si el caracter de inicio ya se leyo
                        line[i] = (char) dato; // Se asigna en nuestro array line[]
                        i++;
                    }

                    // Si se leyo el caracter FINAL
                    if (dato == 3) {
                        // Also runs for an end code outside a frame, writing whatever the buffer
                        // holds.
                        capturar = false;    
                        System.out.println(String.valueOf(line));
                        
                        // Example: start, "12.3", end gives six characters followed by fourteen
                        // zero characters, all written as one string.
                        escribir(fileW, String.valueOf(line));
                        i = 0;
                        
                    }
                    
                    // Polled after every character with no pause, so the control file is read once
                    // per received character.
                    if (enc.encrypt("close").equals(leer(fileR))) {
                        actuar = false;
                    }
                    
                }
                    
            } catch (UnknownHostException ex) {
                System.out.println(ex);
            } catch (IOException ex) {
                System.out.println(ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(CluxometroCombi.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Truncates, so the file holds only the last frame.
     */
    private void escribir(String file, String val) throws IOException, Exception {
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(enc.encrypt(val));
        }
    }

    /**
     * Returns the first stored line or an empty string; a missing file is created, and the file is
     * blanked after a read.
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
