/*
 * Drives the gate under Robolectric and checks what it shows and does in three network settings:
 * nothing listening, a socket that takes the connection but never answers, and a running
 * PanelServer on port 8787. Each test starts activities through start(), which records their
 * controllers so tearDown can destroy them and stop any panel. The gate's network work runs on
 * worker threads that post back to the main looper, so tests poll with waitFor, which idles that
 * looper and sleeps between checks. Views are found by walking the content tree in order, so
 * fields 0 to 2 are provider, login and password, and the last two plain TextViews are the message
 * and MAC lines.
 */
package com.velderel.prime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.solbevex.stablf.auth.YouTubeGateActivity;

import panel.PanelServer;

/** The gate's jobs, run through YouTubeGateActivity as Android starts it, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    /**
     * Every controller made by start(); a test that destroys one itself removes it first, so
     * tearDown does not destroy it a second time.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set only by tests that need an answering panel; stays null otherwise, so tearDown skips it.
     */
    private PanelServer panel;

    @After public void tearDown() {
        for (ActivityController<?> controller : started) controller.destroy();
        if (panel != null) panel.stop();
    }

    /**
     * The qualifiers give a 1920 by 1080 dp television configuration, which sets the width used in
     * the padding check below.
     */
    @Test @Config(qualifiers = "w1920dp-h1080dp-television")
    public void startShowsTheGateWhileTheFirstCheckRuns() throws Exception {
        // A panel that takes the connection but never answers keeps the first check running.
        try (ServerSocket silent = new ServerSocket(8787)) {
            // The ServerSocket never calls accept(), but the OS backlog still completes the
            // connection, so the request is sent and the read waits on Backend's 10 second read
            // timeout while this block runs.
            YouTubeGateActivity activity = start();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertEquals(org.solbevex.stablf.R.drawable.icon, activity.getApplicationInfo().icon);
            assertEquals("YouTube", texts(activity).get(0).getText().toString());
            List<EditText> fields = fields(activity);
            assertEquals("Provedor", fields.get(0).getHint().toString());
            assertEquals("Login", fields.get(1).getHint().toString());
            assertEquals("Senha", fields.get(2).getHint().toString());
            // While the first check runs, every field is disabled and the button shows a waiting
            // label.
            for (EditText field : fields) assertFalse(field.isEnabled());
            assertEquals("Aguarde…", button(activity).getText().toString());
            assertEquals("Verificando seu acesso…", message(activity));
            // Five colon-joined pairs and a sixth, the shape Backend.mac() gives from the first 12
            // hex digits of the id.
            assertTrue(last(texts(activity)).matches("MAC: ([0-9A-F]{2}:){5}[0-9A-F]{2}"));
            // Two steps up from the first field reach the container whose padding must be at least
            // a twentieth of the 1920 width, 96.
            View content = (View) fields.get(0).getParent().getParent();
            assertTrue(content.getPaddingLeft() >= 1920 / 20);
            // Destroyed while the silent socket is still open, and taken out of started so
            // tearDown leaves it alone.
            started.remove(0).destroy();
        }
    }

    @Test public void deviceIdIsMadeOnceAndGivesTheMacLine() {
        // The same preferences file the gate keeps the id in, so the test reads exactly what the
        // gate stored.
        SharedPreferences device = RuntimeEnvironment.getApplication().getSharedPreferences("prime_gate_device", Activity.MODE_PRIVATE);
        start();
        String made = device.getString("id", "");
        // 32 lowercase hex characters; the MAC line uses only the first 12.
        assertTrue(made.matches("[a-f0-9]{32}"));
        // A second start must reuse the stored id, not make a new one.
        start();
        assertEquals(made, device.getString("id", ""));
        // Worked example: the first 12 characters 0123456789ab are upper-cased and paired, giving
        // 01:23:45:67:89:AB.
        device.edit().putString("id", "0123456789abcdef0123456789abcdef").commit();
        assertEquals("MAC: 01:23:45:67:89:AB", last(texts(start())));
    }

    @Test public void unreachablePanelLeavesTheGateOpenWithItsOwnText() {
        // No panel and no socket is opened here, so the first check gets no answer and ends as a
        // Failure with code "network".
        YouTubeGateActivity activity = start();
        assertTrue(waitFor(() -> fields(activity).get(0).isEnabled()));
        assertEquals("Não foi possível verificar o acesso.", message(activity));
        type(activity, "1", "demo", "senha123");
        button(activity).performClick();
        // The login attempt fails the same way, and the gate shows a connection text that differs
        // from the first-check text.
        assertTrue(waitFor(() -> message(activity).equals("Não foi possível entrar. Confira sua conexão.")));
        // The fields are enabled again after the failure so the user can retry.
        assertTrue(fields(activity).get(2).isEnabled());
    }

    @Test public void withoutSessionTheGateAsksAndRefusesWrongOrMissingCredentials() throws Exception {
        // Each Robolectric test gets fresh preferences, so no token is stored and boot answers
        // authenticated false.
        panel = new PanelServer(8787);
        YouTubeGateActivity activity = start();
        List<EditText> fields = fields(activity);
        assertTrue(waitFor(() -> fields.get(0).isEnabled()));
        assertEquals("Entre com Provedor, Login e Senha da sua revenda.", message(activity));
        // Focus starts on the provider field, and the down direction walks field to field and then
        // to the button.
        assertTrue(fields.get(0).isFocused());
        assertSame(fields.get(1), fields.get(0).focusSearch(View.FOCUS_DOWN));
        assertSame(fields.get(2), fields.get(1).focusSearch(View.FOCUS_DOWN));
        assertSame(button(activity), fields.get(2).focusSearch(View.FOCUS_DOWN));

        // The empty password is caught without a request: the message is asserted at once, with no
        // waitFor.
        type(activity, "1", "demo", "");
        button(activity).performClick();
        assertEquals("Preencha Provedor, Login e Senha.", message(activity));
        assertEquals("Entrar", button(activity).getText().toString());

        fields.get(2).setText("errada");
        // The done action on the password field submits like the button, and the "Validando" text
        // is set before the reply arrives.
        fields.get(2).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Validando no painel…", message(activity));
        // PanelServer answers a wrong password with status 401, code "credentials" and this
        // message; Backend.call carries the message in its Failure and the gate shows it.
        assertTrue(waitFor(() -> message(activity).equals("Login ou senha incorretos.")));
        assertTrue(fields.get(0).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test public void acceptedLoginOpensTheInnerAppAndTheNextStartPassesStraightThrough() throws Exception {
        panel = new PanelServer(8787);
        YouTubeGateActivity activity = start();
        List<EditText> fields = fields(activity);
        assertTrue(waitFor(() -> fields.get(0).isEnabled()));
        type(activity, "1", "demo", "senha123");
        button(activity).performClick();
        // On acceptance the gate finishes itself, and Backend.call has already saved the token
        // from the reply.
        assertTrue(waitFor(activity::isFinishing));
        assertEquals("", fields.get(2).getText().toString());
        assertTrue(fields(activity).isEmpty());
        assertOpensTheInnerApp(activity);

        // The provider id is kept in the device preferences, not in the session file SecureStore
        // uses.
        assertEquals("1", activity.getSharedPreferences("prime_gate_device", Activity.MODE_PRIVATE).getString("provider", ""));
        // The saved token goes out as a Bearer header, and since the stored id keeps
        // X-Installation unchanged, PanelServer's boot answers authenticated true, so this start
        // finishes without showing fields.
        YouTubeGateActivity again = start();
        assertTrue(waitFor(again::isFinishing));
        assertOpensTheInnerApp(again);
    }

    @Test public void providerIdBringsItsBranding() throws Exception {
        panel = new PanelServer(8787);
        // A remembered provider is restored at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("prime_gate_device", Activity.MODE_PRIVATE)
            .edit().putString("provider", "1").commit();
        YouTubeGateActivity activity = start();
        EditText provider = fields(activity).get(0);
        assertEquals("1", provider.getText().toString());
        // In tree order, WebView 0 is the background and WebView 1 the icon.
        List<WebView> images = views(activity, WebView.class);
        // Before any branding arrives the icon view already shows an embedded PNG; it is kept to
        // check that it is restored later.
        String icon = shown(images.get(1));
        assertTrue(icon.contains("src='data:image/png;base64,"));
        String logo = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/panel/logo.png")));
        String background = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/panel/background.png")));
        // Branded once both views embed the exact base64 of the files PanelServer serves; the
        // closing quote makes a mere prefix match fail.
        BooleanSupplier branded = () -> shown(images.get(1)).contains("base64," + logo + "'")
            && shown(images.get(0)).contains("base64," + background + "'");
        // Moves the main looper clock ahead so tasks the gate posted with a delay of up to 600 ms
        // run before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(waitFor(branded));

        // Any change to the id drops the branding at once, back to the default icon and an
        // about:blank background, before any answer.
        provider.setText("01");
        assertEquals(icon, shown(images.get(1)));
        assertEquals("about:blank", shadowOf(images.get(0)).getLastLoadedUrl());

        // Typing the id back gives the default icon at first, and the branding returns only after
        // the delay.
        provider.setText("1");
        assertEquals(icon, shown(images.get(1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(waitFor(branded));
    }

    @Test public void persistentGateReturnsOnlyWhenThePanelDropsTheSession() throws Exception {
        panel = new PanelServer(8787);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger approvals = new AtomicInteger();
        // The gate built over a plain Activity; each approval adds one to the counter.
        SharedPanelGate gate = new SharedPanelGate(host, "YouTube", approvals::incrementAndGet, true);
        assertTrue(waitFor(() -> fields(host).get(0).isEnabled()));
        type(host, "1", "demo", "senha123");
        button(host).performClick();
        assertTrue(waitFor(() -> approvals.get() == 1));
        assertTrue(fields(host).isEmpty());

        // With the panel stopped, five minutes of looper time let any timed checks run; they get
        // no answer, and the fields must stay away for the whole five-second wait.
        panel.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(waitFor(() -> !fields(host).isEmpty()));

        // A restarted panel has forgotten every token.
        panel = new PanelServer(8787);
        // The new server starts with an empty session map, so the stored token is refused with
        // status 401 and code "session", whose message is asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(waitFor(() -> !fields(host).isEmpty()));
        assertEquals("Sessão encerrada. Entre novamente.", message(host));
        assertTrue(fields(host).get(0).isEnabled());
        // This gate is not in started, so tearDown would not stop it.
        gate.stop();
    }

    @Test public void stopLeavesTheViewsAlone() throws Exception {
        YouTubeGateActivity activity;
        List<WebView> images;
        String logo;
        try (ServerSocket silent = new ServerSocket(8787)) {
            activity = start();
            images = views(activity, WebView.class);
            fields(activity).get(0).setText("1");
            logo = shown(images.get(1));
            // Destroyed while the first check and the preview lookup are still waiting on the
            // silent socket.
            started.remove(0).destroy();
        }
        // Closing the silent panel fails the first check only now, after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After destroy neither the message nor the icon may change during the whole wait, even
        // though the check has failed and the preview delay has passed.
        assertFalse(waitFor(() -> !message(activity).equals("Verificando seu acesso…") || !shown(images.get(1)).equals(logo)));
        // Destroying the activity must destroy both WebViews.
        assertTrue(shadowOf(images.get(0)).wasDestroyCalled());
        assertTrue(shadowOf(images.get(1)).wasDestroyCalled());
    }

    private YouTubeGateActivity start() {
        // setup() takes the activity through create, start and resume, as Android starts it.
        ActivityController<YouTubeGateActivity> controller = Robolectric.buildActivity(YouTubeGateActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Runs what the workers posted until the condition holds, for five seconds at most. */
    private static boolean waitFor(BooleanSupplier condition) {
        // 250 rounds of 20 ms sleep is about five seconds; the sleep gives the workers time to
        // post, and idle() runs what they posted.
        for (int round = 0; round < 250; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        return false;
    }

    private static void assertOpensTheInnerApp(Activity activity) {
        Intent inner = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("org.solbevex.stablf", "com.liskovsoft.smartyoutubetv2.tv.ui.main.SplashActivity"),
            inner.getComponent());
        // A non-null result shows the manifest declares that component, so the intent can really
        // start it.
        assertNotNull(activity.getPackageManager().resolveActivity(inner, 0));
    }

    private static void type(Activity activity, String... values) {
        for (int index = 0; index < values.length; index++) fields(activity).get(index).setText(values[index]);
    }

    private static String shown(WebView view) {
        // An empty string when loadDataWithBaseURL was never called, so comparisons work before
        // any content is shown.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static List<EditText> fields(Activity activity) {
        return views(activity, EditText.class);
    }

    private static Button button(Activity activity) {
        return views(activity, Button.class).get(0);
    }

    private static List<TextView> texts(Activity activity) {
        return views(activity, TextView.class);
    }

    /** The message line stands just above the MAC line. */
    private static String message(Activity activity) {
        List<TextView> texts = texts(activity);
        // Second from the end, because the MAC line is always the last plain TextView.
        return texts.get(texts.size() - 2).getText().toString();
    }

    private static String last(List<TextView> texts) {
        return texts.get(texts.size() - 1).getText().toString();
    }

    /** The views of exactly this class over the activity's content, in the order they were added. */
    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The pending list works as a stack: children are inserted at the front in reverse order,
        // giving a depth-first walk in child order; for a group with children A and B, A comes out
        // next.
        List<View> pending = new ArrayList<>(List.of(activity.findViewById(android.R.id.content)));
        while (!pending.isEmpty()) {
            View view = pending.remove(0);
            // An exact class match, so texts() excludes EditText and Button, which are TextView
            // subclasses.
            if (view.getClass() == type) found.add(type.cast(view));
            if (view instanceof ViewGroup) {
                for (int index = ((ViewGroup) view).getChildCount() - 1; index >= 0; index--) {
                    pending.add(0, ((ViewGroup) view).getChildAt(index));
                }
            }
        }
        return found;
    }
}
