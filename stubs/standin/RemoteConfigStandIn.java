// Stand-in for Firebase's servers: Firebase Installations (creates installations, issues their auth tokens) and Remote Config (fetch).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

/**
 * POST /v1/projects/{project}/installations creates an installation: a new installation id, a refresh
 * token and an auth token (valid a week) that this server issued; POST
 * /v1/projects/{number}/namespaces/{namespace}:fetch with such an auth token (header
 * X-Goog-Firebase-Installations-Auth) answers the parameters this server was started with as entries
 * (state UPDATE; no parameters: state NO_TEMPLATE), with any other token 401.
 */
public class RemoteConfigStandIn extends NanoHTTPD {
    /** The loopback port the two Firebase hosts go to while a stand-in runs (see startRouted). */
    public static final String PORT_PROPERTY = "firebase.standin.port";
    private static final List<String> HOSTS =
            List.of("firebaseinstallations.googleapis.com", "firebaseremoteconfig.googleapis.com");
    private static final Pattern INSTALLATIONS = Pattern.compile("/v1/projects/([^/]+)/installations");
    private static final Pattern FETCH = Pattern.compile("/v1/projects/[^/]+/namespaces/[^/]+:fetch");

    private final Map<String, String> parameters;
    private final Set<String> authTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public RemoteConfigStandIn(int port, Map<String, String> parameters) {
        super("127.0.0.1", port);
        this.parameters = parameters;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // read whole (the installation request comes gzipped), so the kept-alive connection stays usable
            new DataInputStream(session.getInputStream())
                    .readFully(new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))]);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }
        Matcher installations = INSTALLATIONS.matcher(session.getUri());
        if (session.getMethod() == Method.POST && installations.matches()) {
            String fid = newId(16);
            String authToken = newId(32);
            authTokens.add(authToken);
            return json(Map.of("name", "projects/" + installations.group(1) + "/installations/" + fid, "fid", fid,
                    "refreshToken", newId(32), "authToken", Map.of("token", authToken, "expiresIn", "604800s")));
        }
        if (session.getMethod() == Method.POST && FETCH.matcher(session.getUri()).matches()) {
            if (!authTokens.contains(session.getHeaders().get("x-goog-firebase-installations-auth"))) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unknown installation auth token.");
            }
            return json(parameters.isEmpty() ? Map.of("state", "NO_TEMPLATE")
                    : Map.of("state", "UPDATE", "entries", parameters));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private String newId(int bytes) {
        byte[] id = new byte[bytes];
        random.nextBytes(id);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    }

    private Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(body));
    }

    @Override
    public void stop() {
        super.stop();
        System.clearProperty(PORT_PROPERTY);
    }

    /**
     * Starts a stand-in with these parameters on a free loopback port and, while it runs, sends https
     * requests to the two Firebase hosts to it over plain http. The JVM's https handler that does this is
     * set once (marked by a system property, as Robolectric loads this class anew in each sandbox) and
     * leaves every other URL to the JDK's own https handler.
     */
    public static RemoteConfigStandIn startRouted(Map<String, String> parameters) throws IOException {
        RemoteConfigStandIn standIn = new RemoteConfigStandIn(0, parameters);
        standIn.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        if (System.getProperty("firebase.standin.routed") == null) {
            URL jdkHttps = new URL("https://localhost/"); // made before the factory: holds the JDK's handler
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    return port != null && HOSTS.contains(url.getHost())
                            ? new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection()
                            : new URL(jdkHttps, url.toExternalForm()).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return new URL(jdkHttps, url.toExternalForm()).openConnection(proxy);
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
            System.setProperty("firebase.standin.routed", "true");
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(standIn.getListeningPort()));
        return standIn;
    }
}
