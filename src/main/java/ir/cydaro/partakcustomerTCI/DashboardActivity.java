/*
 * Shows the signed-in customer's dashboard. It reads saved account values from the "CustomerInfo"
 * preferences into labels and an arc gauge, and builds a custom action bar, a right-side
 * navigation drawer and a satellite menu. Drawer and satellite choices either open another screen
 * by intent action or go through callWebService, which starts one of eight AsyncTask subclasses.
 * Each task shows a progress dialog, calls a WebServiceEngine method on a worker thread and stores
 * the reply in the shared resultJSON field. Back on the UI thread it reads the reply's "ok" flag
 * and opens a viewer screen with either the payload or the server's "msg". onCreate must run
 * initialize, generateActionbar and setupDrawer before the drawer callbacks and onPostCreate use
 * the fields those methods set.
 */
package ir.cydaro.partakcustomerTCI;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.cydaro.partakcustomerTCI.adaptors.MenuArrayAdapter;
import ir.cydaro.partakcustomerTCI.util.ArcProgress;
import ir.cydaro.partakcustomerTCI.util.satlliteMenu.SatelliteMenu;
import ir.cydaro.partakcustomerTCI.util.satlliteMenu.SatelliteMenuItem;
import ir.cydaro.partakcustomerTCI.ws.WebServiceEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is its own listener for two kinds of clicks: drawer list rows through onItemClick,
 * and the action bar icons and exit dialog buttons through onClick, which tells them apart by view
 * id.
 */
public class DashboardActivity extends AppCompatActivity implements OnItemClickListener, OnClickListener {
    /**
     * Support action bar, set in generateActionbar; the drawer toggle's open and close callbacks
     * retitle it, so it must be set before the drawer can first open.
     */
    private ActionBar mActionBar;
    /**
     * Drawer container from the dashboard layout; every open, close and isDrawerOpen check uses
     * Gravity.RIGHT, matching the right-to-left direction forced in onCreate.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * List inside the drawer; one non-selectable header row sits above the menu labels, which
     * shifts every click position by one.
     */
    private ListView mDrawerList;
    /**
     * Links the drawer to the action bar home indicator; created in setupDrawer and later used by
     * onPostCreate, onConfigurationChanged and onOptionsItemSelected.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title captured in onCreate and put back on the action bar each time the drawer closes.
     */
    private String mActivityTitle;
    /**
     * Latest web service reply. Whichever task's doInBackground runs writes it, and that task's
     * onPostExecute reads it; all eight tasks share this one field, so each call replaces the
     * previous reply.
     */
    private JSONObject resultJSON;
    /**
     * Exit confirmation dialog created by exitDialogGenerator; onClick dismisses it for both exit
     * buttons, which only exist once that method has run.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The direction is set before setContentView, so the inflated layout is laid out right to
        // left from the start.
        forceRTLIfSupported();
        // Block screenshots and screen recording of this activity
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dashboard);
        // Must run before setupDrawer and addDrawerItems, because it looks up mDrawerLayout and
        // mDrawerList, which both of those use.
        initialize();
        // Captured before any drawer callback runs, because onDrawerClosed restores this value.
        mActivityTitle = getTitle().toString();
        // Sets mActionBar, which the toggle callbacks built in setupDrawer dereference.
        generateActionbar();
        setupDrawer();
        addDrawerItems();
    }

    /**
     * Initial all variables
     */
    private void initialize() {
        mDrawerList = findViewById(R.id.navList);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        int totalCredit;
        int remainCredit;
        // Values come from the private "CustomerInfo" preferences file; every string lookup here
        // falls back to an empty string when its key is absent.
        SharedPreferences customerInfo = getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE);
        // The same font asset is loaded again in addDrawerItems and exitDialogGenerator; each call
        // builds its own Typeface.
        Typeface typeFace = Typeface.createFromAsset(DashboardActivity.this.getAssets(), "BYekan.ttf");
        TextView tv_username = findViewById(R.id.lbl_username);
        tv_username.setTypeface(typeFace);
        tv_username.setText(customerInfo.getString("tel", ""));

        TextView tv_fullName = findViewById(R.id.lbl_fullName);
        tv_fullName.setTypeface(typeFace);
        tv_fullName.setText(customerInfo.getString("fullName", ""));

        TextView tv_service = findViewById(R.id.lbl_service);
        tv_service.setTypeface(typeFace);
        tv_service.setText(customerInfo.getString("serviceName", ""));

