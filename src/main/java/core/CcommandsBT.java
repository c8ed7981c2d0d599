/*
 * Configures a Bluetooth module on its own thread through a device at a fixed port of 50. First it
 * writes the encrypted "close" into the control file for that IP and port. Then it opens three
 * separate connections in order. The first sends "Config Bluetooth Pairing" and is followed by a
 * five-second wait. The second sends a fixed series of AT commands and prints each one-line reply.
 * After a one-second wait, the third sends "Config Bluetooth Enabled".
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
 * Clase encargada de conectarse mediante socket al modulo bluetooth
 *
 */
public class CcommandsBT extends Thread {

    private String ip;
    private String at_name;
    private String at_pswd;
    private String at_uart;
    private String at_bind;

    private Encry enc;
    
    public CcommandsBT(String ip, String at_name, String at_pswd,String at_uart,String at_bind) {
        this.ip = ip;
        this.at_name = at_name;
        this.at_pswd = at_pswd;
        this.at_uart = at_uart;
        this.at_bind = at_bind;

        this.enc = new Encry();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public String getAt_name() {
        return at_name;
    }

    public void setAt_name(String at_name) {
        this.at_name = at_name;
    }

    public String getAt_pswd() {
        return at_pswd;
    }

    public void setAt_pswd(String at_pswd) {
        this.at_pswd = at_pswd;
    }

    public String getAt_uart() {
        return at_uart;
    }

    public void setAt_uart(String at_uart) {
        this.at_uart = at_uart;
    }

    public String getAt_bind() {
        return at_bind;
    }

    public void setAt_bind(String at_bind) {
        this.at_bind = at_bind;
    }

    @Override
    public void run() {
        String hostname = null;
        Integer port = null;
        String fileR = null;
        String fileW = null;
        try {
            hostname = ip;
            // Fixed port, also used in the control file name, e.g. "19216815" + "50" + "r".
            port = 50;

            fileR = hostname.replace(".", "").concat(port.toString()).concat("r");
            fileR = enc.encrypt(fileR).concat(".dat");
            fileW = hostname.replace(".", "").concat(port.toString()).concat("w");
            fileW = enc.encrypt(fileW).concat(".dat");

            // Sends the stop request and waits a second before any socket is opened.
            liberar(fileR);
            
            // Opens a connection used only to send one line; it closes as soon as the line is
            // written.
            try (Socket socket = new Socket(hostname, port)) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println("Config Bluetooth Pairing");
                    
            } catch (UnknownHostException ex) {
                System.out.println(ex);
                // Returning here means neither the AT commands nor the enable step run when
                // pairing mode cannot be requested.
                return;
            } catch (IOException ex) {
                System.out.println(ex);
                return;
            }
            
            // Gives the device five seconds to enter pairing mode before the AT connection opens.
            Thread.sleep(5000);
            System.out.println("Config Bluetooth Pairing OK");
            
            //at commands
            try (Socket socket = new Socket(hostname, port)) {
                // Each AT command is followed by one readLine, so the sequence assumes one reply
                // line per command and blocks if a reply does not arrive.
                InputStream input = socket.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println("AT");
                System.out.println("AT: "+in.readLine());
                
                // Restores defaults before the specific settings below, so the name, password,
                // UART and bind values are applied after the reset.
                out.println("AT+ORGL");
                System.out.println("AT+ORGL: "+in.readLine());
                
                // Sets role 1 before binding, so the bind address is set on a module already in
                // that role.
                out.println("AT+ROLE=1");
                System.out.println("AT+ROLE=1: "+in.readLine());
                
                out.println("AT+NAME=" + at_name);
                System.out.println("AT+NAME="+at_name+": "+in.readLine());
                
                // The password is sent wrapped in double quotes; the printed echo uses single
                // quotes only for display.
                out.println("AT+PSWD=\"" + at_pswd + "\"");
                System.out.println("AT+PSWD='"+at_pswd+"': "+in.readLine());
                
                out.println("AT+UART=" + at_uart);
                System.out.println("AT+UART="+at_uart+": "+in.readLine());
                
                out.println("AT+BIND=" + at_bind);
                System.out.println("AT+BIND="+at_bind+": "+in.readLine());
                
                // Reset comes last so the module restarts with all settings given above.
                out.println("AT+RESET");
                System.out.println("AT+RESET: "+in.readLine());
                    
            } catch (UnknownHostException ex) {
                // Unlike the pairing step, a failure here does not return, so the enable step is
                // still attempted.
                System.out.println(ex);
            } catch (IOException ex) {
                System.out.println(ex);
            }
            
            // Waits one second after the reset before requesting that Bluetooth be enabled.
            Thread.sleep(1000);
            
            try (Socket socket = new Socket(hostname, port)) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println("Config Bluetooth Enabled");
                    
            } catch (UnknownHostException ex) {
                System.out.println(ex);
                return;
            } catch (IOException ex) {
                System.out.println(ex);
                return;
            }
            
            // Printed only when the enable line was sent without an exception.
            System.out.println("Config Bluetooth Enabled OK");
        } catch (Exception ex) {
            Logger.getLogger(CcommandsBT.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Writes the encrypted "close" to the file and sleeps one second.
     */
    private void liberar(String file) throws Exception{
        escribir(file,"close");
        Thread.sleep(1000);
    }

    /**
     * Replaces the file content with the encrypted value.
     */
    private void escribir(String file, String val) throws IOException, Exception {
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(enc.encrypt(val));
        }
    }

    /**
     * Returns the stored first line or an empty string, creating a missing file and blanking it
     * after a read.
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
