/*
 * Checks that JndiLookupConfigurator fills @JndiLookup fields from the task's own naming context
 * before execute runs, and that a name with nothing bound fails the task with a
 * ConfigurationException delivered to the callback.
 */
package net.jalreto.asynchrmi.jndi;

import static org.junit.Assert.*;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import net.jalreto.asynchrmi.JnpServer;
import net.jalreto.asynchrmi.RMICallback;
import net.jalreto.asynchrmi.RMITask;
import net.jalreto.asynchrmi.RMITaskConfigurator;
import net.jalreto.asynchrmi.RMITaskRunner;

public class JndiLookupConfiguratorTest {

	static class GreetingTask extends RMITask<String> {
		@JndiLookup("greeting")
		private String greeting;

		@Override
		public String execute() {
			return greeting;
		}
	}

	/**
	 * "missing" is never bound, so configuration fails even though execute itself would succeed.
	 */
	static class UnboundTask extends RMITask<String> {
		@JndiLookup("missing")
		private String missing;

		@Override
		public String execute() {
			return "ran";
		}
	}

	private static RMITaskRunner runner;

	@BeforeClass
	public static void bindGreeting() throws Exception {
		runner = new RMITaskRunner("localhost:" + JnpServer.port());
		runner.addConfigurator(new JndiLookupConfigurator());
		// rebind, because another test class in the same JVM binds "greeting" on the same server.
		new InitialContext().rebind("greeting", "hello");
	}

	@Test
	public void annotatedFieldsAreLookedUpInTheTasksContext() throws Exception {
		assertEquals("hello", runner.execute("alice", "secret", new GreetingTask()).get());
	}

	@Test
	public void anUnboundNameReachesTheCallbackAsConfigurationException() throws Exception {
		final Throwable[] failure = new Throwable[1];
		// With a callback, the Future yields null and the failure reaches only failed, so the
		// exception is captured in the array for the check below.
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
