/*
 * Runs on its own thread and reads text lines from a Brainbee captador over a TCP socket. Every
 * two lines it overwrites an encrypted data file with a pipe-separated batch. Both file names are
 * built from the IP without dots, the port and a suffix of "r" or "w", then encrypted and given
 * ".dat". After each line the loop polls the "r" file and stops when it finds the encrypted
 * "close", which also closes the socket.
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
 * Clase encargada de conectarse mediante socket al captador Brainbee
 *
 */
public class CcaptadorBrainbee extends Thread {

    private String ip;
    private Integer puerto;
    /**
     * Loop flag for run; it is cleared when a close command is read from the control file.
     */
    private Boolean actuar;

    private Encry enc;

    public CcaptadorBrainbee(String ip, Integer puerto, Boolean actuar) {
        this.ip = ip;
        this.puerto = puerto;
        this.actuar = actuar;

        this.enc = new Encry();
    }

    /**
     * Leaves ip, puerto and actuar null, so they must be set before start; otherwise run fails on
     * the null hostname and the outer catch logs it.
     */
    public CcaptadorBrainbee() {
        super();
        this.enc = new Encry();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPuerto() {
        return puerto;
    }

    public void setPuerto(Integer puerto) {
        this.puerto = puerto;
    }

    public Boolean getActuar() {
        return actuar;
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
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String save = "";
                // Starting at 1 and resetting to 0 just before the increment makes each write hold
                // exactly two lines.
                int i = 1;
                while (actuar) {
                    String line = reader.readLine();
                    // Example: "G12.5T30" loses every G, splits on T and appends "12.5|T30|"; a
                    // line without T, or null at end of stream, throws and the outer catch ends
                    // the thread.
                    line = line.replace("G", "");
                    String[] partes = line.split("T");
                    save = save.concat(partes[0].concat("|"));
                    save = save.concat("T".concat(partes[1].concat("|")));

                    if (i >= 2) {
                        System.out.println(save);
                        escribir(fileW, save);
                        save = "";
                        i = 0;
                    }
                    i++;

                    // The raw file line, still encrypted, is compared with a fresh encryption of
                    // "close".
                    if (enc.encrypt("close").equals(leer(fileR))) {
                        actuar = false;
                    }

                    Thread.sleep(50);
                }
            } catch (UnknownHostException ex) {
                System.out.println(ex);
            } catch (IOException | InterruptedException ex) {
                System.out.println(ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(CcaptadorBrainbee.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Truncates on every call, so the file only holds the latest batch.
     */
    private void escribir(String file, String val) throws IOException, Exception {
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(enc.encrypt(val));
        }
    }

    /**
     * Creates the file if absent and returns its first stored line or an empty string; after any
     * read it blanks the file, so a command is seen only once.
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
