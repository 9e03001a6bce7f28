/*
 * Shows a full-screen login overlay above an activity's content and runs the approved callback
 * once the backend reports a valid session. The constructor builds and attaches the views, then
 * asks the backend on a worker thread whether a session already exists; if not, the user enters
 * provider, login and password and login() submits them. Typing a provider number starts a
 * debounced branding preview whose logo and background are downloaded, turned into data URIs and
 * drawn in script-free WebViews. Worker threads touch views only through the main-thread handler,
 * and those callbacks return early once stop() has run; in persistent mode revalidate() refreshes
 * the session every five minutes.
 */
package com.velderel.prime.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SharedPanelGate {

    private final Activity activity;
    private final Backend backend;
    private final Runnable approved;
    private final boolean persistent;
    /**
     * Two worker threads run the boot check, login, branding previews with their downloads, and
     * session refreshes; stop() shuts them down.
     */
    private final ExecutorService tasks = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout root;
    private WebView background;
    private WebView logo;
    private TextView title;
    private EditText provider;
    private EditText user;
    private EditText password;
    private Button submit;
    private TextView message;
    /**
     * The pending debounced preview callback, kept so a newer keystroke can cancel it before it
     * fires.
     */
    private Runnable preview;
    /**
     * Generation counter bumped on each provider edit; a preview started for an older value
     * compares its captured number against this and drops its result.
     */
    private int revision;
    /**
     * Cached data URI of the app icon, built once by fallbackLogo() and reused on every later
     * edit.
     */
    private String defaultLogo;
    private boolean attached;
    private boolean busy;
    private boolean stopped;
    /**
     * Set by allow() and cleared when a refresh fails for a reason other than the network;
     * revalidate() only calls refresh while it is true.
     */
    private boolean authorized;

    public SharedPanelGate(Activity activity, String title, Runnable approved, boolean persistent) {
        this.activity = activity;
        this.approved = approved;
        this.persistent = persistent;
        // The same preference file later also stores the last successful provider number.
        SharedPreferences preferencesStore = activity.getSharedPreferences("prime_gate_device", Activity.MODE_PRIVATE);
        String installation = preferencesStore.getString("id", "");
        // A valid installation id is exactly 32 lowercase hex characters, which is what a UUID
        // string gives once its four dashes are removed; a stored id in any other shape is
        // replaced.
        if (!installation.matches("[a-f0-9]{32}")) {
            installation = UUID.randomUUID().toString().replace("-", "");
            // commit() writes synchronously, so the id is on disk before the Backend below is
            // built with it.
            preferencesStore.edit().putString("id", installation).commit();
        }
        backend = new Backend(new SecureStore(activity), installation);
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF08090C);
        // A clickable root consumes touches, so taps on the overlay never reach the activity
        // content underneath.
        root.setClickable(true);
        root.setFocusableInTouchMode(true);
        create(title);
        attach();
        // The form stays disabled until the boot check answers, so login() cannot race the session
        // check.
        setBusy(true);
        message.setText("Verificando seu acesso…");
        tasks.submit(() -> {
            try {
                JSONObject boot = (JSONObject) backend.call("boot", new JSONObject());
                if (boot.optBoolean("authenticated")) {
                    // This throws a JSONException when the backend claims authentication but sends
                    // no session object, so that answer ends in the catch branch and its message
                    // is shown instead of allowing access.
                    boot.getJSONObject("session");
                    main.post(this::allow);
                } else {
                    main.post(() -> {
                        if (stopped) return;
                        setBusy(false);
                        provider.requestFocus();
                        message.setText("Entre com Provedor, Login e Senha da sua revenda.");
                    });
                }
            } catch (Exception error) {
                main.post(() -> {
                    if (stopped) return;
                    setBusy(false);
                    message.setText(error.getMessage() == null ? "Não foi possível verificar o acesso." : error.getMessage());
                });
            }
        });
        // Only persistent gates start the five-minute revalidation cycle (300000 ms); revalidate()
        // then reschedules itself.
        if (persistent) main.postDelayed(this::revalidate, 300000);
    }

    int dp(int value) {
        // Converts density-independent units to pixels, truncating; at density 2.0, dp(24) gives
        // 48.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(5), dp(6), dp(5), dp(6));
        return view;
    }

    EditText field(LinearLayout parent, String label, int input) {
        TextView caption = text(label, 14);
        caption.setGravity(Gravity.START);
        parent.addView(caption);
        EditText box = new EditText(activity);
        // Generated IDs let the explicit focus navigation refer to each field.
        box.setId(View.generateViewId());
        box.setSingleLine(true);
        box.setTextColor(Color.WHITE);
        box.setHintTextColor(0xFFA6ADBA);
        box.setHint(label);
        box.setTextSize(17);
        box.setInputType(input);
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        box.setBackgroundTintList(ColorStateList.valueOf(0xFFA6ADBA));
        parent.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        return box;
    }

    void create(String title) {
        background = imageView();
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(activity);
        shade.setBackgroundColor(0xD408090C);
        root.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        root.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // On TV the side padding grows to a twentieth of the screen width; a 1920 px wide screen
        // at density 2.0 gets max(48, 96) = 96 px.
        int padding = DeviceMode.tv(activity)
            ? Math.max(dp(24), activity.getResources().getDisplayMetrics().widthPixels / 20)
            : dp(24);
        int verticalSafe = DeviceMode.tv(activity)
            ? Math.max(dp(16), activity.getResources().getDisplayMetrics().heightPixels / 20)
            : dp(16);
        content.setPadding(padding, verticalSafe, padding, verticalSafe);
        scroller.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // The form is capped at 440 dp but never wider than the space inside the padding; a 1080
        // px phone at density 2.0 with 48 px padding gets min(984, 880) = 880 px.
        int maximumWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - padding * 2, dp(440));
        content.addView(form, new LinearLayout.LayoutParams(maximumWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        logo = imageView();
        logo.setContentDescription("Logo da revenda");
        form.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
        this.title = text(title, 23);
        form.addView(this.title);
        provider = field(form, "Provedor", InputType.TYPE_CLASS_NUMBER);
        provider.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // Prefills the provider saved after the last successful login; setText fires the text
        // watcher, so a preview is scheduled for it.
        provider.setText(activity.getSharedPreferences("prime_gate_device", Activity.MODE_PRIVATE).getString("provider", ""));
        user = field(form, "Login", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        user.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        password = field(form, "Senha", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        submit = new Button(activity);
        submit.setId(View.generateViewId());
        // Explicit up and down focus links keep D-pad navigation in the order provider, login,
        // password, button.
        provider.setNextFocusDownId(user.getId());
        user.setNextFocusUpId(provider.getId());
        user.setNextFocusDownId(password.getId());
        password.setNextFocusUpId(user.getId());
        password.setNextFocusDownId(submit.getId());
        submit.setNextFocusUpId(password.getId());
        submit.setText("Entrar");
        submit.setAllCaps(false);
        // The focused state is listed first because a ColorStateList uses the first matching
        // state; the empty array is the default for every other state.
        submit.setTextColor(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
            new int[]{0xFF08090C, title.equals("Spotify") ? 0xFF08090C : Color.WHITE}
        ));
        submit.setBackgroundTintList(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
            new int[]{0xFFF4F4F5, title.equals("Spotify") ? 0xFF1ED760 : 0xFFFF0033}
        ));
        form.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        message = text("", 14);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(message);
        form.addView(text("MAC: " + backend.mac(), 12));

        submit.setOnClickListener(view -> login());
        // Returning true consumes the keyboard action, so the done key submits instead of moving
        // focus.
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (!busy) login();
            return true;
        });
        provider.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { scheduleBrand(); }
            public void afterTextChanged(Editable value) {}
        });
        scheduleBrand();
    }

    void attach() {
        // Guards against adding the overlay a second time, or to an activity that is going away.
        if (stopped || activity.isFinishing() || activity.isDestroyed() || attached) return;
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        attached = true;
        // bringToFront keeps the overlay above content views the activity added after it.
        root.bringToFront();
        root.requestFocus();
    }

    void setBusy(boolean value) {
        // After stop() the views may be destroyed, so no state is changed.
        if (stopped) return;
        busy = value;
        submit.setEnabled(!value);
        provider.setEnabled(!value);
        user.setEnabled(!value);
        password.setEnabled(!value);
        // busy also blocks login() and the password editor action while a request is in flight.
        submit.setText(value ? "Aguarde…" : "Entrar");
    }

    void login() {
        if (busy || stopped) return;
        // Provider and login are trimmed but the password is sent exactly as typed, since spaces
        // may belong to it.
        String providerId = provider.getText().toString().trim();
        String login = user.getText().toString().trim();
        String secret = password.getText().toString();
        if (providerId.isEmpty() || login.isEmpty() || secret.isEmpty()) {
            message.setText("Preencha Provedor, Login e Senha.");
            return;
        }
        setBusy(true);
        message.setText("Validando no painel…");
        tasks.submit(() -> {
            try {
                backend.login(new JSONObject().put("id", providerId).put("user", login).put("pass", secret).put("remember", true));
                // The provider is saved only after the backend accepts the login, so a mistyped
                // number is not remembered.
                activity.getSharedPreferences("prime_gate_device", Activity.MODE_PRIVATE).edit().putString("provider", providerId).apply();
                main.post(this::allow);
            } catch (Exception error) {
                main.post(() -> {
                    if (stopped) return;
                    setBusy(false);
                    message.setText(error.getMessage() == null ? "Não foi possível entrar. Confira sua conexão." : error.getMessage());
                });
            }
        });
    }

    void scheduleBrand() {
        // Cancelling the previous pending preview makes this a debounce: only the value left
        // unchanged for 600 ms is fetched.
        if (preview != null) main.removeCallbacks(preview);
        final int current = ++revision;
        // The branding is reset right away, so an old provider's logo and background never sit
        // beside a new number.
        fallbackLogo();
        background.loadUrl("about:blank");
        final String providerId = provider.getText().toString().trim();
        // Only 1 to 10 digits without a leading zero start a preview; "42" does, while "0123" and
        // an empty field leave only the fallback logo.
        if (!providerId.matches("[1-9][0-9]{0,9}")) return;
        preview = () -> {
            if (stopped) return;
            tasks.submit(() -> {
                try {
                    JSONObject brand = (JSONObject) backend.call("preview", new JSONObject().put("id", providerId));
                    // The revision check here and again inside brand() drops answers for a
                    // provider value the user has already edited.
                    if (current == revision) brand(brand, current);
                } catch (Exception ignored) {}
            });
        };
        main.postDelayed(preview, 600);
    }

    void brand(JSONObject brand) {
        brand(brand, revision);
    }

    /**
     * Runs on a worker thread because download() does network I/O; only the rendering is posted to
     * the main thread.
     */
    void brand(JSONObject brand, int epoch) {
        if (brand == null || stopped || epoch != revision) return;
        for (String field : new String[]{"logo", "background"}) {
            // Uses the candidate list when present, otherwise a one-item list with the plain
            // field; a missing field gives an empty string, which fails URL parsing and is
            // skipped.
            JSONArray candidates = brand.optJSONArray(field.equals("logo") ? "logoCandidates" : "backgroundCandidates");
            if (candidates == null) {
                candidates = new JSONArray().put(brand.optString(field));
            }
            // Tries at most six candidates in order and renders the first one that downloads, then
            // breaks to the next field.
            for (int index = 0; index < candidates.length() && index < 6; index++) {
                if (stopped || epoch != revision) return;
                String resolved = download(candidates.optString(index));
                if (resolved != null) {
                    main.post(() -> {
                        if (stopped || epoch != revision) return;
                        // The background is drawn with cover so it fills the screen, the logo with
                        // contain so it is never cropped.
                        renderImage(field.equals("logo") ? logo : background, resolved, !field.equals("logo"));
                    });
                    break;
                }
            }
        }
    }

    void fallbackLogo() {
        try {
            if (defaultLogo == null) {
                Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
                // The app icon is drawn into a 160 by 160 bitmap and encoded as a PNG data URI so
                // it passes the same data-only renderer as downloaded images.
                Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, 160, 160);
                icon.draw(canvas);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                bitmap.recycle();
                defaultLogo = "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }
            renderImage(logo, defaultLogo, false);
        } catch (Exception ignored) {
            // If the icon cannot be rendered, the logo area is simply left blank.
            logo.loadUrl("about:blank");
        }
    }

    WebView imageView() {
        WebView view = new WebView(activity);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.getSettings().setJavaScriptEnabled(false);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        // The image WebViews never take focus, so D-pad and screen-reader navigation move only
        // between the form controls.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    void renderImage(WebView view, String uri, boolean cover) {
        // The Content-Security-Policy allows only data: images and inline styles, which is why
        // every image is first turned into a data URI.
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'\"></head><body style='margin:0;background:transparent'><img style='width:100%;height:100%;object-fit:" + (cover ? "cover" : "contain") + "' src='" + uri + "'></body></html>";
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    String download(String address) {
        try {
            URL url = new URL(address);
            // Only http and https addresses without embedded user credentials are fetched.
            if (!Arrays.asList("https", "http").contains(url.getProtocol()) || url.getUserInfo() != null) return null;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            // Redirects are not followed, so any 3xx answer fails the status check below and the
            // candidate is skipped.
            connection.setInstanceFollowRedirects(false);
            try {
                if (connection.getResponseCode() != 200) return null;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] data = new byte[8192];
                    for (int read = 0; (read = input.read(data)) != -1;) {
                        // The size check runs before each write, so a body over 4194304 bytes is
                        // dropped without the buffer ever exceeding that limit.
                        if (output.size() + read > 4_194_304) return null;
                        output.write(data, 0, read);
                    }
                    byte[] image = output.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads width, height and MIME type without allocating
                    // pixels; for data that is not a decodable bitmap the width stays below 1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(image, 0, image.length, options);
                    options.inSampleSize = 1;
                    while (options.outWidth / options.inSampleSize > 1920 || options.outHeight / options.inSampleSize > 1080) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    String type = "image/png";
                    // Data no bitmap decoder recognises is accepted only if its first 2048 bytes
                    // contain an svg tag; anything else yields null.
                    if (options.outWidth < 1) {
                        String startsLike = new String(image, 0, Math.min(image.length, 2048), "UTF-8");
                        if (startsLike.contains("<svg")) type = "image/svg+xml";
                        else return null;
                    } else if (options.outMimeType != null) type = options.outMimeType;
                    return "data:" + type + ";base64," + Base64.encodeToString(image, Base64.NO_WRAP);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    void allow() {
        // Skipped once the activity is destroyed, so the approved callback never runs on a dead
        // activity.
        if (stopped || activity.isDestroyed()) return;
        authorized = true;
        // Clear the secret before handing control on.
        password.setText("");
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(), 0);
        if (attached) {
            ((ViewGroup) root.getParent()).removeView(root);
            attached = false;
        }
        setBusy(false);
        approved.run();
        // A one-time gate releases everything as soon as access is granted; a persistent one keeps
        // its threads and views for revalidation.
        if (!persistent) stop();
    }

    void revalidate() {
        if (stopped) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            stop();
            return;
        }
        if (authorized) {
            tasks.submit(() -> {
                try {
                    backend.call("refresh", new JSONObject());
                } catch (Exception error) {
                    // A failure whose code is "network" keeps the session, so a temporary loss of
                    // connection does not bring back the overlay; any other error locks the app
                    // again.
                    if (!(error instanceof Backend.Failure) || !((Backend.Failure) error).code.equals("network")) {
                        authorized = false;
                        main.post(() -> {
                            if (stopped) return;
                            attach();
                            setBusy(false);
                            message.setText(error.getMessage() == null ? "Entre novamente para continuar." : error.getMessage());
                        });
                    }
                }
            });
        }
        // Reschedules itself whether or not a refresh ran, so the five-minute cycle ends only when
        // stop() clears the handler.
        main.postDelayed(this::revalidate, 300000);
    }

    /** Releases callbacks, WebViews and the worker pool. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        // Clears pending revalidations, branding previews and queued posts in a single call.
        main.removeCallbacksAndMessages(null);
        // The WebViews are destroyed in a new main-thread post, queued after the clear above, so
        // this works even when stop() is called from another thread.
        main.post(() -> {
            logo.destroy();
            background.destroy();
        });
        // shutdownNow interrupts running requests; their later posts see stopped and return early.
        tasks.shutdownNow();
    }
}