        ArcProgress arcProgress = findViewById(R.id.arc_progress);
        // totalCredit and remainDays are parsed as whole numbers, while remainCredit is parsed as
        // a double and cast to int, which drops any fraction; for example a stored "1536.8" shows
        // as 1536.
        totalCredit = Integer.valueOf(customerInfo.getString("totalCredit", ""));
        remainCredit = (int) Double.parseDouble(customerInfo.getString("remainCredit", ""));
        // The gauge shows two text lines: remaining volume with a Persian unit suffix, and
        // remaining days with a Persian unit suffix.
        arcProgress.setHajm(String.valueOf(remainCredit) + " مگابایت");
        int remainDay = Integer.valueOf(customerInfo.getString("remainDays", ""));
        arcProgress.setRooz(String.valueOf(remainDay) + " روز");
        // A full 360-degree arc, so the percentage set below fills part of a complete circle.
        arcProgress.setArcAngle(360);
        // Integer percentage of credit left, using integer division that truncates. For example,
        // remainCredit 750 and totalCredit 2000 give 750 * 100 / 2000 = 37. A totalCredit of zero
        // (a service without a volume quota) shows 0.
        arcProgress.setProgress(totalCredit == 0 ? 0 : remainCredit * 100 / totalCredit);
        arcProgress.setStrokeWidth(20);

