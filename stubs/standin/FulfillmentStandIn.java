// Stand-in for the fulfillment backend on this machine: serves the app config and keeps the push ids registered with it.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class FulfillmentStandIn extends NanoHTTPD {

    private final List<String> registeredIds = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1; port 0 takes a free one (see getListeningPort). */
    public FulfillmentStandIn(int port) {
        super("127.0.0.1", port);
    }

    public List<String> getRegisteredIds() {
        return registeredIds;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.POST) {
            try {
                session.parseBody(new HashMap<>()); // read whole, so the kept-alive connection stays usable
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
            }
        }
        if (session.getMethod() == Method.GET && "/config".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{}");
        }
        if (session.getMethod() == Method.POST && "/gcm".equals(session.getUri())) {
            String id = session.getParms().get("gcm_id");
            if (id == null || id.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No gcm_id.");
            }
            registeredIds.add(id);
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }
}
