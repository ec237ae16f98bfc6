/*
 * Holds one list row. The type picks the card view, data is the card's payload and dramaBean is an
 * optional drama the row belongs to. The two flags carry selection across rebinds, because cards
 * read and toggle them on the same object the list holds.
 */
package com.galvivo.adapter.core;

import com.galvivo.net.data.DramaBean;

/** One row of a card list: the card type, its payload and its selection state. */
public class CardItemData {
    /**
     * Stays 0 with the constructors that take no type; the adapter uses it as the view type, and
     * the card factory turns 0 into a drama card.
     */
    private int type;
    private Object data;
    private Object extra;
    private DramaBean dramaBean;
    private boolean selected;
    /**
     * True by default, so a row can be picked unless the list turns this off.
     */
    private boolean selectable = true;

    public CardItemData() {
    }

    public CardItemData(Object data) {
        this.data = data;
    }

    public CardItemData(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public CardItemData(int type, Object data, DramaBean dramaBean) {
        this(type, data);
        this.dramaBean = dramaBean;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public DramaBean getDramaBean() {
        return dramaBean;
    }

    public void setDramaBean(DramaBean dramaBean) {
        this.dramaBean = dramaBean;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
