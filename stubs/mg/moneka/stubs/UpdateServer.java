package mg.moneka.stubs;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the update server https://app-updates.example, which can't be had here: HTTPS on
 * 127.0.0.1:443 with its own certificate for app-updates.example. GET /version.json (whatever the
 * query) answers the body or the error status that a test gives; anything else answers 404. The
 * JVM reaches it through stubs/hosts (jdk.net.hosts.file in pom.xml); trust() is the client's side.
 */
public final class UpdateServer implements AutoCloseable {

    private final HeldCertificate cert = new HeldCertificate.Builder()
            .addSubjectAlternativeName("app-updates.example").build();
    private final MockWebServer server = new MockWebServer();
    private volatile String body = "";
    private volatile int status = 200;

    public UpdateServer() throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                if (!"GET".equals(r.getMethod()) || !"/version.json".equals(r.getRequestUrl().encodedPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                return status == 200 ? new MockResponse().setBody(body) : new MockResponse().setResponseCode(status);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Serves this version.json from now on. */
    public void serve(String json) { body = json; status = 200; }

    /** Answers version.json with this error status from now on. */
    public void fail(int code) { status = code; }

    /** The requests received so far, oldest first. */
    public RecordedRequest takeRequest() throws InterruptedException { return server.takeRequest(); }

    public int requestCount() { return server.getRequestCount(); }

    /** A socket factory that trusts this server's certificate. */
    public SSLSocketFactory trust() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory();
    }

    @Override public void close() throws IOException { server.shutdown(); }
}
