package com.pelromex.wifisnackorderclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

//点单端的每项工作，都从清单所启动的MainActivity开始
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ListView list;
    private TextView status;
    /**
     * Index 0 holds the first line the client sends; index 1 holds the line it sends after the
     * server's answer.
     */
    private final String[] received = new String[2];
    private Thread serverThread;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so the menu list and order
        // number exist before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.listListView);
        status = activity.findViewById(R.id.statusTextView);
    }

    @Test
    public void startFillsMenuFromRawSnackAndShowsOrderNumber() {
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.syncServerMenuMenuItem));
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("雞排", row(0, R.id.nameTextView));
        assertEquals("牛肉麵", row(5, R.id.nameTextView));
        assertMenuTable(6, "牛肉麵", 120);
        long orderNumber = Long.parseLong(text(R.id.orderNumberTextView));
        // The order number is expected to be a millisecond timestamp within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - orderNumber) < 60000);
    }

    @Test
    public void rowRaisesAndLowersCountNeverBelowZero() {
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("薯條", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // A float price of 35 shows as "35.0" through String.valueOf.
        assertEquals("35.0", ((TextView) row.findViewById(R.id.priceTextView)).getText().toString());
        row.findViewById(R.id.plusButton).performClick();
        row.findViewById(R.id.plusButton).performClick();
        row.findViewById(R.id.minusButton).performClick();
        // Worked count: 0, then 1, then 2, then back to 1.
        assertEquals("1", ((TextView) row.findViewById(R.id.countTextView)).getText().toString());
        row.findViewById(R.id.minusButton).performClick();
        row.findViewById(R.id.minusButton).performClick();
        // Two more presses give 0 and then stay at 0.
        assertEquals("0", ((TextView) row.findViewById(R.id.countTextView)).getText().toString());
        // The count lives on the shared OrderMenuData, so the activity's own list sees the change.
        assertEquals(0, activity.orderMenuDataArrayList.get(1).getCount());
    }

    @Test
    public void setServerIPOkShowsIPAndCloseLeavesAll() {
        menu(R.id.setServerIPMenuItem);
        ((EditText) dialog().findViewById(R.id.setServerIPEditText)).setText("10.0.0.9");
        // The negative button closes the dialog without storing the IP, so both texts stay empty.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertEquals("", text(R.id.serverIPTextView));
        assertEquals("", status.getText().toString());
        setServerIP("127.0.0.1");
        assertEquals("伺服端IP：127.0.0.1", text(R.id.serverIPTextView));
        assertEquals(activity.getString(R.string.server_ip_seted), status.getText().toString());
    }

    @Test
    public void modifyMenuDialogShowsTitleAndCloses() {
        menu(R.id.modifyMenuMenuItem);
        TextView title = dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.modify_menu), title.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void reorderClearsTableAndCountsAndGivesNewNumber() throws Exception {
        String orderNumber = text(R.id.orderNumberTextView);
        list.getAdapter().getView(2, null, list).findViewById(R.id.plusButton).performClick();
        ((EditText) activity.findViewById(R.id.tableNumberEditText)).setText("7");
        // The order number is a timestamp, so a short pause makes the new number differ from the
        // old.
        Thread.sleep(5);
        click(R.id.reorderButton);
        assertFalse(orderNumber.equals(text(R.id.orderNumberTextView)));
        assertEquals("", text(R.id.tableNumberEditText));
        assertEquals("0", row(2, R.id.countTextView));
        // Reorder clears the table number and counts even without an IP, and the status then
        // reports that no IP is set.
        assertEquals(activity.getString(R.string.server_ip_not_set), status.getText().toString());
        setServerIP("127.0.0.1");
        click(R.id.reorderButton);
        assertEquals(activity.getString(R.string.server_ip_seted), status.getText().toString());
    }

    @Test
    public void sendOrderChecksIPTableNumberAndItems() {
        click(R.id.sendOrderButton);
        assertEquals(activity.getString(R.string.server_ip_not_set), status.getText().toString());
        // Without an IP no confirmation dialog opens at all.
        assertNull(ShadowDialog.getLatestDialog());
        setServerIP("127.0.0.1");
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.plusButton).performClick();
        click(R.id.sendOrderButton);
        // An item is chosen but the table number is empty, so a toast stops the send.
        assertEquals(activity.getString(R.string.table_number_null), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.minusButton).performClick();
        ((EditText) activity.findViewById(R.id.tableNumberEditText)).setText("7");
        click(R.id.sendOrderButton);
        // With the table set but every count back to 0, the order_null toast stops the send; the
        // checks run in the order IP, table, items.
        assertEquals(activity.getString(R.string.order_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOrderDialogListsItemsAndTotal() {
        chooseAndConfirm();
        String body = ((TextView) dialog().findViewById(R.id.orderCheckedTextView)).getText().toString();
        assertTrue(body.startsWith("桌號：7     訂單編號：" + text(R.id.orderNumberTextView) + "\n"));
        // Worked line: 60.0 times 2 gives 120.0, and 20.0 times 1 gives 20.0, in padded columns.
        assertTrue(body.contains("雞排   60.0   *    2  =  120.0\n"));
        assertTrue(body.contains("紅茶   20.0   *    1  =   20.0\n"));
        // Items with count 0 are left out, and the total is 120 + 20 = 140.
        assertFalse(body.contains("薯條"));
        assertTrue(body.endsWith("總價：     140.0\n"));
    }

    @Test
    public void sendOrderReachesServerAndSaysSuccess() throws Exception {
        serve("success");
        chooseAndConfirm();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitStatus(R.string.send_success);
        // The expected message is "list:", an address, "&", the order number, then an insert
        // statement whose order_content "1*2&4*1&" lists menu_id*count pairs for the two chosen
        // items, with table 7 and status 1.
        assertTrue(received[0], received[0].matches("list:[0-9.]+&" + text(R.id.orderNumberTextView)
                + ":insert  into order_list\\(order_source,order_date,table_number,order_content,order_status\\) values\\(\".*\",date\\(\"\\d{4}-\\d\\d-\\d\\d\"\\),7,\"1\\*2&4\\*1&\",1\\)"));
    }

    @Test
    public void sendOrderReportsServerRefusalNoAnswerAndNoServer() throws Exception {
        serve("false");
        chooseAndConfirm();
        press(DialogInterface.BUTTON_POSITIVE);
        // First case: the server reads the order and answers "false".
        awaitStatus(R.string.server_receive_false);
        serverThread.join(5000);
        serve(null);
        // The IP, counts and table number are still set, so the send button opens the confirmation
        // dialog again.
        click(R.id.sendOrderButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // Second case: the server reads a line and closes without answering.
        awaitStatus(R.string.send_false);
        serverThread.join(5000);
        setServerIP("127.0.0.1");
        click(R.id.sendOrderButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // Third case: no serve call, so nothing listens on the port.
        awaitStatus(R.string.send_false);
    }

    @Test
    public void syncServerMenuUpdatesListAndTable() throws Exception {
        // Each ':'-separated record is "id,category,name,price"; the answer starts with id 4, yet
        // the assertions expect rows in menu_id order.
        serve("4,飲料,紅茶,25:1,炸物,大雞排,70:2,炸物,薯條,35:3,炸物,鹽酥雞,50:5,飲料,珍珠奶茶,45:6,麵食,牛肉麵,120:7,甜點,布丁,30");
        setServerIP("127.0.0.1");
        menu(R.id.syncServerMenuMenuItem);
        awaitStatus(R.string.send_success);
        serverThread.join(5000);
        assertEquals("getmenu", received[0]);
        // The client asks with "getmenu" and acknowledges the answer with "success".
        assertEquals("success", received[1]);
        assertEquals("大雞排", row(0, R.id.nameTextView));
        assertEquals("25.0", row(3, R.id.priceTextView));
        assertMenuTable(1, "大雞排", 70);
    }

    @Test
    public void syncServerMenuWithNoAnswerOrNoServerSaysSendFalse() throws Exception {
        serve(null);
        setServerIP("127.0.0.1");
        menu(R.id.syncServerMenuMenuItem);
        awaitStatus(R.string.send_false);
        serverThread.join(5000);
        setServerIP("127.0.0.1");
        menu(R.id.syncServerMenuMenuItem);
        awaitStatus(R.string.send_false);
        // After both failures the list still shows the original first row.
        assertEquals("雞排", row(0, R.id.nameTextView));
    }

    //点两份雞排、一份紅茶，桌号7，打开确认对话框
    private void chooseAndConfirm() {
        setServerIP("127.0.0.1");
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.plusButton).performClick();
        row.findViewById(R.id.plusButton).performClick();
        // Row 3 is the item with menu_id 4, which the sent order_content expects.
        list.getAdapter().getView(3, null, list).findViewById(R.id.plusButton).performClick();
        ((EditText) activity.findViewById(R.id.tableNumberEditText)).setText("7");
        click(R.id.sendOrderButton);
    }

    //测试内的伺服端：接受一个连接，收一行、回answer，再收一行；answer为null时不回就关闭
    private void serve(final String answer) throws Exception {
        // Binding before the thread starts means the port is already listening when the client
        // connects; the backlog of 1 suits a single connection.
        final ServerSocket server = new ServerSocket(20186, 1, InetAddress.getByName("127.0.0.1"));
        serverThread = new Thread(() -> {
            // Closing both the socket and the server frees the port, so a later serve call can
            // bind it again after a join.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                received[0] = in.readLine();
                // With a null answer the connection closes after the first line, so the client
                // reads end of stream.
                if (answer == null) return;
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println(answer);
                received[1] = in.readLine();
            } catch (Exception e) {
                // A failure ends only the server thread; the test notices it through the status
                // text or the received values.
                throw new RuntimeException(e);
            }
        });
        serverThread.start();
    }

    private void awaitStatus(int id) throws InterruptedException {
        String expected = activity.getString(id);
        // Polls up to 100 times 50 ms, about 5 seconds, idling the main looper so results posted
        // from background work reach the status view.
        for (int i = 0; i < 100 && !expected.equals(status.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, status.getText().toString());
    }

    private void assertMenuTable(int menuId, String name, float price) {
        // Looks the row up by menu_id to check that the database matches what the list shows.
        try (Cursor cursor = MainActivity.wifiOrderClientDatabase.rawQuery("select name, price from order_menu where menu_id = ?",
                new String[]{String.valueOf(menuId)})) {
            cursor.moveToFirst();
            assertEquals(name, cursor.getString(0));
            assertEquals(price, cursor.getFloat(1), 0);
        }
    }

    private void setServerIP(String ip) {
        menu(R.id.setServerIPMenuItem);
        ((EditText) dialog().findViewById(R.id.setServerIPEditText)).setText(ip);
        // The positive button stores the IP and sets the status text, as the IP test shows.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling runs any work the menu handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        // The most recently shown dialog, cast to the appcompat AlertDialog so its buttons can be
        // fetched.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String row(int position, int id) {
        // Builds a fresh row with a null convertView, so the text reflects the current data, not a
        // cached view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
