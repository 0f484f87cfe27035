/*
 * Each test drives LoginActivity against the web service stub and reads the outcome from shadows.
 * The tests cover the launcher entry, the update flow from version check through storage
 * permission to installer, a failed download, a good login and what it stores, a refused password,
 * field checks, a missing network, remembered credentials and the forgot-password button.
 */
package ir.cydaro.partakcustomerTCI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.cydaro.partakcustomerTCI.ws.rest.Pofak;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The Robolectric application, whose package manager, preferences and system services the
     * tests inspect.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolved from the manifest's launcher entry instead of naming LoginActivity, so the test
        // proves which activity a launcher opens.
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Activity login = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();

        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("پورتال مشتریان", ((TextView) login.findViewById(R.id.tvCustomer)).getText().toString());
        assertEquals("\uf007", ((TextView) login.findViewById(R.id.ivUser)).getText().toString());
        assertEquals("\uf084", ((TextView) login.findViewById(R.id.ivPassword)).getText().toString());
    }

    @Test
    public void newVersionIsDownloadedAfterStoragePermissionAndHandedToInstaller() throws Exception {
        // The path the download must write; deleting it first makes the byte check prove that this
        // run wrote it.
        File apk = new File("/sdcard/partakApp.apk");
        apk.getParentFile().mkdirs();
        apk.delete();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The version check runs as the screen starts and the stub reports a newer version, so the
        // dialog appears without any tap.
        waitFor(() -> downloadDialog() != null);
        Dialog first = downloadDialog();
        first.findViewById(R.id.btn_download).performClick();
        // Without the storage permission, the first tap asks for it.
        assertArrayEquals(new String[]{STORAGE}, shadowOf(login).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The result is delivered by hand with request code 2; a second download dialog, not the
        // first one, must then appear.
        login.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> downloadDialog() != null && downloadDialog() != first);
        assertEquals("نسخه 5.3.0 دیگر پشتیبانی نمی‌شود؛ نسخه جدید را نصب کنید", ShadowToast.getTextOfLatestToast());
        downloadDialog().findViewById(R.id.btn_download).performClick();

        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        // The saved file must equal target/app.ap_ byte for byte, the file served as the new
        // version.
        assertArrayEquals(Files.readAllBytes(Paths.get("target/app.ap_")), Files.readAllBytes(apk.toPath()));
        // Notification id 1 stays after a finished download; the failed-download test expects the
        // same id to be gone.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void failedDownloadIsNeitherReportedFinishedNorInstalled() throws Exception {
        // Granted up front, so the first tap starts the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> downloadDialog() != null);
        // Stopping the stub makes the download fail; nulling it makes the next test's setup start
        // a fresh one.
        stub.stop();
        stub = null;
        downloadDialog().findViewById(R.id.btn_download).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(1) == null);
        assertEquals("خطا در ارتباط با سرور!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Dialog downloadDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has a download button counts, so progress dialogs and
        // dismissed dialogs are ignored.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_download) != null ? dialog : null;
    }

    @Test
    public void goodLoginKeepsTokenFillsCustomerInfoAndOpensDashboard() throws Exception {
        login("2188776655", "pass1234");
        // Waits for the dashboard intent that the finished background login starts.
        Intent dashboard = nextStarted();

        // Resolving the intent checks where it leads, however the intent names its target.
        assertEquals(DashboardActivity.class.getName(),
                app.getPackageManager().resolveActivity(dashboard, 0).activityInfo.name);
        assertTrue(Pofak.lina.length() > 0);
        SharedPreferences info = app.getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE);
        assertEquals("2188776655", info.getString("crmuser", null));
        assertEquals("pass1234", info.getString("crmpass", null));
        assertEquals("مریم احمدی", info.getString("fullName", null));
        // Credits are stored as the reply's text, so 1536.9 keeps its fraction here; the dashboard
        // shows it as 1536.
        assertEquals("4096", info.getString("totalCredit", null));
        assertEquals("1536.9", info.getString("remainCredit", null));
        assertEquals("12", info.getString("remainDays", null));
        assertTrue(info.getBoolean("online", false));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        login("2188776655", "wrong");
        waitFor(() -> "نام کاربری و یا کلمه عبور اشتباه است!".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the token as the setup cleared it.
        assertEquals("", Pofak.lina);
    }

    @Test
    public void fieldChecksStopTheLogin() {
        LoginActivity login = login("", "");
        assertEquals("نام کاربری را وارد کنید", login.etUsername.getError().toString());
        assertEquals("کلمه عبور را وارد کنید", login.etPassword.getError().toString());

        login.etUsername.setText("218877665");
        login.etPassword.setText("pass1234");
        login.btnLogin.performClick();
        // Nine digits fail the length rule, which asks for 10.
        assertEquals("شماره تلفن را به صورت 10 رقمی وارد کنید", login.etUsername.getError().toString());
        assertNull(login.etPassword.getError());
        // No ProgressDialog shows that no login request began.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void noNetworkShowsToast() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("2188776655", "pass1234");
        // Read without waiting, so the connectivity check runs on the main thread before any
        // background work.
        assertEquals("اتصال به اینترنت برقرار نیست", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedLoginFillsFields() {
        // Sets both the savePasswd flag in settingPref and the stored user and password that the
        // screen reads back.
        app.getSharedPreferences("settingPref", Context.MODE_PRIVATE).edit().putBoolean("savePasswd", true).commit();
        app.getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE).edit()
                .putString("crmuser", "3133445566").putString("crmpass", "secret77").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("3133445566", login.etUsername.getText().toString());
        assertEquals("secret77", login.etPassword.getText().toString());
    }

    @Test
    public void forgotPasswordOpensItsScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.btn_forget_password.performClick();
        assertEquals("ir.cydaro.partakcustomerTCI.menu.ForgetPassword",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
