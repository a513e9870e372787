package com.sf.sdk.session2;

import com.sf.sdk.data.SFSize;

/**
 * Plain display holder. Setters store values as given, with no check on position range, and price
 * is kept as text.
 */
public class ListItem {
    /**
     * 标题
     */
    private String title;
    /**
     * 位置
     */
    private int position;
    /**
     * 副标题
     */
    private String subtitle;
    /**
     * 标签
     */
    private String tag;
    /**
     * 图标地址
     */
    private String iconUrl;
    /**
     * 价格
     */
    private String price;
    /**
     * Stays null until setSize is called.
     */
    private SFSize size;

    public String getTitle() {
        return title;
    }

    public void setSize(SFSize size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public SFSize getSize() {
        return size;
    }
}
