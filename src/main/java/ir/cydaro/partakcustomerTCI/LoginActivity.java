/*
 * Runs the login screen and the in-app update flow of the customer app. On start it posts a
 * version query and, if the server reports a version other than "5.3.0", opens an update dialog;
 * the dialog's download button checks storage permission, then downloads the APK with a progress
 * notification and opens the installer. The login button runs two chained tasks: LoginWS stores
 * the returned token in Pofak.lina, then AsyncCallWS fetches the customer profile, saves it to the
 * "CustomerInfo" preferences and opens the dashboard. The tasks share the resultObject and
 * downloadLink fields, so each task's onPostExecute reads what its own doInBackground has just
 * written.
 */
package ir.cydaro.partakcustomerTCI;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cydaro.partakcustomerTCI.ws.WebServiceEngine;
import ir.cydaro.partakcustomerTCI.ws.rest.Pofak;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener both for its own buttons and for the buttons of whichever
 * update dialog is showing, so onClick has to handle the dialog's button ids too.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    EditText etUsername, etPassword;
    Button btnLogin;
    TextView ivUser, ivPassword, btn_forget_password;
    /**
     * Each task overwrites this field in doInBackground and reads it in onPostExecute. AsyncCallWS
     * only starts from LoginWS.onPostExecute, so the login response has already been read before
     * the profile response replaces it.
     */
    private JSONObject resultObject;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Set only when an update dialog is built, by CheckUpdate or downloadDialogGenerator; onClick
     * dismisses the most recent one when its download button is pressed.
     */
    private Dialog dialog;
    /**
     * Filled in by the CheckUpdate callback or by CheckVersionCall and read when the download
     * starts; if neither has stored a value, the Downloader receives null, fails and shows its
     * error toast.
     */
    private String downloadLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // The view fields are assigned here, so this must run before the click listeners are
        // attached.
        initialize();

        btnLogin.setOnClickListener(this);
        btn_forget_password.setOnClickListener(this);

    }

    private void initialize() {

        try {
            // This only starts an asynchronous request, and any exception is dropped so that a
            // failed update check never stops the login screen from being set up.
            CheckUpdate();
        } catch (Exception ex) {

        }

        // This is the same preferences file AsyncCallWS writes after a successful login, so the
        // saved credentials read below come from the last login that reached the dashboard.
        SharedPreferences customerInfo = getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "BYekan.ttf");
        Typeface iconFace = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");


        TextView tvCustomer = findViewById(R.id.tvCustomer);
        tvCustomer.setTypeface(typeFace);

        TextView tvSamane = findViewById(R.id.tvSamane);
        tvSamane.setTypeface(typeFace);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setTypeface(typeFace);

        btn_forget_password = findViewById(R.id.btn_forget_password);
        btn_forget_password.setTypeface(typeFace);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);

        ivUser = findViewById(R.id.ivUser);
        ivUser.setTypeface(iconFace);
        ivUser.setText(R.string.font_user_login_icon);
        ivPassword = findViewById(R.id.ivPassword);
        ivPassword.setTypeface(iconFace);
        ivPassword.setText(R.string.font_key_icon);

        SharedPreferences settings = getSharedPreferences("settingPref", Context.MODE_PRIVATE);
        // The flag defaults to false, so the fields stay empty unless it has been set to true.
        boolean savePass = settings.getBoolean("savePasswd", false);

        if (savePass) {
            etUsername.setText(customerInfo.getString("crmuser", ""));
            etPassword.setText(customerInfo.getString("crmpass", ""));
        }


        // Allow file:// URIs so the downloaded APK can be handed to the installer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
                // The method is looked up by reflection because it is not in the public SDK; if
                // the lookup or the call fails, the stack trace is printed and startup continues.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    ////////download
    public boolean isWriteStoragePermissionGranted() {
        // Runtime permissions only exist from API 23, so older devices skip the check and go
        // straight to the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // On the granted path the download starts here; onClick ignores the returned
                // boolean.
                this.displayNotificationOne();
                return true;
            } else {

                // Request code 2 sends the user's answer to case 2 of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            this.displayNotificationOne();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a grant the download is not started directly: CheckVersionCall fetches the version
        // again, refreshes downloadLink and reopens the dialog if the versions differ, so the next
        // press of the download button takes the granted path.
        switch (requestCode) {
            case 2: {
                // The results array can be empty when the request is interrupted, so its length is
                // checked before the first element is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    CheckVersionCall myCallWS = new CheckVersionCall(LoginActivity.this, findViewById(R.id.tvCustomer));
                    myCallWS.execute();
                } else {
                    Toast.makeText(this, "دسترسی خواندن کارت حافظه جهت دریافت و به روز رسانی اپلیکیشن داده نشده و امکان به روز رسانی وجود ندارد", Toast.LENGTH_LONG).show();
                }
            }
            break;

            case 3: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    CheckVersionCall myCallWS = new CheckVersionCall(LoginActivity.this, findViewById(R.id.tvCustomer));
                    myCallWS.execute();
                } else {
                    Toast.makeText(this, "دسترسی خواندن کارت حافظه جهت دریافت و به روز رسانی اپلیکیشن داده نشده و امکان به روز رسانی وجود ندارد", Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forget_password:

                // This implicit intent is resolved only by its action string, so that string must
                // match the action declared for the target activity.
                Intent forgetPassword = new Intent("ir.cydaro.partakcustomerTCI.menu.ForgetPassword");
                startActivity(forgetPassword);

                break;
            case R.id.btnLogin:


                // Connectivity is checked before validation, so an offline user sees only this
                // toast and no field errors.
                if (!isNetworkConnected()) {
                    Toast.makeText(this, "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                    return;
                }
                if (validate()) {
                    // On success LoginWS starts AsyncCallWS itself, so a single click runs both
                    // requests one after the other.
                    LoginWS myCall = new LoginWS(this);
                    myCall.execute();
                }

                break;
            case R.id.btn_cancel:
                // The cancel button exists only in the update dialog, so turning down the update
                // ends the process with status 1.
                System.exit(1);
                break;

            case R.id.btn_download:
                // This button also exists only in the update dialog, so dialog has already been
                // assigned when this case runs.
                dialog.dismiss();
                isWriteStoragePermissionGranted();
                break;

        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // This only checks that an active network exists, not that the server can be reached.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Both fields are checked on every call, so both errors can show at once. The username must be
     * exactly 10 characters: an 11-character entry gets the second message, and a valid entry
     * clears any earlier error through setError(null).
     */
    public boolean validate() {
        boolean valid = true;

        String user = etUsername.getText().toString();
        String pass = etPassword.getText().toString();

        if (user.isEmpty()) {
            etUsername.setError("نام کاربری را وارد کنید");
            valid = false;
        } else if (user.length() != 10) {
            etUsername.setError("شماره تلفن را به صورت 10 رقمی وارد کنید");
            valid = false;
        } else {
            etUsername.setError(null);
        }

        if (pass.isEmpty()) {
            etPassword.setError("کلمه عبور را وارد کنید");
            valid = false;
        } else {
            etPassword.setError(null);
        }

        return valid;
    }


    private class LoginWS extends AsyncTask<String, Void, Void> {
        LoginActivity loginActivity;
        private ProgressDialog dialog;

        public LoginWS(LoginActivity activity) {
            loginActivity = activity;
            // The progress dialog is created on the UI thread here and shown in onPreExecute,
            // before the background work starts.
            dialog = new ProgressDialog(activity);
        }

        protected Void doInBackground(String... urls) {
            WebServiceEngine engine = new WebServiceEngine();
            // The field text is read when the task runs, so the credentials sent are whatever the
            // fields hold at that moment.
            resultObject = engine.login(etUsername.getText().toString(), etPassword.getText().toString());
            return null;
        }

        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                // The expected shape is ok, then result.token on success or message on refusal; a
                // missing key throws into the catch below.
                boolean isValid = resultObject.getBoolean("ok");
                if (isValid) {
                    Pofak.lina = resultObject.getJSONObject("result").getString("token");
                    AsyncCallWS myCall = new AsyncCallWS(loginActivity);
                    myCall.execute();
                } else {
                    Toast.makeText(LoginActivity.this, resultObject.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // A null resultObject means no response was received, so it gets the connection
                // message; any other exception, such as a missing key, is reported as wrong
                // credentials.
                Toast.makeText(LoginActivity.this, resultObject == null ? "خطا در ارتباط با سرور!" : "نام کاربری و یا کلمه عبور اشتباه است!", Toast.LENGTH_LONG).show();
            }
        }

        protected void onPreExecute() {
            dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            dialog.show();
        }
    }

    private class AsyncCallWS extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public AsyncCallWS(LoginActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        protected Void doInBackground(String... urls) {
            WebServiceEngine engine = new WebServiceEngine();
            // This replaces the login response in the shared field.
            resultObject = engine.getCustomerInfo();
            return null;
        }

        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean isValid = resultObject.getBoolean("ok");
                if (isValid) {
                    JSONObject userInfo = resultObject.getJSONObject("result").getJSONObject("userInfo");
                    JSONObject accounting = resultObject.getJSONObject("result").getJSONObject("accounting");
                    // Only the service under the key Service_1 is read; any other services in the
                    // response are ignored.
                    JSONObject service = resultObject.getJSONObject("result").getJSONObject("services").getJSONObject("Service_1");

                    SharedPreferences settings = getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The credentials entered here are the ones initialize restores when
                    // savePasswd is true.
                    editor.putString("crmuser", etUsername.getText().toString());
                    editor.putString("crmpass", etPassword.getText().toString());
                    editor.putString("fullName", userInfo.getString("name"));
                    editor.putString("serviceName", service.getString("name"));
                    editor.putString("tel", userInfo.getString("tel"));
                    editor.putBoolean("online", accounting.getBoolean("online"));
                    editor.putString("deposit", accounting.getString("deposit"));
                    // Backslashes are removed from the value, so "a\/b" is stored as "a/b".
                    editor.putString("expireDate", accounting.getString("expireDate").replace("\\", ""));
                    editor.putString("netPassword", accounting.getString("netPass"));
                    editor.putString("totalCredit", service.getString("credit"));
                    editor.putString("remainCredit", accounting.getString("credit"));
                    editor.putString("serviceType", userInfo.getString("type"));
                    editor.putString("totalDay", service.getString("days"));
                    editor.putString("remainDays", accounting.getString("remainDays"));
                    editor.apply();

                    Intent intent = new Intent("ir.cydaro.partakcustomerTCI.DashboardActivity");
                    startActivity(intent);
                    // Calling finish removes the login screen from the back stack, so pressing
                    // back on the dashboard does not return here.
                    finish();
                } else {
                    // The failure text is read from the key "msg" here, while LoginWS reads it
                    // from "message".
                    Toast.makeText(LoginActivity.this, resultObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(LoginActivity.this, "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        protected void onPreExecute() {
            dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            dialog.show();
        }
    }

    //check version
    private class CheckVersionCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;
        private View v;

        public CheckVersionCall(LoginActivity activity, View view) {
            dialog = new ProgressDialog(activity);
            // The view is used only to give the update dialog a context.
            this.v = view;
        }

        protected Void doInBackground(String... urls) {
            WebServiceEngine engine = new WebServiceEngine();
            resultObject = engine.checkVersion();
            return null;
        }

        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean isValid = resultObject.getBoolean("ok");
                JSONObject jsonObj = resultObject.getJSONObject("result");
                // The download link is read before ok is checked, so it is stored even when ok is
                // false; if the key is missing, the exception goes to the catch and shows the
                // connection toast.
                downloadLink = jsonObj.getString("download");
                if (isValid) {
                    String objStr = resultObject.getJSONObject("result").getString("version");
                    String version = "5.3.0";
                    // This is string equality, so a server version that is older or newer than
                    // "5.3.0" both open the dialog.
                    if (!version.equals(objStr)) {
                        downloadDialogGenerator(v);
                    }
                    // The isActive message is checked independently, so it can show on top of the
                    // update dialog.
                    boolean isActive = resultObject.getJSONObject("result").getBoolean("isActive");
                    if (!isActive) {
                        Toast.makeText(LoginActivity.this, resultObject.getJSONObject("result").getString("message"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }
        }

        protected void onPreExecute() {
            dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            dialog.show();
        }
    }

    //download
    protected void displayNotificationOne() {
        // The Downloader callbacks use these fields, so they must be assigned before execute is
        // called.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("دانلود اپلیکیشن")
                .setContentText("درحال دانلود نسخه جدید")
                .setSmallIcon(R.mipmap.logo);

        Downloader downloader = new Downloader();
        downloader.execute(downloadLink);
    }

    /**
     * doInBackground returns the saved file's path, or null after any failure; onPostExecute uses
     * the null to decide between cancelling the notification and installing.
     */
    private class Downloader extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every update uses notification id 1, so each progress step replaces the previous one
            // instead of adding a new notification.
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(1, mBuilder.build());

        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // This returns -1 when the server does not send a length, and the loop then skips
                // progress updates.
                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                // onPostExecute builds the installer URI from the same literal path, so the two
                // must be changed together.
                File file = new File("/sdcard/partakApp.apk");
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    if (lenghtOfFile > 0) {
                        // The multiplication is done in long, so files over about 21 MB do not
                        // overflow; for example, 307200 of 1228800 bytes gives 30720000 / 1228800
                        // = 25.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                }

                output.flush();
                output.close();
                input.close();
                // Only this app's own package goes to the installer, which refuses it when it is not
                // signed with the installed app's key.
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                if (archive == null || !getPackageName().equals(archive.packageName)) {
                    throw new IOException("Not a package of this app: " + f_url[0]);
                }
                return file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The percentage travels as a string through publishProgress and is parsed back into
            // an int here.
            mBuilder.setProgress(100, Integer.parseInt(progress[0]),
                    false);
            mNotifyManager.notify(1, mBuilder.build());
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The download failed, and the error was shown
            if (result == null) {
                mNotifyManager.cancel(1);
                return;
            }
            mBuilder.setContentText("اتمام دانلود");
            // Setting max and progress to 0 removes the progress bar from the notification.
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(1, mBuilder.build());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File("/sdcard/partakApp.apk")),
                    "application/vnd.android.package-archive");
            // NEW_TASK is set because the installer is started from a callback rather than from a
            // direct user action in this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

    }

    /**
     * This builds the same layout as CheckUpdate and also assigns the dialog field, so onClick
     * always dismisses the newest dialog.
     */
    private void downloadDialogGenerator(View view) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "BYekan.ttf");
        dialog = new Dialog(view.getContext());
        dialog.setContentView(R.layout.download_dialog);

        TextView txt_exit = dialog.findViewById(R.id.txt_exit);
        txt_exit.setTypeface(typeFace);

        Button dialogDownload = dialog.findViewById(R.id.btn_download);
        dialogDownload.setTypeface(typeFace);

        Button dialogCancel = dialog.findViewById(R.id.btn_cancel);
        dialogCancel.setTypeface(typeFace);

        dialogDownload.setOnClickListener(this);
        dialogCancel.setOnClickListener(this);

        dialog.show();
    }

    public void CheckUpdate() throws JSONException {

        if (isNetworkConnected()) {
            // The constructor arguments keep default response handling and use the standard HTTP
            // and HTTPS ports.
            AsyncHttpClient myClient = new AsyncHttpClient(false, 80, 443);

            RequestParams myParams = new RequestParams();
            myParams.put("action", "GetLatestVersion");
            myParams.put("worker", "android");
            myParams.put("auth", "");
            myParams.put("data", "");


            // The same 15-second limit applies to the whole request, the connect and the response.
            myClient.setTimeout(15000);
            myClient.setConnectTimeout(15000);
            myClient.setResponseTimeout(15000);

            myClient.post(WebServiceEngine.address(), myParams, new TextHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    try {
                        JSONObject jsonObj = new JSONObject(res);
                        boolean ok = jsonObj.getBoolean("ok");

                        if (ok) {
                            // Android's getString coerces non-string values, so this works whether
                            // result arrives as an encoded string or as a nested object, which is
                            // then re-parsed.
                            String result = jsonObj.getString("result");
                            JSONObject resultObj = new JSONObject(result);

                            String version = resultObj.getString("version");
                            downloadLink = resultObj.getString("download");

                            Log.e("V1",version);
                            Log.e("V2","5.3.0");

                            // As in CheckVersionCall, any version string other than "5.3.0" opens
                            // the dialog.
                            if (!"5.3.0".equals(version)) {
                                Typeface typeFace = Typeface.createFromAsset(getAssets(), "BYekan.ttf");
                                dialog = new Dialog(LoginActivity.this);
                                dialog.setContentView(R.layout.download_dialog);

                                TextView txt_exit = dialog.findViewById(R.id.txt_exit);
                                txt_exit.setTypeface(typeFace);

                                Button dialogDownload = dialog.findViewById(R.id.btn_download);
                                dialogDownload.setTypeface(typeFace);

                                Button dialogCancel = dialog.findViewById(R.id.btn_cancel);
                                dialogCancel.setTypeface(typeFace);

                                dialogDownload.setOnClickListener(LoginActivity.this);
                                dialogCancel.setOnClickListener(LoginActivity.this);

                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                }

            });
        }

    }

}
