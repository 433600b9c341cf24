// Test helper: runs the back-end replacement (stubs/backend) in-process on port 80 with freshly seeded state.
package smart;

import backend.Server;
import backend.State;
import org.junit.rules.ExternalResource;

/** Use as @Rule / @ClassRule, or call start() and stop() directly. */
public class TestServer extends ExternalResource {
    public static Server server;

    /**
     * Seeds from the default seed file, whose path is resolved against the working directory.
     */
    public static Server start() throws Exception {
        return start(Server.read(Server.SEED));
    }

    public static Server start(String seedXml) throws Exception {
        // Stopping the previous server first frees port 80, so the new bind does not fail on a
        // server from an earlier call.
        stop();
        return server = Server.start(80, seedXml);
    }

    /**
     * Needs a prior start(), because after stop() the field is null.
     */
    public static State state() {
        return server.state;
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }
}
