package net.jalreto.asynchrmi.jndi;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import net.jalreto.asynchrmi.JnpServer;
import net.jalreto.asynchrmi.RMICallback;
import net.jalreto.asynchrmi.RMITask;
import net.jalreto.asynchrmi.RMITaskConfigurator;
import net.jalreto.asynchrmi.RMITaskRunner;

public class JndiLookupConfiguratorTest {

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

		@Override
		public String execute() throws Exception {
			return service.upper("word");
		}
	}

	static class UnboundTask extends RMITask<String> {
		@JndiLookup("missing")
		private Upper service;

		@Override
		public String execute() {
			return "ran";
		}
	}

	private static final UpperService SERVICE = new UpperService();
	private static RMITaskRunner runner;

	@BeforeClass
	public static void bindService() throws Exception {
		runner = new RMITaskRunner("localhost:" + JnpServer.port());
		runner.addConfigurator(new JndiLookupConfigurator());
		Remote stub = UnicastRemoteObject.exportObject(SERVICE, 0, null,
				port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
		new InitialContext().rebind("upper", stub);
	}

	@Test
	public void annotatedFieldsAreLookedUpInTheTasksContext() throws Exception {
		assertEquals("WORD", runner.execute("alice", "secret", new UpperTask()).get());
	}

	@Test
	public void anUnboundNameReachesTheCallbackAsConfigurationException() throws Exception {
		final Throwable[] failure = new Throwable[1];
		assertNull(runner.execute("alice", "secret", new UnboundTask(), new RMICallback<String>() {
			@Override
			public void completed(String result) {}

			@Override
			public void failed(Throwable exception) {
				failure[0] = exception;
			}
		}).get());
		assertTrue(failure[0] instanceof RMITaskConfigurator.ConfigurationException);
	}
}
