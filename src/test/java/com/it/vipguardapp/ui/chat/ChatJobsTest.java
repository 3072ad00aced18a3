/*
 * Drives the chat screens under Robolectric against a GuardService, and checks both what the
 * screens show and what the service stored. The service is started once for the class and reset
 * before each test. Each test opens a chat in one of four ways: the control room tab, the panic
 * profile's chat button, a home screen started with a panic-chat target, or a tapped chat
 * notification passed through the splash screen. The test then plays the platform's part: it
 * answers permission requests, answers chooser and camera intents with JPEGs written on the spot,
 * reports WebView load errors, and calls the page's "Android" bridge from a thread of its own.
 * Uploaded attachments are read back from the service, and their size shows how the app scaled
 * them. Helpers run the main looper after each step so that posted work has run before the next
 * assertion.
 */
package com.it.vipguardapp.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.Replies;
import com.it.vipguardapp.data.rest.CHAT_URLS;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.chat.ChatController;
import com.it.vipguardapp.data.rest.panics.PanicsController;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.ui.common.ImagePreviewFragment;
import com.it.vipguardapp.ui.home.ControlRoomChatFragment;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.ui.launcher.SplashActivity;
import com.it.vipguardapp.ui.panics.PanicChatFragment;
import com.it.vipguardapp.ui.panics.PanicProfileActivity;
import com.it.vipguardapp.ui.panics.PanicProfileFragment;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import guardservice.GuardService;

