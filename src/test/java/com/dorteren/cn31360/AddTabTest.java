/*
 * Robolectric tests that drive the add tab of IndexActivity end to end: each test signs in, opens
 * the tab, clicks menu entries, and follows the started intents into the add form, call log, phone
 * contacts, import and map screens. A ContentProvider backed by an in-memory SQLite database
 * answers the call-log and contacts queries; device() builds its tables, and contacts() and
 * per-test inserts fill them. Helpers find menu rows by their visible text, read the webUrl extra
 * from started intents, and wait for loading dialogs to close. DeviceProvider.open counts cursors
 * not yet closed, so tests can check that the screens close every query.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorteren.cn31360.fragment.AddFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the add tab's forms, call log, phone contacts, contact import, card scan and map search. */
@RunWith(RobolectricTestRunner.class)
public class AddTabTest extends AppTestBase {

    /**
     * The four source choices in dialog order; the tests show that item 0 leads to the call log, 1
     * to phone contacts, 2 to the camera, and 3 straight to the blank form.
     */
    private static final String SOURCES = "在通话记录中添加,在手机通信录中添加,通过名片扫描添加,手动添加";
    /** The stand-in's card, its values encoded for the form's query. */
    private static final String CARD = "&aName=Li+Ming&aMobile=13912345678&aFax=010-88886666"
            + "&aEmail=liming%40sunrise.example&aAddress=ChinaShanghaiPudong12+Harbor+Road&aOrg=Sunrise+Foods+Ltd";

    /**
     * Kept so cardScanOutlivesRebuiltScreen can recreate the activity.
     */
    private ActivityController<IndexActivity> screen;
    private IndexActivity index;

    /** The device's call log and contacts: an in-memory database served under the authorities the app queries. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Each registered authority gets its own provider instance, so the database and the
         * counter are shared through static fields; device() sets db and closeDevice clears it.
         */
        static SQLiteDatabase db;
        /**
         * Cursors handed out and not yet closed; 0 after a screen loads means none were left open.
         */
        static int open;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Call-log URIs use table calls; contacts URIs turn their path into a table name, e.g.
            // /data/phones becomes data_phones and /contacts becomes contacts.
            String table = uri.getAuthority().equals(Calls.CONTENT_URI.getAuthority()) ? "calls" : uri.getPath().substring(1).replace('/', '_');
            open++;
            // Projection, selection and sort order pass straight to SQLite, so every column the
            // app asks for must exist in the tables device() builds.
            return new CursorWrapper(db.query(table, projection, selection, args, null, null, sort)) {
                @Override
                public void close() {
                    // Decrements only on the first close, so a cursor closed twice is not counted
                    // twice.
                    open -= isClosed() ? 0 : 1;
                    super.close();
                }
            };
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only query is backed by the database; the write methods change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void closeDevice() {
        // Tests that never call device() leave db null; closing it here makes the next test's
        // device() start empty.
        if (DeviceProvider.db != null) {
            DeviceProvider.db.close();
            DeviceProvider.db = null;
        }
    }

    private static void device() {
        // create(null) gives a fresh in-memory database for each call.
        SQLiteDatabase db = DeviceProvider.db = SQLiteDatabase.create(null);
        DeviceProvider.open = 0;
        db.execSQL("create table calls(_id integer primary key, date integer, number text, type integer, name text)");
        db.execSQL("create table contacts(_id integer primary key, display_name text, sort_key text)");
        // One row per contact detail: mimetype picks the kind and the data columns hold its
        // fields, e.g. Phone.NUMBER is data1 and StructuredPostal.COUNTRY is data10.
        db.execSQL("create table data(contact_id integer, mimetype text, data1 text, data2 text, data4 text, data7 text, data8 text, data10 text)");
        String[][] views = {{"phones", Phone.CONTENT_ITEM_TYPE}, {"emails", Email.CONTENT_ITEM_TYPE}, {"postals", StructuredPostal.CONTENT_ITEM_TYPE}};
        for (String[] v : views) {
            // Each view filters data by one mimetype, giving the tables that query() derives from
            // the phones, emails and postals URIs.
            db.execSQL("create view data_" + v[0] + " as select * from data where mimetype = '" + v[1] + "'");
        }
        // Registers the provider under both authorities so resolver queries for the call log and
        // for contacts reach the same database.
        Robolectric.setupContentProvider(DeviceProvider.class, Calls.CONTENT_URI.getAuthority());
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
    }