        // The ids given to the three items (1 to 3) are the values eventOccured receives, so they
        // must stay in step with the switch in the click listener below.
        SatelliteMenu menu = findViewById(R.id.menu);
        menu.setMainImage(R.string.txt_buy);
        List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
        items.add(new SatelliteMenuItem(1, R.string.ic_1));
        items.add(new SatelliteMenuItem(2, R.string.ic_3));
        items.add(new SatelliteMenuItem(3, R.string.ic_2));
        menu.addItems(items);
        // Tapping the main menu button only closes the drawer if it is open; it starts no web call
        // itself.
        menu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
            }
        });
        // Maps satellite ids to callWebService options: id 1 fetches the service list (option 4),
        // id 2 the by-time traffic list (option 6) and id 3 the traffic list (option 3). Any other
        // id falls through and does nothing.
        menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
            public void eventOccured(int id) {
                switch (id) {
                    case 1:
                        callWebService(4);
                        break;
                    case 2:
                        callWebService(6);
                        break;
                    case 3:
                        callWebService(3);
                        break;
                }
            }
        });
    }

    /**
     * EventName: callWebService
     * InputVariable: int
     * Comment: This function is responsible to call Asynctask of the WebServices
     *
     * @param option the number of the webserviceAsynctask
     */
    private void callWebService(int option) {
        // Each option builds a new task instance, since an AsyncTask can be executed only once.
        // Options outside 1 to 8 match no case and start nothing. onItemClick passes 1, 2, 5, 7
        // and 8; the satellite menu passes 3, 4 and 6.
        switch (option) {
            // GetServiceHistory
            case 1:
                ServiceHistoryCall serviceHistoryCall = new ServiceHistoryCall(DashboardActivity.this);
                // execute() runs onPreExecute on the UI thread, doInBackground on a worker thread,
                // then onPostExecute back on the UI thread.
                serviceHistoryCall.execute();
                break;
            // GetMessageInbox
            case 2:
                MessageInboxCall messageInboxCall = new MessageInboxCall(DashboardActivity.this);
                messageInboxCall.execute();
                break;
            // GetTrafficList
            case 3:
                ServiceTrafficListCall serviceTrafficListCall = new ServiceTrafficListCall(DashboardActivity.this);
                serviceTrafficListCall.execute();
                break;
            // GetServiceList
            case 4:
                ServiceServiceListCall serviceServiceListCall = new ServiceServiceListCall(DashboardActivity.this);
                serviceServiceListCall.execute();
                break;
            // GetServiceBillingHistory
            case 5:
                ServiceBillingHistory serviceBillingHistory = new ServiceBillingHistory(DashboardActivity.this);
                serviceBillingHistory.execute();
                break;
            // GetByTimeTrafficList
            case 6:
                ServiceTimeTrafficList serviceTimeTrafficList = new ServiceTimeTrafficList(DashboardActivity.this);
                serviceTimeTrafficList.execute();
                break;
            // CheckReservedService
            case 7:
                ServiceCheckReservedServiceCall reservedServiceCall = new ServiceCheckReservedServiceCall(DashboardActivity.this);
                reservedServiceCall.execute();
                break;
            // UserUsageReport
            case 8:
                ServiceUsageReportCall usageReportCall = new ServiceUsageReportCall(DashboardActivity.this);
                usageReportCall.execute();
        }
    }

    /**
     * EventName: GenerateActionbar
     * Comment: This function is responsible for Creating the main menu of android's actionbar
     */
    private void generateActionbar() {
        // Both action bar icons are glyphs from an icon font asset, so the TextViews are given
        // icon-font strings rather than images.
        Typeface iconFace = Typeface.createFromAsset(DashboardActivity.this.getAssets(), "fontawesome-webfont.ttf");
        mActionBar = getSupportActionBar();
        // The default title is hidden; the inflated custom view holding the setting and about
        // icons is shown in its place.
        mActionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);

        //Generate setting icon
        TextView ico_setting = mCustomView.findViewById(R.id.ico_setting);
        ico_setting.setTypeface(iconFace);
        ico_setting.setText(R.string.font_setting_icon);
        // Both icons send clicks to this activity's onClick, which picks the Setting or Aboutus
        // screen by view id.
        ico_setting.setOnClickListener(this);
        // Generate About US icon
        TextView ico_aboutus = mCustomView.findViewById(R.id.ico_aboutus);
        ico_aboutus.setTypeface(iconFace);
        ico_aboutus.setText(R.string.font_about_icon);
        ico_aboutus.setOnClickListener(this);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Turns on the home indicator that onOptionsItemSelected uses to open and close the
        // drawer.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    /**
     * EventName: addDrawerItems
     * Comment: This function is responsible for Creating the Menu items
     */
    private void addDrawerItems() {
        View header = getLayoutInflater().inflate(R.layout.header_menu, null);
        // Added with isSelectable false, and before setAdapter, as older ListView versions
        // require. It takes position 0, so the first menu label sits at position 1 in onItemClick.
        mDrawerList.addHeaderView(header, null, false);
        // Array of strings for ListView Title
        String[] menu = new String[]{
                "اطلاعات حساب کاربری",
                "تغییر کلمه عبور اینترنت",
                "گزارش مصرف روزانه",
                "سابقه سرویس ها",
                "گردش حساب و سوابق مالی",
                "سابقه پیامکهای دریافت شده",
                "پیامها واطلاع رسانی ها",
                "ارسال تیکت پشتیبانی",
                "فعالسازی سرویس رزرو",
                "خروج"
        };
        // onItemClick's positions 1 to 10 follow the order of these ten labels, so reordering,
        // adding or removing a label needs a matching change there.
        mDrawerList.setAdapter(new MenuArrayAdapter(this, menu));
        SharedPreferences customerInfo = getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE);
        // Sets Custom font for drawer items
        Typeface typeFace = Typeface.createFromAsset(DashboardActivity.this.getAssets(), "BYekan.ttf");
        Typeface iconFace = Typeface.createFromAsset(DashboardActivity.this.getAssets(), "fontawesome-webfont.ttf");

        TextView tv_user_status = header.findViewById(R.id.tv_user_status);
        tv_user_status.setTypeface(iconFace);
        tv_user_status.setText(R.string.font_user_profile_icon);
        // The status icon colour follows the saved "online" flag: the success colour when true,
        // white when false or absent.
        boolean online = customerInfo.getBoolean("online", false);
        if (online) {
            tv_user_status.setTextColor(getResources().getColor(R.color.d_success));
        } else {
            tv_user_status.setTextColor(getResources().getColor(R.color.white));
        }
        TextView tv_user_fullname = header.findViewById(R.id.tv_user_fullname);
        tv_user_fullname.setTypeface(typeFace);
        tv_user_fullname.setText(customerInfo.getString("fullName", ""));

        // Registered after the header and adapter are in place, so the header's position 0 is
        // already fixed.
        mDrawerList.setOnItemClickListener(this);

    }

    /**
     * EventName: setupDrawer
     * Comment: This function is responsible to create menu
     */
    @SuppressWarnings("ConstantConditions")
    private void setupDrawer() {
        // The open and close callbacks swap the action bar title between a fixed menu label and
        // mActivityTitle, then ask for the options menu to be rebuilt.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Replaces the actionbar's title to Menu
                mActionBar.setTitle("منو");
                // Re-call onPrepareOptionsMenu(Menu) to show action icons
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Replaces the actionbar's title to the activity title
                mActionBar.setTitle(mActivityTitle);
                // Re-call onPrepareOptionsMenu(Menu) to hide action icons
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle receives the drawer's slide, open and close events through this listener;
        // without it the title swap never runs.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's open state. This runs after onCreate, once any
        // restored state has been applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the toggle can refresh its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home clicks are handled here directly by toggling the right-side drawer, and the method
        // returns false without passing the click to the toggle below.
        if ((null != item) && (item.getItemId() == android.R.id.home)) {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
            return false;
        }
        // Other items go to the toggle first and then to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * EventName: onItemClick
     * Comment: This function is responsible to call Asynctask based on menu position
     *
     * @param parent   ListView
     * @param view     listview
     * @param position position of the item
     * @param id       Formal ID
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, which is not selectable and matches no case; position n is the
        // nth label from addDrawerItems. For example, position 3 runs callWebService(8) for the
        // usage report, and position 10 opens the exit dialog.
        switch (position) {
            // RemainDayCredit
            case 1:
                // Opens an implicit intent by action string; startActivity throws
                // ActivityNotFoundException if no activity answers that action.
                Intent intent = new Intent("ir.cydaro.partakcustomerTCI.menu.RemainDayCredit");
                startActivity(intent);
                break;
            // Change Internet Password
            case 2:
                Intent intent4 = new Intent("ir.cydaro.partakcustomerTCI.menu.ChangeNetPassword");
                startActivity(intent4);
                break;
            case 3:
                callWebService(8);
                break;
            case 4:
                callWebService(1);
                break;
            case 5:
                callWebService(5);
                break;
            case 6:
                callWebService(2);
                break;
            case 7:
                Intent intent2 = new Intent("ir.cydaro.partakcustomerTCI.menu.NotificationInbox");
                startActivity(intent2);
                break;
            case 8:
                Intent intent3 = new Intent("ir.cydaro.partakcustomerTCI.menu.SendTicket");
                startActivity(intent3);
                break;
            case 9:
                callWebService(7);
                break;
            case 10:
                // The clicked row's view is passed along so the dialog can take its context.
                exitDialogGenerator(view);
                break;
        }
    }

    /**
     * Sets RTL Layout Direction
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported() {
        // setLayoutDirection exists only from API 17, so older devices keep their default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onClick(View v) {
        // Every click handled here first closes an open drawer, the exit dialog buttons included.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_exit_cancel:
                // Here dialog is the activity's exit dialog field, which exitDialogGenerator has
                // set before these buttons can exist.
                dialog.dismiss();
                break;
            case R.id.btn_exit_ok:
                dialog.dismiss();
                // System.exit ends the whole process with status 1, not just this activity.
                System.exit(1);
                break;
            case R.id.ico_setting:
                intent = new Intent("ir.cydaro.partakcustomerTCI.menu.Setting");
                startActivity(intent);
                break;
            case R.id.ico_aboutus:
                intent = new Intent("ir.cydaro.partakcustomerTCI.menu.Aboutus");
                startActivity(intent);
                break;
        }
    }

    /**
     * This function is responsible to create custom dialog
     *
     * @param view the clicked view whose context hosts the dialog
     */
    private void exitDialogGenerator(View view) {
        // Each call builds a new Dialog and replaces the field, so onClick dismisses the most
        // recently shown one.
        Typeface typeFace = Typeface.createFromAsset(DashboardActivity.this.getAssets(), "BYekan.ttf");
        dialog = new Dialog(view.getContext());
        dialog.setContentView(R.layout.exit_dialog);
        TextView txt_exit = dialog.findViewById(R.id.txt_exit);
        txt_exit.setTypeface(typeFace);
        Button dialogExit = dialog.findViewById(R.id.btn_exit_ok);
        dialogExit.setTypeface(typeFace);
        Button dialogCancel = dialog.findViewById(R.id.btn_exit_cancel);
        dialogCancel.setTypeface(typeFace);
        // Both buttons send clicks to onClick: cancel only dismisses the dialog, while confirm
        // dismisses it and ends the process.
        dialogExit.setOnClickListener(this);
        dialogCancel.setOnClickListener(this);
        dialog.show();
    }

    /**
     * ServiceBillingHistory Asynctask Class
     */
    private class ServiceBillingHistory extends AsyncTask<String, Void, Void> {
        /**
         * This field hides the activity's exit dialog field of the same name, so inside the task
         * dialog means the progress dialog.
         */
        private ProgressDialog dialog;

        public ServiceBillingHistory(DashboardActivity activity) {
            // Built with the activity as its context so it appears over the dashboard; it is shown
            // in onPreExecute.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Runs on a worker thread and stores the reply in the activity's shared field instead
            // of returning it, so the result parameter of onPostExecute is always null.
            DashboardActivity.this.resultJSON = wse.getBillingHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closed before parsing, so the progress dialog never stays up when parsing throws.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Any exception here skips the intent and shows the connection error toast instead.
            // That includes a missing key, a wrong type, or a null reply, which makes getBoolean
            // throw NullPointerException.
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // On success the "bill" object nested under "result" goes to the billing
                    // history screen as a JSON string extra "billingHistory". On failure the same
                    // screen gets only the server's "msg" under "message".
                    JSONObject resultObject = resultJSON.getJSONObject("result").getJSONObject("bill");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.view.ViewBillingHistory");
                    Bundle bundle = new Bundle();
                    bundle.putString("billingHistory", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    intent = new Intent("ir.cydaro.partakcustomerTCI.view.ViewBillingHistory");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // The message is set before show(), while the task is still on the UI thread.
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }

    }

    /**
     * ServiceTimeTrafficList Asynctask Class
     */
    private class ServiceTimeTrafficList extends AsyncTask<String, Void, Void> {
        /**
         * Like the billing task, this field hides the activity's exit dialog; it is created here
         * and shown in onPreExecute.
         */
        private ProgressDialog dialog;

        public ServiceTimeTrafficList(DashboardActivity activity) {
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches the by-time traffic list on the worker thread into the shared reply field.
            DashboardActivity.this.resultJSON = wse.getTimeTrafficList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // On success the "services" array under "result" is passed as the string extra
                    // "trafficList"; ServiceTrafficListCall uses the same key name for a different
                    // screen.
                    JSONArray resultObject = resultJSON.getJSONObject("result").getJSONArray("services");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ByTimeTraffic");
                    Bundle bundle = new Bundle();
                    bundle.putString("trafficList", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // On failure the screen is still opened, with only the server's "msg" under
                    // the "message" extra.
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ByTimeTraffic");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }
    }

    /**
     * ServiceServiceListCall Asynctask Class
     */
    private class ServiceServiceListCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public ServiceServiceListCall(DashboardActivity activity) {
            // Progress dialog owned by this task; dismissed in onPostExecute only if it is still
            // showing.
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches the service list off the UI thread; the reply is read back from the shared
            // field in onPostExecute.
            DashboardActivity.this.resultJSON = wse.getServiceList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // On success the "services" array is serialized back to text and passed as the
                    // extra "serviceList", so the receiving screen re-parses it.
                    JSONArray resultObject = resultJSON.getJSONObject("result").getJSONArray("services");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ByService");
                    Bundle bundle = new Bundle();
                    bundle.putString("serviceList", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // Failure opens the same service screen carrying the server's "msg" as
                    // "message".
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ByService");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }

    }


    /**
     * ServiceTrafficListCall  Asynctask Class
     */
    private class ServiceTrafficListCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public ServiceTrafficListCall(DashboardActivity activity) {
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches the traffic list; this task is started by the satellite menu's third item.
            DashboardActivity.this.resultJSON = wse.getTrafficList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // On success the "services" array becomes the "trafficList" extra of the
                    // traffic screen; a missing key throws and ends in the toast.
                    JSONArray resultObject = resultJSON.getJSONObject("result").getJSONArray("services");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ByTraffic");
                    Bundle bundle = new Bundle();
                    bundle.putString("trafficList", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // On failure the traffic screen gets the server's "msg" text instead of a
                    // list.
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ByTraffic");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }
    }

    /**
     * ServiceHistoryCall  Asynctask Class
     */
    private class ServiceHistoryCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public ServiceHistoryCall(DashboardActivity activity) {
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches service history; this task is started from drawer position 4.
            DashboardActivity.this.resultJSON = wse.serviceHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // On success the "history" array under "result" is passed as the
                    // "serviceHistoryReport" string extra.
                    JSONArray resultObject = resultJSON.getJSONObject("result").getJSONArray("history");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ServiceHistory");
                    Bundle bundle = new Bundle();
                    bundle.putString("serviceHistoryReport", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // On failure the history screen receives only the "message" extra.
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ServiceHistory");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }

    }

    /**
     * MessageInboxCall  Asynctask Class
     */
    private class MessageInboxCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public MessageInboxCall(DashboardActivity activity) {
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches the inbox; this task is started from drawer position 6.
            DashboardActivity.this.resultJSON = wse.messageInbox();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // On success the "inbox" array under "result" is passed as the
                    // "messageInboxReport" string extra.
                    JSONArray resultObject = resultJSON.getJSONObject("result").getJSONArray("inbox");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.MessageInbox");
                    Bundle bundle = new Bundle();
                    bundle.putString("messageInboxReport", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // On failure the inbox screen receives the server's "msg" as "message".
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.MessageInbox");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }

    }

    /**
     * serviceCheckReservedService Asynctask Class
     */
    private class ServiceCheckReservedServiceCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public ServiceCheckReservedServiceCall(DashboardActivity activity) {
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches reserved service information; this task is started from drawer position 9.
            DashboardActivity.this.resultJSON = wse.getServiceReserveInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {
                    // Unlike the other tasks, this one passes the whole "result" object, not a
                    // nested key, as the "serviceInfo" string extra.
                    JSONObject resultObject = resultJSON.getJSONObject("result");
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ActiveReservedService");
                    Bundle bundle = new Bundle();
                    bundle.putString("serviceInfo", resultObject.toString());
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // On failure the reserved service screen receives only the "message" extra.
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ActiveReservedService");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }

    }

    /**
     * ServiceUsageReportCall Asynctask Class
     */
    private class ServiceUsageReportCall extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;

        public ServiceUsageReportCall(DashboardActivity activity) {
            dialog = new ProgressDialog(activity);

        }

        @Override
        protected Void doInBackground(String... params) {
            WebServiceEngine wse = new WebServiceEngine();
            // Fetches the usage report; this task is started from drawer position 3.
            DashboardActivity.this.resultJSON = wse.userUsageReport();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                boolean ok = resultJSON.getBoolean("ok");
                Intent intent;
                if (ok) {// if the JSON got is correct
                    // Unlike the other tasks, this one unpacks the "usage" array itself and passes
                    // typed arrays instead of one JSON string.
                    JSONArray resultObject = resultJSON.getJSONObject("result").getJSONArray("usage");
                    // Two parallel arrays sized to the entry count, so index i of daysArray and
                    // index i of hajmArray describe the same entry.
                    String[] daysArray = new String[resultObject.length()];
                    int[] hajmArray = new int[resultObject.length()];
                    String day;
                    // max starts at 0, so an empty list, or one where every usage is negative,
                    // gives a maxUsage of 0. For usages 120, 300 and 80, the loop ends with max
                    // 300.
                    int hajm, max = 0;
                    for (int i = 0; i < resultObject.length(); i++) {
                        // Every backslash character is stripped from the date text before it is
                        // stored.
                        day = resultObject.getJSONObject(i).getString("date").replace("\\", "");
                        daysArray[i] = day;
                        // getInt throws when "usage" is missing or not numeric, which skips the
                        // intent and ends in the error toast.
                        hajm = resultObject.getJSONObject(i).getInt("usage");
                        hajmArray[i] = hajm;
                        if (max < hajm) max = hajm;
                    }
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ReportUserUsage");
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("daysArray", daysArray);
                    bundle.putIntArray("hajmArray", hajmArray);
                    // The largest usage is passed along with the arrays, so the receiving screen
                    // gets the peak value without scanning the array again.
                    bundle.putInt("maxUsage", max);
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                } else {
                    // On failure the report screen gets only the server's "msg" under "message",
                    // with no arrays.
                    intent = new Intent("ir.cydaro.partakcustomerTCI.menu.ReportUserUsage");
                    Bundle bundle = new Bundle();
                    bundle.putString("message", resultJSON.getString("msg"));
                    intent.putExtras(bundle);
                    DashboardActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(DashboardActivity.this, "خطا در ارتباط با سرور!", Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("درحال دریافت اطلاعات. لطفا کمی صبر کنید...");
            this.dialog.show();
        }

    }

}