/**
 * Issue 9: the chat jobs, run from the screens against the replacement. The page's calls into the
 * "Android" bridge are made here as the replacement's page makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Started when the class loads and shared by every test; setUp resets it so that uploads and
     * messages stored by one test do not show up in the next.
     */
    private static final GuardService SERVICE = GuardService.start();

    @Before
    public void setUp() {
        SERVICE.reset();
        // Every source the shadow media player is given reports a 1000 ms duration and no
        // preparation delay, so any player the screens create can be prepared without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Location is granted before any activity starts, so no location prompt waits among the
        // permission requests that grantRequested answers.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Stores a guard as the logged-in one; its id "101" is the first part of every chat URL
        // and service lookup below.
        GuardResponse guard = new GuardResponse();
        guard.setGuardId("101");
        guard.setFullName("Demo Guard");
        App.getInstance().getPrefs().setGuard(guard);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void controlRoomTabLoadsTheRoomsChatCallsRetriesAndGivesWayToTheKeyboard() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Returns only after the room's number is shown, so the room's details have arrived from
        // the service.
        ControlRoomChatFragment chat = openControlRoomTab(home);
        View view = chat.requireView();

        // No room was stored: it came from the server and is stored now
        assertEquals("Control Room", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(R.drawable.ic_control_room_round,
                shadowOf(((ImageView) view.findViewById(R.id.civAvatar)).getDrawable()).getCreatedFromResId());
        // Prefs held no room before the tab opened; "900" is the id the service sent, now saved.
        assertEquals("900", App.getInstance().getPrefs().getControlRoomInfo().getControlRoomId());
        WebView web = view.findViewById(R.id.wvChat);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(CHAT_URLS.controlRoomChatUrl("101", "900"), url);
        // The chat URL is built on the service's own base URL, so get(url) fetches over HTTP the
        // same page the WebView was told to load.
        assertTrue(url.startsWith(SERVICE.url()));
        assertTrue(get(url).contains("Welcome to VIP Guard Security."));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The fragment itself is registered as the "Android" JavaScript interface, which is why
        // bridge() can call its methods directly.
        assertSame(chat, shadowOf(web).getJavascriptInterface("Android"));

        view.findViewById(R.id.ivPhoneCallBtn).performClick();
        // The call button first asks for a permission; only after grantRequested answers does the
        // call intent start.
        grantRequested(home);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0110000911", call.getDataString());

        // A failed image leaves the page; a failed page load shows the error page; retry reloads
        failLoad(web, url + "/logo.png", false);
        // A failed image (page=false) is not the page itself, so after the 600 ms idle the web
        // view must still be visible.
        idleFor(600);
        assertEquals(View.VISIBLE, web.getVisibility());
        // With page=true, every boolean method of the fake request, including isForMainFrame,
        // answers true, so this counts as the page itself failing.
        failLoad(web, url, true);
        idleFor(600);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.webPageErrorLayout).getVisibility());
        view.findViewById(R.id.btRetry).performClick();
        idleFor(600);
        // Retry reloads the existing page once rather than loading a new URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.webPageErrorLayout).getVisibility());

        // The keyboard hides the tab bar, and its going brings the bar back
        View tabs = home.findViewById(R.id.atiHome);
        // A 900 px keyboard shrinks the visible frame enough to hide the tab bar; height 0
        // restores the full frame.
        keyboard(home, 900);
        assertEquals(View.GONE, tabs.getVisibility());
        keyboard(home, 0);
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void controlRoomAttachmentsFromGalleryAndCameraAreScaledAndUploaded() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ControlRoomChatFragment chat = openControlRoomTab(home);

        // Gallery: the picker returns a large photo
        bridge(() -> chat.handleClick(""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grantRequested(home);
        File photo = new File(home.getCacheDir(), "gallery.jpg");
        // 2160 by 3840 is twice 1080 by 1920 on each side, so awaitImage checks that the app
        // halves it.
        writeJpeg(new FileOutputStream(photo), 2160, 3840);
        ShadowActivity.IntentForResult picker = started(home, Intent.ACTION_CHOOSER);
        // The gallery answers with a file URI to the photo just written.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String first = awaitImage(null, 1);

        // Camera: it writes its photo where the app asked
        bridge(() -> chat.handleClick(""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        grantRequested(home);
        ShadowActivity.IntentForResult camera = started(home, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera intent carries the URI the app wants the photo written to; the test writes
        // there, as a camera app would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 1620 by 2880 is 1.5 times 1080 by 1920, so this also checks scaling by a factor that is
        // not a whole number.
        writeJpeg(home.getContentResolver().openOutputStream(output), 1620, 2880);
        // No data intent, because a camera result arrives only through the file at EXTRA_OUTPUT.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String second = awaitImage(null, 2);

        // Both uploads must appear in the room's chat page as the service serves it.
        String page = get(CHAT_URLS.controlRoomChatUrl("101", "900"));
        assertTrue(page.contains(first) && page.contains(second));
    }

    @Test
    public void panicChatFromTheProfileShowsTheClientCallsAttachesAndCloses() throws Exception {
        Replies<List<PanicRequest>> pending = new Replies<>();
        // The panic request is fetched with the app's own controller, so the profile screen gets a
        // real request from the service; the test then keeps the one for client "201".
        new PanicsController().requestPanicRequests("101", "2", 1, pending);
        PanicRequest thabo = pending.await().result.stream()
                .filter(p -> p.getPanickedClientId().equals("201")).findFirst().get();
        PanicProfileActivity profile = Robolectric.buildActivity(PanicProfileActivity.class,
                new Intent().putExtras(PanicProfileFragment.buildArgs(thabo))).setup().get();
        profile.findViewById(R.id.ivChatBtn).performClick();
        idle();
        // The chat is a child of the profile fragment, not of the activity, so it is looked up
        // through that fragment's child manager.
        Fragment profilePage = profile.getSupportFragmentManager().findFragmentByTag(PanicProfileFragment.TAG);
        PanicChatFragment chat = (PanicChatFragment)
                profilePage.getChildFragmentManager().findFragmentByTag(PanicChatFragment.TAG);
        View view = chat.requireView();
        assertEquals("Thabo Nkosi", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("831234567", ((TextView) view.findViewById(R.id.tvSubtitle)).getText().toString());
        WebView web = view.findViewById(R.id.wvChat);
        assertEquals(CHAT_URLS.panicChatUrl("101", "201"), shadowOf(web).getLastLoadedUrl());
        assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("Please hurry, someone is at my gate."));
        assertSame(chat, shadowOf(web).getJavascriptInterface("Android"));

        view.findViewById(R.id.ivPhoneCallBtn).performClick();
        grantRequested(profile);
        // The dialled number is the subtitle's number with a leading 0, as in the control room
        // test.
        assertEquals("tel:0831234567", shadowOf(profile).getNextStartedActivity().getDataString());

        failLoad(web, CHAT_URLS.panicChatUrl("101", "201") + "/logo.png", false);
        idleFor(600);
        assertEquals(View.VISIBLE, web.getVisibility());
        // This chooser is an androidx AlertDialog, which ShadowAlertDialog.getLatestAlertDialog
        // does not return (it returns only framework dialogs), so it is found through ShadowDialog
        // instead.
        bridge(() -> chat.handleClick(""));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        grantRequested(profile);
        ShadowActivity.IntentForResult camera = started(profile, MediaStore.ACTION_IMAGE_CAPTURE);
        writeJpeg(profile.getContentResolver().openOutputStream(
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 2160, 3840);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String img = awaitImage("201", 1);
        assertTrue(get(CHAT_URLS.panicChatUrl("101", "201")).contains(img));
        // The panic chat's upload must not land in the control room's chat (clientId null).
        assertTrue(images(null).isEmpty());

        view.findViewById(R.id.ibtBack).performClick();
        idle();
        // The back button removes the chat fragment from its manager.
        assertFalse(chat.isAdded());
    }

    @Test
    public void aCameraPhotoReachesThePanicChatThatWasRecreatedWhileTheCameraWasOpen() throws Exception {
        // Opens the home screen straight onto the panic chat for client "202" through its target
        // extra.
        Intent intent = new Intent(App.getInstance(), HomeActivity.class)
                .putExtra("target", HomeActivity.Target.PANIC_CHAT)
                .putExtras(PanicChatFragment.buildArgs("202", "847654321", "Naledi Dlamini", ""));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        PanicChatFragment chat = (PanicChatFragment)
                controller.get().getSupportFragmentManager().findFragmentByTag(PanicChatFragment.TAG);
        bridge(() -> chat.handleClick(""));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        grantRequested(controller.get());
        ShadowActivity.IntentForResult camera = started(controller.get(), MediaStore.ACTION_IMAGE_CAPTURE);
        writeJpeg(controller.get().getContentResolver().openOutputStream(
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 1620, 2880);

        // The activity is destroyed and created again while the camera is still open; the result
        // then reaches only the new instance, so awaitImage passes only if the rebuilt chat still
        // knows the output file and the client it belongs to.
        HomeActivity recreated = controller.recreate().get();
        idle();
        shadowOf(recreated).receiveResult(camera.intent, Activity.RESULT_OK, null);
        awaitImage("202", 1);
        // Tears the recreated activity down before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void aChatNotificationOpensThePanicChatWhoseImagesOpenInThePreview() throws Exception {
        File photo = new File(App.getInstance().getCacheDir(), "sent.jpg");
        writeJpeg(new FileOutputStream(photo), 1080, 1920);
        Replies<Void> sent = new Replies<>();
        // An image is placed in client 202's chat beforehand through the app's own upload call;
        // images("202").get(0) is then its URL.
        new ChatController().uploadPanicChatAttachment("101", "202", photo, sent);
        assertTrue(sent.await().succeeded);
        String image = images("202").get(0);

        // The notification FCM brought for the client's message, tapped
        Intent tapped = new Intent(App.getInstance(), SplashActivity.class).putExtra("type", "chat")
                .putExtra("chat_type", "client").putExtra("sender_detail", "{\"sender_id\":\"202\","
                        + "\"fname\":\"Naledi Dlamini\",\"mobile_code\":\"27\",\"mobile\":\"847654321\"}");
        // The splash screen reads the notification extras and starts home; that started intent is
        // used to build the home activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        PanicChatFragment chat = (PanicChatFragment)
                home.getSupportFragmentManager().findFragmentByTag(PanicChatFragment.TAG);
        View view = chat.requireView();
        assertEquals("Naledi Dlamini", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        String url = shadowOf((WebView) view.findViewById(R.id.wvChat)).getLastLoadedUrl();
        assertEquals(CHAT_URLS.panicChatUrl("101", "202"), url);
        // The served page wires each image to the bridge's handleimageClick with the image's URL.
        assertTrue(get(url).contains("Android.handleimageClick('" + image + "')"));

        // A blank URL must open no preview.
        chat.handleimageClick(" ");
        idle();
        assertNull(chat.getChildFragmentManager().findFragmentByTag("ImagePreviewFragment"));
        chat.handleimageClick(image);
        idle();
        ImagePreviewFragment preview = (ImagePreviewFragment)
                chat.getChildFragmentManager().findFragmentByTag("ImagePreviewFragment");
        View previewView = preview.requireView();
        assertEquals("Attachment", ((TextView) previewView.findViewById(R.id.tvCustomToolbar)).getText().toString());
        // The download button shows once the image has come from that URL
        Replies.waitFor(() -> previewView.findViewById(R.id.ibtDownload).getVisibility() == View.VISIBLE);
    }

    /**
     * Waits for the guard's count-th image in a chat (the control room's when clientId is null),
     * checks on the replacement's side that it is a JPEG within the attachment bounds, and answers
     * its URL.
     */
    private static String awaitImage(String clientId, int count) {
        // Waits until the chat holds exactly count images; count is 1-based, so the newest is at
        // count - 1.
        Replies.waitFor(() -> images(clientId).size() == count);
        String url = images(clientId).get(count - 1);
        // The bytes the service stored for that upload URL.
        byte[] bytes = SERVICE.upload(url);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and
        // decodes no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The first two bytes must be the JPEG start-of-image marker, so the upload was sent as
        // JPEG whatever was picked.
        assertTrue((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
        assertEquals(1080, bounds.outWidth);
        assertEquals(1920, bounds.outHeight);
        return url;
    }

    private static List<String> images(String clientId) {
        // Messages without an image carry an empty "image" string and are dropped; the URLs keep
        // the order the service returns.
        return SERVICE.chat("101", clientId).stream().map(m -> m.get("image")).filter(i -> !i.isEmpty()).toList();
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        // try(out) closes the stream even if compress throws, so the file is complete and closed
        // before the test delivers the activity result.
        try (out) {
            // A blank bitmap of the given size at quality 95; only its dimensions matter to the
            // checks.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static ControlRoomChatFragment openControlRoomTab(HomeActivity home) {
        ((AlphaTabsIndicator) home.findViewById(R.id.atiHome)).getTabView(1).performClick();
        idle();
        ControlRoomChatFragment chat = (ControlRoomChatFragment)
                home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        TextView number = chat.requireView().findViewById(R.id.tvSubtitle);
        // The subtitle is filled once the room's details have come from the service, so this waits
        // for that answer.
        Replies.waitFor(() -> "110000911".contentEquals(number.getText()));
        return chat;
    }

    /**
     * The next activity started for a result with that action (permission requests start some too).
     */
    private static ShadowActivity.IntentForResult started(Activity activity, String action) {
        ShadowActivity.IntentForResult next;
        do {
            // Started-for-result intents are consumed in order, and any with another action are
            // skipped; if the queue runs out first, next is null and the test fails there.
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (!action.equals(next.intent.getAction()));
        return next;
    }

    /**
     * The system's answer to the pending permission request: all granted.
     */
    private static void grantRequested(Activity activity) {
        idle();
        // Robolectric records each permission request as a started-for-result activity with this
        // action and the names in this extra.
        Intent request = started(activity, "android.content.pm.action.REQUEST_PERMISSIONS").intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Grants the permissions in the app's shadow first, so a later checkSelfPermission also
        // sees them as granted.
        shadowOf(App.getInstance()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        idle();
    }

    /**
     * The soft keyboard taking the bottom of the screen (0 when it goes): Robolectric gives the
     * display's size as the window's visible frame, so the display shrinks by the keyboard.
     */
    private static void keyboard(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        // Example: a decor view 1920 px tall with a 900 px keyboard leaves a 1020 px display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - height);
        // The screen reacts to global layout events, so one is fired by hand after the size
        // change.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        idleFor(600);
    }

    private static String get(String url) throws IOException {
        // A plain HTTP GET; the body is read whole and decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Calls the page's bridge as WebView does, on a thread of its own, then runs what it posted.
     */
    private static void bridge(Runnable call) throws InterruptedException {
        // WebView calls interface methods off the main thread; join waits until the call returns,
        // and idle then runs whatever it posted to the main looper.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    /**
     * WebView's report of a resource of the page, or the page itself, that failed to load.
     */
    private void failLoad(WebView web, String url, boolean page) {
        // A dynamic proxy stands in for WebResourceRequest: getUrl gives the URL, every boolean
        // method gives page, and every other method gives null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getReturnType() == boolean.class ? (Object) page : null);
        // Calls the client the fragment installed on the web view directly, as WebView would on an
        // error.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
    }

    private static void idle() {
        // Runs the tasks already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances the clock, so tasks delayed by up to that many milliseconds also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
