/*
 * Robolectric tests of the Me tab and the screens it opens. They cover the logged-out login panel
 * and the logged-in profile, changing the avatar from the gallery and the nick on the server, and
 * a first login that sets nick and avatar from the camera. Password change, log out, password
 * checks and feedback are tested too. No activity really runs another, so each step is driven by
 * hand: the test takes the next started intent, opens the target itself with open(), and feeds its
 * result code and intent back with receiveResult. The gallery, camera and crop apps are played by
 * answer() with a JPEG painted ORANGE, and avatarShown later recognises that colour in an image
 * view.
 */
package com.app.android.et.bees;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.SysUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Function;

/** Jobs 14-17: Me, the profile (nick, avatar), the settings (password, log out) and the feedback. */
public class MeTest extends AppTestBase {
    /**
     * One colour serves both to paint the fake picture and to recognise it later, so both sides
     * must use this constant.
     */
    private static final int ORANGE = Color.rgb(200, 120, 30);
    /**
     * The action the app's crop request carries; answer() matches requests on it.
     */
    private static final String CROP = "com.android.camera.action.CROP";

    private static void me(MainActivity main) {
        click(main, R.id.main_tab_lin4);
    }

    /**
     * Idles after the click so the work the button posts, such as starting the picker, has run
     * before the next intent is read.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent of that action started for a result, answered as the host's app answers it. */
    private static Intent answer(Activity a, String action, Function<Intent, Intent> app) {
        Intent request;
        // Skips started-for-result intents of other actions, so only the first one with the wanted
        // action is answered.
        do {
            request = shadowOf(a).getNextStartedActivityForResult().intent;
        } while (!action.equals(request.getAction()));
        // The result data is whatever the fake app returns, possibly null, as the camera answer
        // does.
        shadowOf(a).receiveResult(request, RESULT_OK, app.apply(request));
        return request;
    }

