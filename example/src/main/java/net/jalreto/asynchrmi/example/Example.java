/*
 * Runs a demo host and client in one JVM. It starts a JNP naming server on loopback, exports an
 * UpperService over RMI and binds its stub as "upper", then drives an RMITaskRunner with a
 * JndiLookupConfigurator on behalf of the given user. It runs three things in turn: a single task
 * whose @JndiLookup field receives the stub, a task whose lookup name is unbound, with a callback
 * that prints whichever outcome it gets, and a chain in which AppendTask stages upper-case each
 * word and JoinTask joins the answers.
 */
package net.jalreto.asynchrmi.example;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.naming.InitialContext;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

import net.jalreto.asynchrmi.ChainResult;
import net.jalreto.asynchrmi.ChainableRMITask;
import net.jalreto.asynchrmi.RMICallback;
import net.jalreto.asynchrmi.RMITask;
import net.jalreto.asynchrmi.RMITaskRunner;
import net.jalreto.asynchrmi.jndi.JndiLookup;
import net.jalreto.asynchrmi.jndi.JndiLookupConfigurator;

/**
 * Arguments: USER PASSWORD WORD... Starts JBoss's JNP naming server on loopback (port: system
 * property jnp.port, default 1099) with an upper-casing service bound as "upper", then uses the
 * library on the words as a caller would.
 */
public class Example {

    public interface Upper extends Remote {
        String upper(String word) throws RemoteException;
    }

    static class UpperService implements Upper {
        @Override
        public String upper(String word) {
            return word.toUpperCase();
        }
    }

    static class UpperTask extends RMITask<String> {
        @JndiLookup("upper")
        private Upper service;
        private final String word;

        UpperTask(String word) { this.word = word; }

        @Override
        public String execute() throws Exception {
            return service.upper(word);
        }
    }

    static class UnboundTask extends RMITask<String> {
        @JndiLookup("not/bound")
        private Upper service;

        @Override
        public String execute() throws Exception {
            return service.upper("never");
        }
    }

    /** Stage one: appends the service's answer for its word under "answers". */
    static class AppendTask extends ChainableRMITask<Void> {
        @JndiLookup("upper")
        private Upper service;
        private final String word;

        AppendTask(String word) { this.word = word; }

        @Override
        public void execute(ChainResult holder) throws Exception {
            holder.append("answers", service.upper(word));
        }
    }

    /** Stage two: joins the answers, in the order stage one gave them, into "line". */
    static class JoinTask extends ChainableRMITask<Void> {
        @Override
        public void execute(ChainResult holder) {
            holder.put("line", String.join(" ", holder.getList(String.class, "answers")));
        }
    }

    public static void main(String[] args) throws Exception {
        // At least one word must follow the user and password; otherwise the program exits with
        // status 2.
        if (args.length < 3) {
            System.err.println("usage: USER PASSWORD WORD...");
            System.exit(2);
        }
        // Integer.getInteger falls back to 1099 when the property is missing or is not a valid
        // integer.
        int port = Integer.getInteger("jnp.port", 1099);

        // The host's part: the naming server and the service, both on loopback.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.start();
        Main server = new Main();
        server.setNamingInfo(naming);
        server.setBindAddress("127.0.0.1");
        server.setRmiBindAddress("127.0.0.1");
        server.setPort(port);
        server.start();
        UpperService service = new UpperService();
        // Exports the service on an anonymous port (0), using a server socket factory that listens
        // only on the loopback address. The returned stub is what gets bound, so tasks reach the
        // service through RMI calls.
        new InitialContext().bind("upper", UnicastRemoteObject.exportObject(service, 0, null,
                p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress())));

        RMITaskRunner runner = new RMITaskRunner("localhost:" + port);
        runner.addConfigurator(new JndiLookupConfigurator());
        RMITaskRunner.UserView user = runner.userView(args[0], args[1]);
        try {
            // get blocks until the task finishes, so each line of output appears in order.
            System.out.println(args[2] + " -> " + user.execute(new UpperTask(args[2])).get());

            // get waits for the callback's outcome before the chain starts.
            user.execute(new UnboundTask(), new RMICallback<String>() {
                @Override
                public void completed(String result) {
                    System.out.println("not/bound -> " + result);
                }

                @Override
                public void failed(Throwable exception) {
                    System.out.println("not/bound failed: " + exception);
                }
            }).get();

            // One AppendTask for each word from args[2] on, all in the first stage. The array is
            // raw because Java cannot create an array of a generic type.
            ChainableRMITask[] stageOne = new ChainableRMITask[args.length - 2];
            for (int i = 2; i < args.length; i++)
                stageOne[i - 2] = new AppendTask(args[i]);
            ChainResult result = user.chain(stageOne).then(new JoinTask()).activate().get();
            System.out.println("joined: " + result.getUnique("line"));
        } finally {
            // The runner is shut down first, so no task is still calling the service when it is
            // unexported. Passing true to unexportObject removes the service even if calls are in
            // progress.
            runner.shutdown();
            UnicastRemoteObject.unexportObject(service, true);
            server.stop();
            naming.stop();
        }
    }
}
