/*
 * Supplies one row per OrderMenuData in the shared list, binding name, price and count into the
 * order_menu_item layout. The list is held by reference, so the plus and minus buttons change
 * counts directly on the caller's objects, and the activity reads the new counts without any
 * callback. Recycled row views are reused, so every getView call rebinds all three texts and
 * replaces both click listeners for the current position.
 */
package com.pelromex.wifisnackorderclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//选单ListView的适配器，每行显示菜名、价格和点单数量，用+、-按钮增减数量
public class OrderMenuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OrderMenuData> orderMenuDataArrayList;

    public OrderMenuAdapter(Context context,ArrayList<OrderMenuData> orderMenuDataArrayList){
        this.context = context;
        this.orderMenuDataArrayList = orderMenuDataArrayList;
    }

    @Override
    public int getCount() {
        return orderMenuDataArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return orderMenuDataArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's menu_id, not its position, so ids stay tied to menu entries
        // whatever order the list holds.
        return orderMenuDataArrayList.get(position).getMenu_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            // Inflates only when no recycled view is offered; attachToRoot is false because the
            // ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.order_menu_item,parent,false);
        }
        // Final so both listeners capture this position's item; on a recycled view
        // setOnClickListener replaces the old listeners, so a reused row never changes its
        // previous item.
        final OrderMenuData orderMenuData = orderMenuDataArrayList.get(position);
        final TextView countTextView = convertView.findViewById(R.id.countTextView);
        ((TextView)convertView.findViewById(R.id.nameTextView)).setText(orderMenuData.getName());
        ((TextView)convertView.findViewById(R.id.priceTextView)).setText(String.valueOf(orderMenuData.getPrice()));
        countTextView.setText(String.valueOf(orderMenuData.getCount()));
        convertView.findViewById(R.id.plusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the model first, then refreshes only this row's count text, with no
                // notifyDataSetChanged.
                orderMenuData.setCount(orderMenuData.getCount()+1);
                countTextView.setText(String.valueOf(orderMenuData.getCount()));
            }
        });
        convertView.findViewById(R.id.minusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //数量不能小于0
                if(orderMenuData.getCount()>0){
                    // For example, count 1 becomes 0 and shows "0"; a further press at 0 fails the
                    // check and leaves both the model and the text unchanged.
                    orderMenuData.setCount(orderMenuData.getCount()-1);
                    countTextView.setText(String.valueOf(orderMenuData.getCount()));
                }
            }
        });
        return convertView;
    }
}