    /** A real orange JPEG, as the gallery or the camera leaves it. */
    private static byte[] jpeg() {
        // Compressed as JPEG at quality 90; the lossy colours are why avatarShown compares with a
        // tolerance instead of equality.
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(ORANGE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The image view shows the orange picture (not the placeholder). */
    private static boolean avatarShown(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        // A placeholder that is not a BitmapDrawable counts as not shown.
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples the centre pixel and sums the per-channel distance to ORANGE; for example a
        // pixel (205,118,33) gives 5+2+3 = 10, under 30, so it counts.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(ORANGE)) + Math.abs(Color.green(p) - Color.green(ORANGE))
                + Math.abs(Color.blue(p) - Color.blue(ORANGE)) < 30;
    }

    /** The crop app: the picture at the request's Uri, 150x150, in the "data" extra. */
    private static Intent cropped(Intent crop) {
        // Decodes the file at the request's data Uri path, so it only works when the crop request
        // carries a file Uri, as both tests assert.
        Bitmap b = BitmapFactory.decodeFile(crop.getData().getPath());
        return new Intent().putExtra("data", Bitmap.createScaledBitmap(b, 150, 150, true));
    }

    /**
     * Reads the whole response body, used to compare the server's avatar with the saved file byte
     * for byte.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void loggedOutMeShowsLoginPanel() {
        MainActivity main = launch();
        me(main);
        assertTrue(shown(main, R.id.me_login_ll));
        assertFalse(shown(main, R.id.me_set_ll));
        for (int id : new int[] {R.id.me_login_wechat, R.id.me_login_weibo, R.id.me_login_qq}) {
            // Resets before each tap so a toast left by the previous button cannot satisfy the
            // assert.
            ShadowToast.reset();
            click(main, id);
            assertEquals("暂不支持三方登录，敬请期待", ShadowToast.getTextOfLatestToast());
        }
        click(main, R.id.me_login_phone);
        nextStarted(main, LoginActivity.class);
    }

    @Test
    public void loggedInMeShowsNickAndOpensItsEntries() {
        MainActivity main = launch();
        // Signing up after launch is still picked up: the panel is chosen when the Me tab is
        // opened.
        signUp("13910000011", "abc123", "小蜜蜂");
        me(main);
        assertTrue(shown(main, R.id.me_set_ll));
        assertFalse(shown(main, R.id.me_login_ll));
        assertEquals("小蜜蜂", text(main, R.id.set_user_tv));
        click(main, R.id.set_feedback_ll);
        nextStarted(main, FeedbackActivity.class);
        click(main, R.id.set_user_rl);
        nextStarted(main, UserInfoActivity.class);
        click(main, R.id.set_set_ll);
        nextStarted(main, SetUpActivity.class);
    }

    @Test
    public void meOpensAtOnceWhileTheAvatarHostIsSlow() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // takes the request, never answers
            MainActivity main = launch();
            // Stores an avatar URL on the silent host, so any load of it hangs.
            ConfUtils.setConfString(main, "ava", "http://127.0.0.1:" + silent.getLocalPort() + "/ava.jpg", null);
            long start = System.nanoTime();
            me(main);
            // Lets 100 ms of looper time pass for posted work; the 5 s real-time bound only fails
            // if the avatar load holds the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the blurred background's turn
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        }
    }

    @Test
    public void userInfoChangesAvatarFromGalleryAndNickOnTheServer() throws Exception {
        MainActivity main = launch();
        signUp("13910000021", "abc123", "老蜂");
        me(main);
        click(main, R.id.set_user_rl);
        Intent infoIntent = nextStarted(main, UserInfoActivity.class);
        UserInfoActivity info = open(UserInfoActivity.class, infoIntent);
        assertEquals("老蜂", text(info, R.id.userinfo_nick_tv));

        click(info, R.id.userinfo_setface_ll);
        press(DialogInterface.BUTTON_NEGATIVE); // 相册
        File photo = new File(info.getCacheDir(), "gallery.jpg");
        Files.write(photo.toPath(), jpeg());
        // Answers the gallery pick with a file Uri to the JPEG written just before.
        answer(info, Intent.ACTION_PICK, r -> new Intent().setData(Uri.fromFile(photo)));
        // The crop request must carry the picked file's Uri, and cropped() hands back its 150x150
        // version.
        assertEquals(Uri.fromFile(photo), answer(info, CROP, MeTest::cropped).getData());
        waitUntil(() -> avatarShown(info, R.id.userinfo_face_img));

        click(info, R.id.userinfo_setname_ll);
        Intent nameIntent = nextStarted(info, SetNameActivity.class);
        SetNameActivity name = open(SetNameActivity.class, nameIntent);
        type(name, R.id.setname_edi, "新蜂");
        click(name, R.id.setname_login_rl);
        // The wait ends when the hint shows the new nick, which marks the server's answer.
        waitUntil(() -> "新蜂".equals(((TextView) name.findViewById(R.id.setname_edi)).getHint().toString()));
        click(name, R.id.setname_back_rl);
        // Relays the name screen's result by hand, since nothing returns it to UserInfoActivity
        // otherwise.
        shadowOf(info).receiveResult(nameIntent, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("新蜂", text(info, R.id.userinfo_nick_tv));
        click(info, R.id.userinfo_back_rl);
        shadowOf(main).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("新蜂", text(main, R.id.set_user_tv));

        // a restart logs in with the token: nick and avatar come from the server
        MainActivity again = launch();
        me(again);
        assertEquals("新蜂", text(again, R.id.set_user_tv));
        // The avatar file in the app's image directory must equal, byte for byte, what the server
        // serves at the stored "ava" URL, so the upload kept the exact bytes.
        byte[] saved = Files.readAllBytes(new File(SysUtils.GetAppImgDir(), "txfile.jpg").toPath());
        waitUntil(() -> avatarShown(again, R.id.set_user_img));
        assertArrayEquals(saved, fetch(ConfUtils.getConfString(again, "ava", null, null)));
    }

    /** The host's media provider: SDK 35 has it scan the camera's file:// output (the app targets 23) into a content:// one. */
    public static class HostMedia extends ContentProvider {
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        static String path;
        @Override public Bundle call(String method, String arg, Bundle extras) {
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void firstLoginSetsNickAndAvatarFromCamera() {
        Robolectric.setupContentProvider(HostMedia.class, "media");
        MainActivity main = launch();
        // No nick is given, so opening Me starts SetUserActivity instead of showing the profile.
        signUp("13910000031", "abc123");
        me(main);
        Intent setUserIntent = nextStarted(main, SetUserActivity.class);
        SetUserActivity set = open(SetUserActivity.class, setUserIntent);
        click(set, R.id.set_userface_img);
        press(DialogInterface.BUTTON_POSITIVE); // 拍照
        answer(set, MediaStore.ACTION_IMAGE_CAPTURE, r -> {
            // The camera request's output must be the provider's content Uri, not a file Uri.
            assertEquals(HostMedia.URI, r.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            try { // the camera writes its picture to that Uri: the file the provider indexed
                Files.write(Paths.get(HostMedia.path), jpeg());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return null;
        });
        // The crop request goes back to a file Uri of the path the provider recorded.
        assertEquals(Uri.fromFile(new File(HostMedia.path)), answer(set, CROP, MeTest::cropped).getData());
        waitUntil(() -> avatarShown(set, R.id.set_userface_img));
        type(set, R.id.set_name_edi, "蜂后");
        click(set, R.id.set_ok_tv);
        waitUntil(set::isFinishing);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(setUserIntent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        assertEquals("蜂后", text(main, R.id.set_user_tv));
        waitUntil(() -> avatarShown(main, R.id.set_user_img));

        MainActivity again = launch();
        me(again);
        assertEquals("蜂后", text(again, R.id.set_user_tv));
        waitUntil(() -> avatarShown(again, R.id.set_user_img));
    }

    /**
     * Fills old, new and repeated new password, then taps OK.
     */
    private static void changePass(SetPassActivity pass, String old, String new1, String new2) {
        type(pass, R.id.setpass_old, old);
        type(pass, R.id.setpass_new1, new1);
        type(pass, R.id.setpass_new2, new2);
        click(pass, R.id.setpass_ok_tv);
    }

    @Test
    public void setUpChangesPasswordAndLogsOut() {
        MainActivity main = launch();
        signUp("13910000041", "abc123", "工蜂");
        me(main);
        click(main, R.id.set_set_ll);
        Intent setUpIntent = nextStarted(main, SetUpActivity.class);
        SetUpActivity setUp = open(SetUpActivity.class, setUpIntent);
        click(setUp, R.id.setup_password_rl);
        SetPassActivity pass = open(SetPassActivity.class, nextStarted(setUp, SetPassActivity.class));
        changePass(pass, "abc123", "xyz789", "xyz789");
        waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful change clears the new-password field.
        assertEquals("", text(pass, R.id.setpass_new1));

        click(setUp, R.id.setup_cancel_rl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and keeps the screen open.
        dialog.findViewById(R.id.cancel_dialog).performClick();
        assertFalse(dialog.isShowing() || setUp.isFinishing());
        click(setUp, R.id.setup_cancel_rl);
        // Reuses the first dialog object, so the second tap must show that same instance.
        dialog.findViewById(R.id.deter_dialog).performClick();
        assertTrue(setUp.isFinishing());
        shadowOf(main).receiveResult(setUpIntent, shadowOf(setUp).getResultCode(), shadowOf(setUp).getResultIntent());
        assertTrue(shown(main, R.id.me_login_ll));
        assertFalse(shown(main, R.id.me_set_ll));

        // the server keeps the new password: Me's login takes it
        click(main, R.id.me_login_phone);
        LoginActivity login = open(LoginActivity.class, nextStarted(main, LoginActivity.class));
        type(login, R.id.login_phone_edi, "13910000041");
        type(login, R.id.login_password_edi, "xyz789");
        click(login, R.id.login_login_tv);
        waitUntil(login::isFinishing);
    }

    @Test
    public void setPassRefusesEmptyOldUnequalNewAndWrongOld() {
        launch();
        signUp("13910000051", "abc123", "雄蜂");
        // Opened directly with an empty intent; the session from signUp is enough.
        SetPassActivity pass = open(SetPassActivity.class, new Intent());
        // The empty old password is refused before any request, so the toast is asserted at once,
        // without waiting.
        changePass(pass, "", "xyz789", "xyz789");
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());
        changePass(pass, "abc123", "xyz789", "xyz780");
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        // Concatenating both fields checks in one assert that a mismatch clears the two new
        // fields.
        assertEquals("", text(pass, R.id.setpass_new1) + text(pass, R.id.setpass_new2));
        // A wrong old password is only known after the server answers, hence the wait; the old
        // field is then cleared.
        changePass(pass, "abc124", "xyz789", "xyz789");
        waitUntil(() -> "原密码有误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(pass, R.id.setpass_old));
    }

    @Test
    public void feedbackCountsSendsAndThanks() {
        MainActivity main = launch();
        me(main);
        click(main, R.id.me_login_feedback);
        FeedbackActivity fb = open(FeedbackActivity.class, nextStarted(main, FeedbackActivity.class));
        // Submitting empty text is refused with a toast.
        click(fb, R.id.feedback_submit_tv);
        waitUntil(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        type(fb, R.id.feedback_feedback_edi, "片源更新很快");
        // The counter shows the typed characters out of 200: six characters here.
        assertEquals("6/200", text(fb, R.id.feedback_count_tv));
        click(fb, R.id.feedback_submit_tv);
        // Waits for the thanks dialog, identified by its name_editdd view.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.name_editdd) != null);
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals("感谢您的宝贵建议，我们会尽快处理。", ((TextView) thanks.findViewById(R.id.name_editdd)).getText().toString());
        thanks.findViewById(R.id.deter_dialog_phone).performClick();
        assertTrue(fb.isFinishing());
    }
}
