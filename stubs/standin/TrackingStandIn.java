// Stand-in for the tracking server: takes the app's events for sessions the sign-in stand-in issued and tells the ad frequency.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import fi.iki.elonen.NanoHTTPD;

/**
 * POST {base}reviewer_events with xmlRequest=&lt;useraction&gt;… answers statuscode 200 when the
 * sessionToken is one the sign-in service issued (the push is counted) and 401 otherwise;
 * GET {base}get_ad_frequency with a well-formed xmlRequest in its query answers the frequency
 * this server was started with.
 */
public class TrackingStandIn extends NanoHTTPD {
    public final SignInStandIn signIn;
    private final int adFrequency;

    public TrackingStandIn(int port, SignInStandIn signIn, int adFrequency) {
        super("127.0.0.1", port);
        this.signIn = signIn;
        this.adFrequency = adFrequency;
    }

    /** The base URL the app takes as its reviewer.tracking.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/v1/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (session.getMethod() == Method.POST && path.equals("/v1/reviewer_events")) {
            try {
                session.parseBody(new HashMap<>());
                String xml = session.getParms().get("xmlRequest");
                Document event = parse(xml);
                String token = event.getElementsByTagName("sessionToken").item(0).getTextContent();
                boolean clear = Boolean.parseBoolean(event.getElementsByTagName("clearMibCount").item(0).getTextContent());
                return signIn.countPush(token, clear)
                        ? xml("<statuscode>200</statuscode><status>success</status><message>Event registered</message>")
                        : xml("<statuscode>401</statuscode><status>error</status><message>Session not valid</message>");
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
            }
        }
        if (session.getMethod() == Method.GET && path.equals("/v1/get_ad_frequency")) {
            try {
                // The app encodes "xmlRequest=<xml>" as a whole into the query.
                String query = URLDecoder.decode(session.getQueryParameterString(), "UTF-8");
                parse(query.substring(query.indexOf('=') + 1));
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
            }
            return xml("<frequency>" + adFrequency + "</frequency>");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml",
                "<?xml version='1.0' encoding='utf-8'?><response>" + body + "</response>");
    }

    /**
     * Starts both stand-ins on free loopback ports and points the app at them (system properties
     * reviewer.signin.url and reviewer.tracking.url). Returns the tracking stand-in.
     */
    public static TrackingStandIn startBoth(int adFrequency) throws IOException {
        SignInStandIn signIn = new SignInStandIn(0);
        signIn.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        TrackingStandIn tracking = new TrackingStandIn(0, signIn, adFrequency);
        tracking.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty("reviewer.signin.url", signIn.baseUrl());
        System.setProperty("reviewer.tracking.url", tracking.baseUrl());
        return tracking;
    }
}
