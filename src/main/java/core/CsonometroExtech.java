/*
 * Runs as a thread that connects to a TCP server and reads one numeric reading per line, zeroing
 * readings below 50. Readings are joined with "|", and every five readings the batch is encrypted
 * and written over an output file named from the host and port. After each reading, a matching
 * control file is read and emptied. If it holds the encrypted word close, the loop stops. Errors
 * are printed rather than rethrown, which ends the thread.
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

public class CsonometroExtech extends Thread{

    private String ip;
    private Integer puerto;
    private Boolean actuar;
    private Encry enc;

    public CsonometroExtech(String ip, Integer puerto, Boolean actuar) {
        super();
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
        try {
            String hostname = this.ip;
            Integer port = this.puerto;
            String fileR = hostname.replace(".","").concat(port.toString()).concat("r");
            fileR = enc.encrypt(fileR).concat(".dat");
            String fileW = hostname.replace(".","").concat(port.toString()).concat("w");
            fileW = enc.encrypt(fileW).concat(".dat");

            try (Socket socket = new Socket(hostname, port)) {

                // read text from the server
                InputStream input = socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line;
                String save = "";
                int i = 1;
                // The flag is checked before each reading, so clearing it stops the loop after the
                // current line.
                while(actuar) {
                    // If the server closes the stream, readLine returns null and parseDouble
                    // throws, ending the thread through the outer catch.
                    line = reader.readLine();
                    // 42 gives 4.2, below 5, so it becomes 0.0, while 50 gives 5.0 and is kept.
                    if ((Double.parseDouble(line)/10) < 5) {
                        line = "0.0";
                    }
                    save = save.concat(line.concat("|"));

                    // i restarts at 0 before the increment, so a batch is written after every five
                    // readings.
                    if (i >= 5) {
                        escribir(fileW, save);
                        save = "";
                        i = 0;
                    }
                    i++;
                    if (enc.encrypt("close").equals(leer(fileR))) {
                        actuar = false;
                    }
                    System.out.println(save);
                }

            } catch (UnknownHostException ex) {
                System.out.println(ex);
            } catch (IOException ex) {
                System.out.println(ex);
            }
        } catch (Exception exc) {
            System.out.println(exc);
        }
    }

    private void escribir(String file, String val) throws IOException, Exception {
        // Passing false overwrites the file, so it holds only the latest batch.
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(enc.encrypt(val));
        }
    }

    /**
     * Creates the file if absent, then returns its first line and rewrites the file when a line
     * was read, so each command is seen once.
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
