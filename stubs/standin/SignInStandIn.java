// Stand-in for the sign-in service: its login page signs a user in as a trial user (role "user", daily push quota).
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

/**
 * GET {base}sessions/new?hardware_id=…&hardware_type=android&registration_id=… answers the login form;
 * POST {base}sessions signs the user in (a new e-mail address opens an account with a trial of
 * TRIAL_DAYS from that moment; a known one must give its password) and redirects to
 * {base}sessions/signed_in carrying the session, the role, the daily quota, the pushes left today, the
 * trial end (ms) and the ad frequency (s). A trial's end never moves.
 */
public class SignInStandIn extends NanoHTTPD {
    public static final int TRIAL_DAYS = 14;
    public static final int DAILY_PUSHES = 5;
    public static final int AD_FREQUENCY_SECONDS = 30;

    private static class Account {
        final String password;
        final long trialExpiry;
        long day;
        int pushes;

        Account(String password, long trialExpiry) {
            this.password = password;
            this.trialExpiry = trialExpiry;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();

    public SignInStandIn(int port) {
        super("127.0.0.1", port);
    }

    /** The base URL the app takes as its reviewer.signin.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/v1/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (session.getMethod() == Method.GET && path.equals("/v1/sessions/new")) {
            return form(session.getParms().get("hardware_id"), "");
        }
        if (session.getMethod() == Method.POST && path.equals("/v1/sessions")) {
            try {
                session.parseBody(new HashMap<>());
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
            return signIn(session.getParms());
        }
        if (session.getMethod() == Method.GET && path.equals("/v1/sessions/signed_in")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body><p>Signed in.</p></body></html>");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private Response form(String hardwareId, String error) {
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body><form method=\"post\" action=\"/v1/sessions\">"
                + "<p>" + error + "</p>"
                + "<input type=\"hidden\" name=\"hardware_id\" value=\"" + (hardwareId == null ? "" : hardwareId) + "\">"
                + "<input type=\"email\" name=\"email\" placeholder=\"E-mail\">"
                + "<input type=\"password\" name=\"password\" placeholder=\"Password\">"
                + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
    }

    private Response signIn(Map<String, String> form) {
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return form(form.get("hardware_id"), "Please enter your e-mail address and password.");
        }
        Account account = accounts.computeIfAbsent(email, e -> new Account(password,
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(TRIAL_DAYS)));
        if (!account.password.equals(password)) {
            return form(form.get("hardware_id"), "Wrong e-mail address or password.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, MIME_HTML, "");
        redirect.addHeader("Location", baseUrl() + "sessions/signed_in?session_token=" + token
                + "&session_token_key=session_token&role=user&mib_count=" + DAILY_PUSHES
                + "&pushes_left=" + pushesLeft(account) + "&trial_expiry=" + account.trialExpiry
                + "&ad_frequency=" + AD_FREQUENCY_SECONDS);
        return redirect;
    }

    private static synchronized int pushesLeft(Account account) {
        return account.day == today() ? Math.max(0, DAILY_PUSHES - account.pushes) : DAILY_PUSHES;
    }

    private static long today() {
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
    }

    /**
     * Counts a push of the session's user (clearCount: the app's first push of its day). False for a
     * session this service did not issue.
     */
    public boolean countPush(String sessionToken, boolean clearCount) {
        Account account = sessionToken == null ? null : sessions.get(sessionToken);
        if (account == null) return false;
        synchronized (SignInStandIn.class) {
            if (clearCount || account.day != today()) {
                account.day = today();
                account.pushes = 0;
            }
            account.pushes++;
        }
        return true;
    }
}