    private static void insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs are name then value, and every value is stored as text; SQLite's integer
            // affinity turns values like _id "1" back into numbers.
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        DeviceProvider.db.insert(table, null, cv);
    }

    /** Contacts: 李四 has no number (left out), 刘七 then heads the L group, 赵六 shares 张三's Z header. */
    private static void contacts() {
        // Contact 3 has only an email; contact 1 has a company, a work number, two mobiles, a work
        // fax, an email and an address.
        device();
        insert("contacts", "_id", 1, "display_name", "张三", "sort_key", "zhang san");
        insert("contacts", "_id", 2, "display_name", "赵六", "sort_key", "zhao liu");
        insert("contacts", "_id", 3, "display_name", "李四", "sort_key", "li si");
        insert("contacts", "_id", 4, "display_name", "刘七", "sort_key", "liu qi");
        insert("data", "contact_id", 1, "mimetype", Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "东方贸易");
        insert("data", "contact_id", 1, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "010 6666 7777", Phone.TYPE, Phone.TYPE_WORK);
        insert("data", "contact_id", 1, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "139 1111 2222", Phone.TYPE, Phone.TYPE_MOBILE);
        insert("data", "contact_id", 1, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "010-6666 8888", Phone.TYPE, Phone.TYPE_FAX_WORK);
        // A second mobile for contact 1; the expected form values use the first one, with its
        // spaces removed.
        insert("data", "contact_id", 1, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "13700000000", Phone.TYPE, Phone.TYPE_MOBILE);
        insert("data", "contact_id", 1, "mimetype", Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "zs@df.example");
        insert("data", "contact_id", 1, "mimetype", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.COUNTRY, "中国",
                StructuredPostal.CITY, "上海", StructuredPostal.STREET, "世纪大道1号");
        insert("data", "contact_id", 2, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "021-1234", Phone.TYPE, Phone.TYPE_HOME);
        insert("data", "contact_id", 3, "mimetype", Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ls@x.example");
        insert("data", "contact_id", 4, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "13600001111", Phone.TYPE, Phone.TYPE_MOBILE);
    }

    /** Signs in and opens the add tab. */
    private void open() {
        // setup() moves the activity through create, start and resume; signIn() supplies its
        // launch intent.
        screen = Robolectric.buildActivity(IndexActivity.class, signIn()).setup();
        index = screen.get();
        // The tab's list only exists after the tab is shown, so the test waits for it.
        index.findViewById(R.id.nav_radio2).performClick();
        waitFor("the add tab", () -> index.findViewById(R.id.listViewAdd) != null);
        // Sign-in must have produced a session, which every form URL carries as uk.
        assertFalse(Global.sessionId.isEmpty());
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter, so rows that are not laid out on screen can
        // still be read and clicked.
        return list.getAdapter().getView(i, null, list);
    }

    private static void click(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

    /** Clicks a menu entry by its label; returns the dialog it shows, if any. */
    private AlertDialog choose(String label) {
        ListView menu = index.findViewById(R.id.listViewAdd);
        // Comparing with the dialog seen before the click tells a newly shown dialog apart from
        // one left by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares trimmed row text, so labels padded by the row layout still match.
            if (texts(row(menu, i)).trim().equals(label)) {
                click(menu, i);
                AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
                return dlg == before ? null : dlg;
            }
        }
        // fail throws, so the null return below is never reached.
        fail("no menu entry " + label);
        return null;
    }

    private static String items(AlertDialog dlg) {
        return String.join(",", shadowOf(dlg).getItems());
    }

    private static String url(Intent intent, Class<?> screen) {
        // Checks which screen the intent starts, then returns the page that screen is told to
        // load.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("webUrl");
    }

    private static String form(String page) {
        // Address of a blank add form: the page under CRM/Mobile with the session as uk; filled
        // forms append their fields after it.
        return Global.webAddr + "CRM/Mobile/" + page + ".aspx?uk=" + Global.sessionId;
    }

    /** Starts the screen the intent names and waits for its list to load. */
    private static <T extends Activity> ListView load(Class<T> screen, Intent intent, int list) {
        // setup() brings the screen to resumed before its list is read.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        ListView lv = a.findViewById(list);
        // Loading counts as finished once the latest dialog is no longer shown.
        waitFor("the list", () -> !ShadowDialog.getLatestDialog().isShowing());
        return lv;
    }

    @Test
    public void addFormsOpenWithSessionOrOfferSources() {
        open();
        // Entries that open their form directly, with no dialog.
        String[][] direct = {{"添加商机", "AppOpportunityAdd"}, {"添加订单", "AppSalesOrderAdd"},
                {"添加市场活动", "AppMarketingAdd"}, {"添加产品", "AppProductAdd"}};
        for (String[] d : direct) {
            assertNull(choose(d[0]));
            assertEquals(form(d[1]), url(nextStarted(index), AddActivity.class));
        }
        // Entries that first ask where the data should come from.
        String[][] sourced = {{"添加客户", "AppCustomerAdd"}, {"添加潜在客户", "AppPotentialCustomerAdd"}, {"添加联系人", "AppContactAdd"}};
        for (String[] s : sourced) {
            AlertDialog dlg = choose(s[0]);
            assertEquals(s[0], shadowOf(dlg).getTitle().toString());
            assertEquals(SOURCES, items(dlg));
            // Showing the source dialog must not start any screen by itself.
            assertNull(nextStarted(index));
            // Item 3 goes straight to the blank form.
            shadowOf(dlg).clickOnItem(3);
            assertEquals(form(s[1]), url(nextStarted(index), AddActivity.class));
        }
    }

    @Test
    public void callLogListsNewestFirstAndFillsForm() {
        device();
        // the newest call was at 18:30, listed on the 24-hour clock
        long evening = LocalDateTime.of(2023, 12, 16, 18, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Rows are inserted out of time order, and the list must show them newest first; this name
        // contains & and # to check they survive URL building.
        insert("calls", "date", evening - 300000, "number", "138 0000 1111", "type", Calls.INCOMING_TYPE, "name", "王五 & #2");
        // No name: the row shows the number in both lines.
        insert("calls", "date", evening, "number", "13900002222", "type", Calls.OUTGOING_TYPE);
        // An empty name is shown the same way as a missing one.
        insert("calls", "date", evening - 200000, "number", "010-5555", "type", Calls.MISSED_TYPE, "name", "");
        open();
        shadowOf(choose("添加潜在客户")).clickOnItem(0);
        Intent intent = nextStarted(index);
        assertEquals(CallLogActivity.class.getName(), intent.getComponent().getClassName());
        ListView lv = load(CallLogActivity.class, intent, R.id.lvCallLog);
        // Every cursor the call log opened must be closed once the list is shown.
        assertEquals("cursors left open", 0, DeviceProvider.open);
        // Prefixes of each row's text; the first row also checks the month-day and 24-hour time
        // format, the others only the name and number, with spaces stripped from the incoming
        // number.
        String[] rows = {"13900002222\n13900002222\n12-16 18:30\n", "010-5555\n010-5555\n", "王五 & #2\n13800001111\n"};
        // Call-type icons in the same newest-first order: outgoing, missed, incoming.
        int[] icons = {R.drawable.clogout, R.drawable.clogmiss, R.drawable.clogin};
        assertEquals(3, lv.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = row(lv, i);
            assertTrue(texts(row), texts(row).startsWith(rows[i]));
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
        }
        // Row 2 is the incoming call that has a name.
        click(lv, 2);
        // The list's context is the call log activity, and that activity is what starts the form.
        Activity calls = (Activity) lv.getContext();
        String filled = url(nextStarted(calls), AddActivity.class);
        assertTrue(filled, filled.startsWith(form("AppPotentialCustomerAdd") + "&aName="));
        // Uri.parse decodes the query value, so & and # come back intact only if the screen
        // encoded them.
        assertEquals("王五 & #2", Uri.parse(filled).getQueryParameter("aName"));
        assertEquals("13800001111", Uri.parse(filled).getQueryParameter("aMobile"));
    }

    @Test
    public void phoneContactsListWithHeadersAndFillForm() throws Exception {
        contacts();
        // a contact without a name (nor sort key) comes first, under no letter
        insert("contacts", "_id", 5);
        // The nameless contact's company contains & and #, which are checked after the round trip
        // through the URL.
        insert("data", "contact_id", 5, "mimetype", Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "甲&乙 #1");
        insert("data", "contact_id", 5, "mimetype", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "13500001111", Phone.TYPE, Phone.TYPE_MOBILE);
        open();
        shadowOf(choose("添加联系人")).clickOnItem(1);
        Intent intent = nextStarted(index);
        // The test expects OperType 0 for this single-pick mode, where the select and OK buttons
        // stay hidden.
        assertEquals("0", intent.getStringExtra("OperType"));
        ListView lv = load(MobContactsActivity.class, intent, R.id.lvContacts);
        Activity a = (Activity) lv.getContext();
        for (int id : new int[]{R.id.btnSelectAll, R.id.btnUnSelectAll, R.id.btnOK}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        assertEquals("cursors left open", 0, DeviceProvider.open);
        // Each row's text is the header letter when the row starts a group, then the name, then
        // one number; the nameless row has only its number, and contact 1 lists its first mobile
        // with spaces removed.
        String[] rows = {"13500001111\n", "L\n刘七\n13600001111\n", "Z\n张三\n13911112222\n", "赵六\n021-1234\n"};
        assertEquals(4, lv.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i], texts(row(lv, i)));
        }
        click(lv, 2);
        // The full decoded URL pins the field order and values: the work number becomes aPhone
        // with spaces removed, the work fax keeps its hyphen, and the address runs country, city
        // and street together.
        assertEquals(form("AppContactAdd") + "&aOrg=东方贸易&aName=张三&aMobile=13911112222&aPhone=01066667777"
                + "&aFax=010-66668888&aEmail=zs@df.example&aAddress=中国上海世纪大道1号",
                URLDecoder.decode(url(nextStarted(a), AddActivity.class), "UTF-8"));
        click(lv, 0);
        Uri filled = Uri.parse(url(nextStarted(a), AddActivity.class));
        assertEquals("甲&乙 #1", filled.getQueryParameter("aOrg"));
        // A missing name is sent as an empty aName rather than left out.
        assertEquals("", filled.getQueryParameter("aName"));
        assertEquals("13500001111", filled.getQueryParameter("aMobile"));
    }

    @Test
    public void importSelectedContacts() {
        contacts();
        open();
        // The import entry shows a dialog listing the three target forms.
        AlertDialog dlg = choose("从通讯录导入数据");
        assertEquals("导入客户数据,导入潜在客户数据,导入联系人数据", items(dlg));
        shadowOf(dlg).clickOnItem(1);
        Intent intent = nextStarted(index);
        assertEquals("1", intent.getStringExtra("OperType"));
        // The chosen target's add-form label is passed along as pageName.
        assertEquals("添加潜在客户", intent.getStringExtra("pageName"));
        ListView lv = load(MobContactsActivity.class, intent, R.id.lvContacts);
        Activity a = (Activity) lv.getContext();
        View all = a.findViewById(R.id.btnSelectAll), none = a.findViewById(R.id.btnUnSelectAll);

        // Pressing OK with nothing selected only shows a warning and keeps the screen open.
        a.findViewById(R.id.btnOK).performClick();
        assertEquals("请选择需要导入的记录", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        all.performClick();
        // Import lists the three contacts that have a phone, in the same order as the add list.
        CheckBox[] boxes = new CheckBox[3];
        for (int i = 0; i < 3; i++) {
            boxes[i] = row(lv, i).findViewById(R.id.select);
            assertTrue(boxes[i].getVisibility() == View.VISIBLE && boxes[i].isChecked());
        }
        // The test expects select-all to reappear when a box is unchecked and to hide again once
        // every box is checked.
        boxes[0].performClick();
        assertEquals(View.VISIBLE, all.getVisibility());
        boxes[0].performClick();
        assertEquals(View.GONE, all.getVisibility());
        none.performClick();
        for (int i = 0; i < 3; i++) {
            assertFalse(((CheckBox) row(lv, i).findViewById(R.id.select)).isChecked());
        }

        ((CheckBox) row(lv, 1).findViewById(R.id.select)).performClick();
        // Only row 1, which is contact 1, is selected before OK.
        a.findViewById(R.id.btnOK).performClick();
        // The screen must finish once the import request has completed.
        waitFor("the import", a::isFinishing);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        // The server must have received exactly one record, carrying the same values the add form
        // got, in the order company, name, mobile, phone, fax, email, address.
        List<String[]> kept = server.imported("Test");
        assertEquals(1, kept.size());
        assertArrayEquals(new String[]{"东方贸易", "张三", "13911112222", "01066667777", "010-66668888", "zs@df.example", "中国上海世纪大道1号"}, kept.get(0));
    }

    /** Takes the photo the camera request asks for and returns it to the add tab. */
    private void photo(int result) throws Exception {
        // Takes the pending camera request so its intent and request code can be answered.
        ShadowActivity.IntentForResult cam = shadowOf(index).getNextStartedActivityForResult();
        // The capture request must be the next started intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(index).getAction());
        // Only the low 16 bits are compared, because a request made from a support Fragment
        // carries the fragment's index in the upper bits.
        assertEquals(211, cam.requestCode & 0xffff);
        // Writes the picture where EXTRA_OUTPUT points, as a camera would, creating the folder
        // first.
        File out = new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/photo.png").toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result has no data intent, so the photo is only available from the output file.
        shadowOf(index).receiveResult(cam.intent, result, null);
    }

    @Test
    public void cardScanFillsChosenForm() throws Exception {
        open();
        AlertDialog dlg = choose("名片扫描");
        assertEquals("添加客户,添加潜在客户,添加联系人", items(dlg));
        // Item 1 picks the potential-customer form.
        shadowOf(dlg).clickOnItem(1);
        photo(Activity.RESULT_OK);
        Intent[] next = new Intent[1];
        // Recognition runs off the main thread, so the test waits for the form to start; the array
        // lets the lambda pass the intent out.
        waitFor("the recognised card", () -> (next[0] = nextStarted(index)) != null);
        assertEquals(form("AppPotentialCustomerAdd") + CARD, url(next[0], AddActivity.class));
        // The progress dialog must be closed once a card is recognised.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(choose("添加客户")).clickOnItem(2);
        // A cancelled photo must close the dialog without recognising anything.
        photo(Activity.RESULT_CANCELED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Points card recognition at another address on the same server so the request fails; the
        // screen must then show the failure toast and start nothing.
        Global.bcrAddr = Global.webAddr + "none?";
        shadowOf(choose("添加客户")).clickOnItem(2);
        photo(Activity.RESULT_OK);
        waitFor("the failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("名片识别失败！", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(index));
    }

    @Test
    public void cardScanOutlivesRebuiltScreen() throws Exception {
        open();
        // rebuilt while the card is being recognised: the gone screen's answer is dropped
        Field scan = AddFragment.class.getDeclaredField("mThread");
        // The fragment's private worker thread is read by reflection so the test can join it after
        // the recreate.
        scan.setAccessible(true);
        // Index 2 holds the add tab's fragment from before the recreate.
        Fragment tab = index.fragments.get(2);
        shadowOf(choose("名片扫描")).clickOnItem(0);
        photo(Activity.RESULT_OK);
        index = screen.recreate().get();
        ((Thread) scan.get(tab)).join();
        // Joining the thread and then idling the main looper runs any callback the old fragment
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt screen must not open a form for the old screen's scan.
        assertNull(nextStarted(index));

        // rebuilt while the camera is in front: the photo and the chosen form are kept
        shadowOf(choose("名片扫描")).clickOnItem(2);
        // The contact form, item 2, is chosen before recreating; the photo result then goes to the
        // rebuilt screen, which must still know the output file and the chosen form.
        index = screen.recreate().get();
        photo(Activity.RESULT_OK);
        Intent[] next = new Intent[1];
        waitFor("the recognised card", () -> (next[0] = nextStarted(index)) != null);
        assertEquals(form("AppContactAdd") + CARD, url(next[0], AddActivity.class));
    }

    @Test
    public void mapSearchOpensMapPage() {
        open();
        index.findViewById(R.id.addSearchBtn).performClick();
        // The search button opens the map page in DetailActivity, not AddActivity.
        assertEquals(Global.webAddr + "Map/Mobile/MapSearchManage.aspx?uk=" + Global.sessionId, url(nextStarted(index), DetailActivity.class));
    }
}
