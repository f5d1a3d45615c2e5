package stubs;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Starts and stops the stand-ins for the servers the app names (see stubs/hosts, which the JVM
 * reads through -Djdk.net.hosts.file): HttpStub on 127.0.0.1:80, SharingStub on 127.0.0.1:443
 * (HTTPS) and FtpStub on 127.0.0.1:21, all serving the files under one root folder.
 * start runs once per JVM; later calls do nothing.
 */
public class Servers {

    private static HttpServer http;
    private static HttpServer sharing;
    private static FtpServer ftp;

    public static synchronized void start(File root) throws Exception {
        if (http != null) return;
        http = HttpStub.start(root);
        sharing = SharingStub.start();
        ftp = FtpStub.start(root);
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        sharing.stop(0);
        ((ExecutorService) http.getExecutor()).shutdown();
        ((ExecutorService) sharing.getExecutor()).shutdown();
        ftp.stop();
        http = null;
    }

    /** Runs the stand-ins on the root folder given as the only argument, until the JVM ends. */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
    }
}
