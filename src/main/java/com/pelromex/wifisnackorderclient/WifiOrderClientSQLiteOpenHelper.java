/*
 * Creates the local SQLite database holding the order_menu table, which MainActivity seeds, reads
 * by column position and updates by menu_id.
 */
package com.pelromex.wifisnackorderclient;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//用于创建本程序所使用的数据库，order_menu菜单表必须与服务端相同，
//order_list点单列表只适用于服务端，所以点单后将点单列表添加的字符串格式返回服务端来添加该表
public class WifiOrderClientSQLiteOpenHelper extends SQLiteOpenHelper {

    //数据库版本和名称
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "wifi_order_client.db";

    //创建菜单表的SQL语句
    public static final String CREATE_TABLE_ORDER_MENU = "create table order_menu("
            +"menu_id integer primary key,"
            +"category text,"
            +"name text,"
            +"price real)";//与伺服端相同，为了同步

    public static final String DROP_TABLE_ORDER_MENU = "drop table order_menu";

    public WifiOrderClientSQLiteOpenHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the table is created here; it starts empty, which makes MainActivity seed it from
        // the raw resource.
        db.execSQL(CREATE_TABLE_ORDER_MENU);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table together with its rows and recreates it empty, so the
        // next launch reseeds it from the resource.
        db.execSQL(DROP_TABLE_ORDER_MENU);
        db.execSQL(CREATE_TABLE_ORDER_MENU);
    }
}
