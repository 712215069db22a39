package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start with a saved login), 12 (register from Me) and 13 (login from Me). */
public class AccountTest extends AppTestBase {

    private MainActivity launchToMe() {
        MainActivity main = launch();
        click(main, R.id.main_tab_lin4);
        return main;
    }

    /** Hands a finished activity's result to the activity (or fragment) that started it. */
    private static void returnResult(Activity from, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerFromMeLogsInAndAsksForNick() {
        MainActivity main = launchToMe();
        assertTrue(shown(main, R.id.me_login_ll));
        click(main, R.id.me_login_new);
        Intent toRegister = nextStarted(main, RegisterActivity.class);
        RegisterActivity register = open(RegisterActivity.class, toRegister);
        type(register, R.id.register_phone_edi, "13901000001");
        assertFalse(register.findViewById(R.id.register_next_tv).isClickable());
        click(register, R.id.register_check_img);
        assertTrue(register.findViewById(R.id.register_next_tv).isClickable());
        click(register, R.id.register_next_tv);
        Intent toCode = nextStarted(register, GetCodeActivity.class);
        GetCodeActivity code = open(GetCodeActivity.class, toCode);
        assertEquals("已向手机13901000001发送验证码", text(code, R.id.getcode_prompt_tv));
        waitUntil(() -> text(code, R.id.getcode_getcode_tv).equals("重新获取(89)"));
        assertFalse(code.findViewById(R.id.getcode_getcode_tv).isClickable());
        String sms = server.lastCode("13901000001");
        type(code, R.id.getcode_getcode_edi, "000000".equals(sms) ? "111111" : "000000");
        type(code, R.id.getcode_password_edi, "abc123");
        click(code, R.id.getcode_submit_tv);
        waitUntil(() -> "验证码有误".equals(ShadowToast.getTextOfLatestToast())); // the server checks the code
        type(code, R.id.getcode_getcode_edi, sms);
        type(code, R.id.getcode_password_edi, "abc123");
        click(code, R.id.getcode_submit_tv);
        waitUntil(code::isFinishing);
        assertEquals(1, global.loginState);
        returnResult(register, toCode, code);
        returnResult(main, toRegister, register);
        assertTrue(shown(main, R.id.me_set_ll));
        assertFalse(shown(main, R.id.me_login_ll));
        assertEquals("未设置昵称", text(main, R.id.set_user_tv));
        assertEquals(1, nextStarted(main, SetUserActivity.class).getIntExtra("tz", 0));
    }

    @Test
    public void registerRefusesBadNumberEarlyCodeBadInputAndTakenNumber() {
        launch();
        signUp("13901000002", "abc123");
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        click(register, R.id.register_check_img);
        type(register, R.id.register_phone_edi, "1390100000");
        click(register, R.id.register_next_tv);
        assertEquals("请输入正确格式的手机号", dialogText());
        type(register, R.id.register_phone_edi, "13901000002");
        click(register, R.id.register_next_tv);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("s后可获得验证码"));
        // the app reads wall-clock time: age the last code's time (kept by RegisterActivity) past 90 s
        global.getSharedPreferences("evolution", 0).edit().putString("time", Long.toString(System.currentTimeMillis() / 1000 - 91)).commit();
        click(register, R.id.register_next_tv);
        GetCodeActivity code = open(GetCodeActivity.class, nextStarted(register, GetCodeActivity.class));
        String sms = server.lastCode("13901000002");
        String[][] refused = {{"abc12#", "请输入正确格式的密码或验证码"}, {"abc12", "请设置不小于6位的密码"}};
        for (String[] in : refused) {
            type(code, R.id.getcode_getcode_edi, sms);
            type(code, R.id.getcode_password_edi, in[0]);
            click(code, R.id.getcode_submit_tv);
            assertEquals(in[1], ShadowToast.getTextOfLatestToast());
            assertEquals("", text(code, R.id.getcode_password_edi));
        }
        type(code, R.id.getcode_getcode_edi, sms);
        type(code, R.id.getcode_password_edi, "abc123");
        click(code, R.id.getcode_submit_tv);
        waitUntil(() -> "此号码已被注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(code.isFinishing());
    }

    @Test
    public void restartLogsSavedUserInWithToken() {
        launch();
        signUp("13901000003", "abc123", "小蜂");
        global.loginState = 0;
        MainActivity main = launchToMe();
        assertEquals(1, global.loginState);
        assertTrue(shown(main, R.id.me_set_ll));
        assertEquals("小蜂", text(main, R.id.set_user_tv));
    }

    @Test
    public void loginFromMeShowsUserPanel() {
        launch();
        signUp("13901000004", "abc123", "老蜂");
        logOut();
        MainActivity main = launchToMe();
        assertTrue(shown(main, R.id.me_login_ll));
        click(main, R.id.me_login_phone);
        Intent toLogin = nextStarted(main, LoginActivity.class);
        LoginActivity login = open(LoginActivity.class, toLogin);
        type(login, R.id.login_phone_edi, "13901000004");
        type(login, R.id.login_password_edi, "abc123");
        click(login, R.id.login_login_tv);
        waitUntil(login::isFinishing);
        returnResult(main, toLogin, login);
        assertEquals(1, global.loginState);
        assertTrue(shown(main, R.id.me_set_ll));
        assertFalse(shown(main, R.id.me_login_ll));
        assertEquals("老蜂", text(main, R.id.set_user_tv));
    }

    @Test
    public void loginRefusesBadNumberUnknownNumberAndWrongPassword() {
        launch();
        signUp("13901000005", "abc123");
        logOut();
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.login_phone_edi, "139010000");
        type(login, R.id.login_password_edi, "abc123");
        click(login, R.id.login_login_tv);
        assertEquals("请输入正确格式的手机号", dialogText());
        type(login, R.id.login_phone_edi, "13901000095");
        click(login, R.id.login_login_tv);
        waitUntil(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(login, R.id.login_phone_edi));
        type(login, R.id.login_phone_edi, "13901000005");
        type(login, R.id.login_password_edi, "abc124");
        click(login, R.id.login_login_tv);
        waitUntil(() -> "密码有误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(login, R.id.login_password_edi));
        assertEquals("13901000005", text(login, R.id.login_phone_edi));
        assertFalse(login.isFinishing());
        assertEquals(0, global.loginState);
    }

    /** Clears the saved login as SetUpActivity's logout does. */
    private void logOut() {
        global.getSharedPreferences("evolution", 0).edit().remove("token").remove("lpk").remove("u").remove("nick").remove("ava").commit();
        global.loginState = 0;
    }
}
