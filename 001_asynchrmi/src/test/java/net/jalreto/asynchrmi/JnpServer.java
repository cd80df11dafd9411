package net.jalreto.asynchrmi;

import java.net.ServerSocket;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * JBoss's JNP naming server, started once in the test JVM on a free loopback port.
 */
public class JnpServer {
    private static int port;

    public static synchronized int port() throws Exception {
        if (port == 0) {
            // The naming server's RMI stub then points at loopback, where it listens.
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
            System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
            System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
            NamingBeanImpl naming = new NamingBeanImpl();
            naming.start();
            Main main = new Main();
            main.setNamingInfo(naming);
            main.setBindAddress("127.0.0.1");
            main.setRmiBindAddress("127.0.0.1");
            try (ServerSocket free = new ServerSocket(0)) {
                main.setPort(free.getLocalPort());
            }
            main.start();
            port = main.getPort();
        }
        return port;
    }
}
