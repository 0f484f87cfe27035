/*
 * Every test first logs in through the real LoginActivity and builds the dashboard from the intent
 * that login started. The dashboard therefore sees the same extras and stored customer info that a
 * real login leaves. The tests then check the overview texts, the credit ring through a recording
 * Canvas, the satellite buy menu, the right drawer and its entries, and how web-call errors
 * surface.
 */
package ir.cydaro.partakcustomerTCI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.cydaro.partakcustomerTCI.util.ArcProgress;
import ir.cydaro.partakcustomerTCI.ws.rest.Pofak;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest extends AppTest {
    /**
     * Screens are recognised by the action of the intent that starts them.
     */
    private static final String MENU = "ir.cydaro.partakcustomerTCI.menu.";

    private DashboardActivity dashboard;
    private DrawerLayout drawer;
    private ListView drawerList;

    @Before
    public void openAsLoginDoes() throws Exception {
        login("2188776655", "pass1234");
        dashboard = Robolectric.buildActivity(DashboardActivity.class, nextStarted()).setup().get();
        drawer = dashboard.findViewById(R.id.drawer_layout);
        drawerList = dashboard.findViewById(R.id.navList);
    }

    @Test
    public void overviewShowsCustomerAndCredit() {
        assertEquals("2188776655", text(R.id.lbl_username));
        assertEquals("مریم احمدی", text(R.id.lbl_fullName));
        assertEquals("ADSL 8 مگابیت یک ماهه", text(R.id.lbl_service));
        assertEquals(View.LAYOUT_DIRECTION_RTL, drawer.getLayoutDirection());
        // FLAG_SECURE keeps the screen out of screenshots and the recents thumbnail.
        assertTrue((dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        View bar = dashboard.getSupportActionBar().getCustomView();
        assertEquals("\uf013", ((TextView) bar.findViewById(R.id.ico_setting)).getText().toString());

        List<String> texts = new ArrayList<String>();
        // The Canvas subclass below records calls instead of painting; draw runs onDraw against
        // it, so the texts and sweeps can be read back.
        float[] sweeps = new float[2];
        ((ArcProgress) dashboard.findViewById(R.id.arc_progress)).draw(new Canvas() {
            int arcs;

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                // onDraw draws the track first and the fill second, so index 0 is the track.
                sweeps[arcs++] = sweep;
            }
        });
        // 1536.9 MB of 4096 left: 1536 * 100 / 4096 = 37 percent
        assertTrue(texts.containsAll(List.of("37%", "1536 مگابایت", "12 روز")));
        // Fill sweep: 360 * 37 / 100 = 133.2 degrees, checked within 0.01.
        assertArrayEquals(new float[]{360, 360 * 37 / 100f}, sweeps, 0.01f);

        TextView status = drawerList.findViewById(R.id.tv_user_status);
        // The header row lives inside the drawer's list, so it is found through the ListView.
        assertEquals(dashboard.getResources().getColor(R.color.d_success), status.getCurrentTextColor());
        assertEquals("مریم احمدی", ((TextView) drawerList.findViewById(R.id.tv_user_fullname)).getText().toString());

        // A service without a volume quota has a total credit of zero
        dashboard.getSharedPreferences("CustomerInfo", Context.MODE_PRIVATE).edit().putString("totalCredit", "0").commit();
        // No assert follows: this passes as long as a dashboard built with this stored zero total
        // and no intent sets up without throwing.
        Robolectric.buildActivity(DashboardActivity.class).setup();
    }

    @Test
    public void buyMenuItemsOpenTheirLists() throws Exception {
        ViewGroup menu = dashboard.findViewById(R.id.menu);
        // Per item: the action suffix, the extra holding the list, and the key of the stub data
        // array it must equal.
        String[][] expected = {{"ByService", "serviceList", "services"}, {"ByTimeTraffic", "trafficList", "timeTraffic"},
                {"ByTraffic", "trafficList", "traffic"}};
        for (int item = 1; item <= 3; item++) {
            // Child 0 is the main button; each round reopens the menu, because the previous item
            // tap closed it.
            menu.getChildAt(0).performClick();
            assertEquals(View.VISIBLE, menu.getChildAt(item).getVisibility());
            menu.getChildAt(item).performClick();
            assertEquals(View.GONE, menu.getChildAt(item).getVisibility());
            // Waits, because the list is fetched in the background before the screen starts.
            Intent screen = nextStarted();
            assertEquals(MENU + expected[item - 1][0], screen.getAction());
            // Compared as text, so the extra must be exactly the array's compact JSON form.
            assertEquals(stubData().getJSONArray(expected[item - 1][2]).toString(), screen.getStringExtra(expected[item - 1][1]));
        }
    }

    @Test
    public void homeAndBuyButtonsToggleTheRightDrawer() throws Exception {
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        dashboard.onOptionsItemSelected(home);
        // The drawer animates, so the wait repeats until both its open and visible states match
        // the target.
        waitFor(() -> drawerSettled(true));
        dashboard.onOptionsItemSelected(home);
        waitFor(() -> drawerSettled(false));
        dashboard.onOptionsItemSelected(home);
        waitFor(() -> drawerSettled(true));
        ((ViewGroup) dashboard.findViewById(R.id.menu)).getChildAt(0).performClick();
        // Tapping the buy menu's main button must also close the open drawer.
        waitFor(() -> drawerSettled(false));
    }

    private boolean drawerSettled(boolean open) {
        // Steps the drawer's settle animation, which otherwise advances only as frames are drawn.
        drawer.computeScroll();
        return drawer.isDrawerOpen(Gravity.RIGHT) == open && drawer.isDrawerVisible(Gravity.RIGHT) == open;
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        JSONObject customer = stubData().getJSONArray("customers").getJSONObject(0);
        // Rows: drawer position, expected action, and, for screens fed by a web call, the extra
        // name and the key of its value in the first stub customer. Position 3 is tested
        // separately, and 5 starts a screen outside the menu package.
        String[][] expected = {{"1", MENU + "RemainDayCredit"}, {"2", MENU + "ChangeNetPassword"},
                {"4", MENU + "ServiceHistory", "serviceHistoryReport", "history"},
                {"5", "ir.cydaro.partakcustomerTCI.view.ViewBillingHistory", "billingHistory", "bill"},
                {"6", MENU + "MessageInbox", "messageInboxReport", "inbox"}, {"7", MENU + "NotificationInbox"},
                {"8", MENU + "SendTicket"}, {"9", MENU + "ActiveReservedService", "serviceInfo", "reserve"}};
        for (String[] entry : expected) {
            clickEntry(Integer.parseInt(entry[0]));
            Intent screen = nextStarted();
            assertEquals(entry[1], screen.getAction());
            if (entry.length > 2) {
                // toString turns the stub's value into the compact JSON text the extra must carry.
                assertEquals(customer.get(entry[3]).toString(), screen.getStringExtra(entry[2]));
            }
        }
    }

    @Test
    public void usageReportUnpacksDaysUsageAndMaximum() throws Exception {
        clickEntry(3);
        Intent report = nextStarted();
        assertEquals(MENU + "ReportUserUsage", report.getAction());
        // Days and per-day volumes come as parallel arrays; maxUsage is the largest of 120, 340
        // and 90.
        assertArrayEquals(new String[]{"1405/09/20", "1405/09/21", "1405/09/22"}, report.getStringArrayExtra("daysArray"));
        assertArrayEquals(new int[]{120, 340, 90}, report.getIntArrayExtra("hajmArray"));
        assertEquals(340, report.getIntExtra("maxUsage", -1));
    }

    @Test
    public void webCallErrorsReachTheScreenOrAToast() throws Exception {
        // A token the service rejects; the screen still starts, carrying the server's message
        // instead of data.
        Pofak.lina = "expired";
        clickEntry(4);
        Intent screen = nextStarted();
        assertEquals(MENU + "ServiceHistory", screen.getAction());
        assertEquals("نشست شما معتبر نیست؛ دوباره وارد شوید", screen.getStringExtra("message"));

        int closedPort;
        // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
        // the next request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // address() reads this property on every call, so the change applies at once.
        System.setProperty("partak.webservice", "http://127.0.0.1:" + closedPort + "/api/webservice/");
        clickEntry(4);
        // A refused connection surfaces as the connection error toast.
        waitFor(() -> "خطا در ارتباط با سرور!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsAndAboutIconsOpenTheirScreens() {
        View bar = dashboard.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.ico_setting).performClick();
        assertEquals(MENU + "Setting", shadowOf(dashboard).getNextStartedActivity().getAction());
        bar.findViewById(R.id.ico_aboutus).performClick();
        assertEquals(MENU + "Aboutus", shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    @Test
    public void exitEntryOpensDialogThatCancelCloses() {
        // Row 10 is the exit entry, read through the adapter's own view for that position.
        assertEquals("خروج", ((TextView) drawerList.getAdapter().getView(10, null, drawerList)).getText().toString());
        clickEntry(10);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_exit_cancel).performClick();
        assertFalse(exit.isShowing());
    }

    private void clickEntry(int position) {
        // performItemClick takes the row view, position and id; a fresh adapter view serves as the
        // row, and the position doubles as the id.
        drawerList.performItemClick(drawerList.getAdapter().getView(position, null, drawerList), position, position);
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }
}
