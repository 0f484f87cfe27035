package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebServiceStub;

/**
 * Stand-in for the phone that hosts the app, run by the README's start command: starts the web
 * service stand-in, points the app at it, starts the launcher activity as a launcher does, and
 * prints the texts that the screen and the update dialog show (icon glyphs as \\uXXXX).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub stub = new WebServiceStub(0);
        System.setProperty("partak.webservice", stub.address());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Unlike a phone, which keeps the app running, this run looks only once: it idles the main
        // looper until a dialog appears or 5 seconds pass, prints what is visible, then stops the
        // web service.
        for (long end = System.currentTimeMillis() + 5000; ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        stub.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            StringBuilder line = new StringBuilder();
            for (char c : (text.getText().length() > 0 ? text.getText() : text.getHint()).toString().toCharArray()) {
                line.append(c >= '\ue000' && c <= '\uf8ff' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            System.out.println(line);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
