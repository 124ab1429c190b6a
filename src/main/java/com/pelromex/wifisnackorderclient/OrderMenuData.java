/*
 * Holds one menu item's id, category, name and price plus the ordered count, which the adapter's
 * buttons change through setCount. menu_id has no setter, so it stays as constructed and keeps
 * serving as the adapter's row id.
 */
package com.pelromex.wifisnackorderclient;

//菜单中的一个菜，count为点单数量
public class OrderMenuData {
    private int menu_id;
    private String category;
    private String name;
    private float price;
    private int count;

    public OrderMenuData(int menu_id,String category,String name,float price,int count){
        this.menu_id = menu_id;
        this.category = category;
        this.name = name;
        this.price = price;
        this.count = count;
    }

    public int getMenu_id() {
        return menu_id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * No range check here; the floor of zero is kept only by the adapter's minus button.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
