package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import bookstore.BookstoreServer;

/**
 * Each test starts from an empty database with no dialog left open (the data classes keep one
 * instance each); {@link #bookstore()} also starts the stand-in bookstore and points the app at it
 * until the test ends.
 */
public class FreshApp extends ExternalResource {

	private BookstoreServer server;

	@Override
	protected void before() {
		// Static singletons outlive a test, so nulling them makes the next getter build a fresh
		// database and manager.
		ReflectionHelpers.setStaticField(BookDataManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(ProgressHelper.class, "dialog", null);
	}

	@Override
	protected void after() {
		// Cleared so a later test without a server does not send requests to one that has stopped.
		BookstoreClient.serverUrl = null;
		if (server != null) {
			server.stop();
		}
	}

	public BookstoreServer bookstore() throws IOException {
		server = new BookstoreServer(new File("stubs/bookstore"));
		// Port 0 lets the OS pick a free port; getUrl reads the port actually bound.
		server.start(0);
		BookstoreClient.serverUrl = server.getUrl();
		return server;
	}

	/** Runs the main looper 10 ms at a time until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The check comes before each wait, so a condition that already holds returns without
			// running the looper.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
