/*
 * Lets a device pick snack quantities from a menu and send the order to a server over TCP. On
 * first launch a worker thread seeds the menu table from a raw resource, and the main thread waits
 * for it to finish. The rows are then copied into an in-memory list that backs the ListView, and
 * each dish's chosen count is kept only in that list. The options menu sets the server IP, which
 * every network action needs, and can pull menu changes from the server. Worker threads open one
 * socket per request and report back through a Handler.
 */
package com.pelromex.wifisnackorderclient;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    //数据库成员变量
    public static SQLiteDatabase wifiOrderClientDatabase;
    /**
     * Shared with InitOrderMenuThread, which closes this cursor and replaces it with a fresh
     * query, so onCreate reads it only after joining that thread.
     */
    public Cursor cursor;

    //伺服端IP、端口
    public String serverIP = null;
    /**
     * GetMenuThread and OrderSendThread both connect to serverIP on this port. serverIP stays null
     * until the IP dialog is confirmed, and both buttons treat null or empty as unset.
     */
    public int serverPort = 20186;

    //自定义的控件
    private TextView serverIPTextView,statusTextView,orderNumberTextView;
    private EditText setServerIPEditText,tableNumberEditText;
    private Button reorderButton,sendOrderButton;
    private ListView listListView;

    //本机IP，用于伺服端回显
    private String thisDeviceIP;

    //上下文成员变量
    private Context context;

    //回显适配器
    private OrderMenuAdapter orderMenuAdapter;

    //菜单数据列表
    public ArrayList<OrderMenuData> orderMenuDataArrayList;

    //UI更新用的Handler
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        //初始化UI更新handler
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Every message carries its status text in obj. A what of 1 only changes the
                // status line, while 2 also rebuilds the adapter so that entries changed by
                // updateOrderMenuData are redrawn.
                String display = (String)msg.obj;
                statusTextView.setText(display);
                if(msg.what == 2){//传递what值为2，表示执行更新内容
                    orderMenuAdapter = new OrderMenuAdapter(context,orderMenuDataArrayList);
                    listListView.setAdapter(orderMenuAdapter);
                }
            }
        };

        //初始化控件实例
        serverIPTextView = findViewById(R.id.serverIPTextView);
        statusTextView = findViewById(R.id.statusTextView);
        reorderButton = findViewById(R.id.reorderButton);
        sendOrderButton = findViewById(R.id.sendOrderButton);
        tableNumberEditText = findViewById(R.id.tableNumberEditText);
        orderNumberTextView = findViewById(R.id.orderNumberTextView);
        listListView = findViewById(R.id.listListView);

        //用当前毫秒数生成订单编号
        long orderTiemMilli = (new Date()).getTime();
        // The same millisecond value is later joined to the device IP to form the order source in
        // makeOrderListSendString.
        String orderNumberString = String.valueOf(orderTiemMilli);
        orderNumberTextView.setText(orderNumberString);

        //获本机IP地址，用于在发往伺服端的点菜清单中添加，用于伺服端回显或回应
        thisDeviceIP = getThisIP();

        //初始化菜单数据库
        WifiOrderClientSQLiteOpenHelper wifiOrderClientSQLiteOpenHelper = new WifiOrderClientSQLiteOpenHelper(context);
        // On first run this triggers the helper's onCreate, which leaves order_menu empty and so
        // takes the seeding branch below.
        wifiOrderClientDatabase = wifiOrderClientSQLiteOpenHelper.getWritableDatabase();

        //初始化选单界面，先查询数据库中是否有数据
        cursor = wifiOrderClientDatabase.rawQuery("select * from order_menu",null);
        // The zero counted here comes from the old cursor; after the join, cursor refers to the
        // worker's query made after its inserts.
        if(cursor.getCount() == 0){
            //用子线程读取文件来初始化数据库
            InitOrderMenuThread initOrderMenuThread = new InitOrderMenuThread();
            initOrderMenuThread.start();
            try {
                //将该线程加入主线程，是主线程等待子线程执行完数据库后再执行后面的操作
                initOrderMenuThread.join();
            } catch (InterruptedException e) {
                System.err.print(e);
            }

        }
        //刷新界面用ArrayList保存数据
        orderMenuDataArrayList = new ArrayList<>();
        // Columns are read by position in table order: 0 menu_id, 1 category, 2 name, 3 price,
        // with 0 as the last constructor argument.
        cursor.moveToFirst();
        for (int i=0;i<cursor.getCount();i++){
            //将每个菜都实例化为OderMenuData对象，用于加入ListView
            OrderMenuData orderMenuData = new OrderMenuData(cursor.getInt(0),
                    cursor.getString(1),cursor.getString(2),cursor.getFloat(3),0);
            orderMenuDataArrayList.add(orderMenuData);
            cursor.moveToNext();
        }
        // From here on only the list is used for display and counting; the database is touched
        // again only by updateOrderMenuData.
        cursor.close();
        //设置适配器，并加入ListView
        orderMenuAdapter = new OrderMenuAdapter(context,orderMenuDataArrayList);
        listListView.setAdapter(orderMenuAdapter);

        //重新点单按钮监控
        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用当前毫秒数生成订单编号
                long orderTiemMilli = (new Date()).getTime();
                // A new order number is issued on every press, even if nothing was sent.
                String orderNumberString = String.valueOf(orderTiemMilli);
                orderNumberTextView.setText(orderNumberString);
                //清空桌位文本框
                tableNumberEditText.setText("");
                //检查是否设置了服务端的IP地址
                if(serverIP == null || serverIP.equals("")){
                    statusTextView.setText(R.string.server_ip_not_set);
                }else{
                    statusTextView.setText(R.string.server_ip_seted);
                }
                //将所有的选单数设为0
                for (int i=0;i<orderMenuDataArrayList.size();i++){
                    // Counts are reset on the existing objects, and a fresh adapter is set so the
                    // ListView redraws from them.
                    orderMenuDataArrayList.get(i).setCount(0);
                }
                orderMenuAdapter = new OrderMenuAdapter(context,orderMenuDataArrayList);
                listListView.setAdapter(orderMenuAdapter);
            }
        });

        //传送订单编钮监控
        sendOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检查是否设置了服务端的IP地址
                if(serverIP == null || serverIP.equals("")){
                    statusTextView.setText(R.string.server_ip_not_set);
                }else {
                    statusTextView.setText(R.string.server_ip_seted);
                    // Counts dishes with a count above 0, not the total quantity: two of one dish
                    // and one of another give 2.
                    int optionCount = 0;
                    int menuCount = orderMenuDataArrayList.size();
                    for (int i=0;i<menuCount;i++){
                        if(orderMenuDataArrayList.get(i).getCount()>0){
                            optionCount++;
                        }
                    }
                    //某项检查不成功，不允许执行订单传送！
                    if(tableNumberEditText.getText().toString().equals("")){
                        //桌位号码文本框为空
                        Toast.makeText(context,R.string.table_number_null,Toast.LENGTH_SHORT).show();
                    }else if(optionCount == 0){
                        //没有点菜
                        Toast.makeText(context,R.string.order_null,Toast.LENGTH_SHORT).show();
                    }else{
                        // Reached only with an IP set, a non-empty table number and at least one
                        // chosen dish; sending happens only once this dialog is confirmed.
                        createOrderCheckedDialog();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.setServerIPMenuItem:
                //开启设置服务器IP的选单
                setServerIPDialog();break;
            case R.id.modifyMenuMenuItem:
                //开启自定义菜单的选单
                View modifyMenuDialogView = getLayoutInflater().inflate(R.layout.modify_menu_dialog,null);
                AlertDialog.Builder modifyMenuDialog = new AlertDialog.Builder(context);
                modifyMenuDialog.setTitle(R.string.modify_menu);
                modifyMenuDialog.setView(modifyMenuDialogView);
                modifyMenuDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //关闭对话框
                        dialog.dismiss();
                    }
                });
                modifyMenuDialog.create().show();
                break;
            case R.id.syncServerMenuMenuItem:
                //开启点菜端同步服务端菜单的线程
                new GetMenuThread().start();break;
            default:break;
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    public void setServerIPDialog(){
        //服务器IP地址文本框
        View setServerIPDialogView = getLayoutInflater().inflate(R.layout.set_server_ip_dialog,null);
        // Reassigned each time the dialog opens, so the positive button reads the field of the
        // dialog currently shown.
        setServerIPEditText = setServerIPDialogView.findViewById(R.id.setServerIPEditText);
        //创建设置IP的对话框
        AlertDialog.Builder setServerIPDialog = new AlertDialog.Builder(context);
        setServerIPDialog.setTitle(R.string.set_server_ip_title);
        setServerIPDialog.setView(setServerIPDialogView);
        // Whatever text is typed is stored unchecked; an empty string is later treated as unset by
        // the button checks.
        setServerIPDialog.setPositiveButton(R.string.checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //设置服务端IP
                serverIP = setServerIPEditText.getText().toString();
                serverIPTextView.setText("伺服端IP："+serverIP);
                statusTextView.setText(R.string.server_ip_seted);
            }
        });
        setServerIPDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框
                dialog.dismiss();
            }
        });
        setServerIPDialog.create().show();
    }

    public void createOrderCheckedDialog(){
        View orderCheckedView = getLayoutInflater().inflate(R.layout.order_checked_dialog,null);
        TextView orderListBodyTextView = orderCheckedView.findViewById(R.id.orderCheckedTextView);
        //计算总金额
        float alladdprices = 0;
        int typecount = orderMenuDataArrayList.size();
        StringBuilder orderListBody = new StringBuilder();
        orderListBody.append("桌號："+tableNumberEditText.getText().toString()+"     訂單編號："+orderNumberTextView.getText()+"\n");
        // Dishes with count 0 are left out of both the text and the total. For example, 2.5 × 2
        // plus 3.0 × 1 adds up to 8.0.
        for (int i=0;i<typecount;i++){
            OrderMenuData menuData = orderMenuDataArrayList.get(i);
            if(menuData.getCount()>0) {
                // The name is right-aligned in 12 characters, the price has one decimal, the count
                // takes 2 digits and the subtotal takes 5 characters.
                orderListBody.append(String.format("%12s", menuData.getName()) + "   "
                        + String.format("%3.1f", menuData.getPrice()) + "   *   "
                        + String.format("%2d", menuData.getCount()) + "  =  "
                        + String.format("%5.1f", menuData.getPrice() * menuData.getCount()) + "\n");

                alladdprices += menuData.getPrice() * menuData.getCount();
            }
        }
        orderListBody.append("總價："+String.format("%10.1f",alladdprices)+"\n");
        orderListBodyTextView.setText(orderListBody);
        //生成对話框
        AlertDialog.Builder orderListCheckedDialog = new AlertDialog.Builder(context);
        orderListCheckedDialog.setTitle(R.string.order_checked_title);
        orderListCheckedDialog.setView(orderCheckedView);
        orderListCheckedDialog.setPositiveButton(R.string.checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The send string is built only when the order is confirmed, from the current list
                // and text fields. The thread reports back through handler as a what 1 message.
                String sendString = makeOrderListSendString();
                //开启子线程点菜
                new OrderSendThread(sendString).start();
            }
        });
        orderListCheckedDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框
                dialog.dismiss();
            }
        });
        orderListCheckedDialog.create().show();
    }

    public String makeOrderListSendString(){
        //发送格式：list:[sourceip&ordernumber]:[sql语句]
        String orderSource = thisDeviceIP+"&"+orderNumberTextView.getText();
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String orderDate = simpleDateFormat.format(now);
        String tableNumber = tableNumberEditText.getText().toString();
        int menucount = orderMenuDataArrayList.size();
        OrderMenuData orderMenuData;
        StringBuilder orderListValue = new StringBuilder();
        // Only chosen dishes are appended, each as id*count followed by &. For example, id 3 ×2
        // and id 5 ×1 give "3*2&5*1&", with a trailing &.
        for (int i=0;i<menucount;i++){
            orderMenuData = orderMenuDataArrayList.get(i);
            int id = orderMenuData.getMenu_id();
            int count = orderMenuData.getCount();
            if(count>0){
                orderListValue.append(String.valueOf(id)+"*"+String.valueOf(count)+"&");
            }
        }
        // The result is list:SOURCE:insert ...
        // values("SOURCE",date("2020-01-31"),TABLE,"3*2&5*1&",1). The table number goes in
        // unquoted, and the status is always 1.
        String sendString = "list:"+orderSource+":"
                +"insert  into order_list(order_source,order_date,table_number,order_content,order_status) values("
                +"\""+orderSource+"\",date(\""+orderDate+"\"),"+tableNumber+",\""+orderListValue.toString()+"\",1"+")";
        //点单列表格式：menu_id1*count1&menu_id2*count2...
        return sendString;
    }

    private String getThisIP(){
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The int holds the first octet in its lowest byte, so shifting by 0, 8, 16 and 24 and
        // masking yields dotted form; 0x0500A8C0 becomes 192.168.0.5. The 0xff mask also drops
        // sign bits that >> copies in when the top byte is 128 or more.
        int thisDeviceIP = wifiInfo.getIpAddress();
        String thisIPString = String.format(
                "%d.%d.%d.%d",
                (thisDeviceIP & 0xff),
                (thisDeviceIP >> 8 & 0xff),
                (thisDeviceIP >> 16 & 0xff),
                (thisDeviceIP >> 24 & 0xff));
        return thisIPString;
    }

    //更新数据库，并刷新List
    public void updateOrderMenuData(String updateString){
        //更新格式：menu_id,category,name,price:menu_id,category,name,price:...:menu_id,category,name,price
        String[] menuStrings = updateString.split(":");
        for(int i =0;i<menuStrings.length;i++){
            String[] items = menuStrings[i].split(",");
            // Bind values follow the placeholder order: category, name and price, then menu_id
            // last. An id with no row updates nothing.
            wifiOrderClientDatabase.execSQL("update order_menu set category = ?,"
                    +"name = ?,"
                    +"price = ? where menu_id = ?",
                    new Object[]{items[1], items[2], items[3], items[0]});
            //按menu_id找到列表中的同一个菜
            for (OrderMenuData orderMenuData : orderMenuDataArrayList){
                // Ids are matched as strings, so the list entry's int id is turned into text
                // before comparing.
                if(items[0].equals(String.valueOf(orderMenuData.getMenu_id()))){
                    orderMenuData.setCategory(items[1]);
                    orderMenuData.setName(items[2]);
                    orderMenuData.setPrice(Float.parseFloat(items[3]));
                }
            }
        }
    }

    //用于再点餐端同步伺服端菜单的线程类
    class GetMenuThread extends Thread{
        @Override
        public void run() {
            // Protocol: send "getmenu", read exactly one reply line of menu records, then answer
            // "success".
            try(Socket socket = new Socket(serverIP,serverPort)){
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                printWriter.println("getmenu");
                printWriter.flush();
                final String returnString = bufferedReader.readLine();
                //伺服端未回应就关闭连接，视为传送失败
                if(returnString == null) throw new IOException("no menu from server");
                //在UI线程更新数据库和列表，不与ListView的绘制同时改动菜单数据
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOrderMenuData(returnString);
                    }
                });
                // "success" is sent once the update has been posted, without waiting for it to
                // run.
                printWriter.println("success");
                printWriter.flush();
                String displayString = getResources().getString(R.string.send_success);
                // A what of 2 makes handleMessage rebuild the adapter. The failure path uses 1, so
                // the list is left as it was.
                Message message = handler.obtainMessage(2,displayString);
                //通过传递what值为2，表示执行更新内容
                handler.sendMessage(message);
            }catch (IOException e){
                String displayString = getResources().getString(R.string.send_false);
                Message message = handler.obtainMessage(1,displayString);
                handler.sendMessage(message);
            }
        }
    }

    //用于传送点单列表的线程类
    class OrderSendThread extends Thread{
        private String sendString;//要发送的字符串，即点单列表

        public OrderSendThread(String string){
            sendString = string;
        }

        @Override
        public void run() {
            //创建Socket
            try (Socket socket = new Socket(serverIP, serverPort)) {
                //创建输出流，向伺服端发送点单列表
                PrintWriter orderListPrintWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                orderListPrintWriter.println(sendString);
                orderListPrintWriter.flush();
                //创建输入流，接收伺服端回显
                BufferedReader serverReturnStringReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String returnstring = serverReturnStringReader.readLine();
                //伺服端未回应就关闭连接，视为传送失败
                if(returnstring == null) throw new IOException("no answer from server");
                //通知点单是否成功送达伺服器端
                if(returnstring.equals("success")){
                    String displayString = getResources().getString(R.string.send_success);
                    Message message = handler.obtainMessage(1,displayString);
                    handler.sendMessage(message);
                }else{
                    String displayString = getResources().getString(R.string.server_receive_false);
                    Message message = handler.obtainMessage(1,displayString);
                    handler.sendMessage(message);
                }
                //关闭流和socket
                orderListPrintWriter.close();
                socket.close();
            } catch (IOException e) {
                String displayString = getResources().getString(R.string.send_false);
                Message message = handler.obtainMessage(1,displayString);
                handler.sendMessage(message);
            }
        }

    }

    //初始化菜单列表的子线程
    class InitOrderMenuThread extends Thread{
        @Override
        public void run() {
            // Each resource line is expected as category,name,price. menu_id is left out, so
            // SQLite assigns it because the column is an integer primary key.
            InputStream initOrderMenuInputSteam = getResources().openRawResource(R.raw.snack);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(initOrderMenuInputSteam));
            String line = null;
            try {
                while ((line = bufferedReader.readLine()) != null){
                    String[] menuitems = line.split(",");
                    wifiOrderClientDatabase.execSQL("insert into order_menu(category,name,price) values(\""
                            +menuitems[0]+"\",\""+menuitems[1]+"\","
                            +menuitems[2]+")");
                }
                bufferedReader.close();
            } catch (IOException e) {
                // On a read error, rows inserted before it remain, and the cursor below still
                // reflects them.
                System.err.print(e);
            }
            // The cursor onCreate counted is closed and queried again, so the loop that runs after
            // join sees the inserted rows.
            cursor.close();
            cursor = wifiOrderClientDatabase.rawQuery("select * from order_menu",null);
        }
    }
}
