/*
 * Backup record that stores how many items it holds, shows that count as its label, and writes it
 * as an itemCount attribute on its XML element.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import org.dom4j.Element;

public abstract class CountedHistory extends TypedHistory {

    private int itemCount;

    public CountedHistory(Context context) {
        super(context);
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public String formatLabel(boolean concise) {
        // A concise label for a record with a corrupted file uses the parent's label. Every other
        // case shows only the count, so 42 items gives "42".
        return concise && hasCorruptedFile() ? super.formatLabel(concise) : Integer.toString(itemCount);
    }

    @Override
    public Element toElement() {
        Element element = super.toElement();
        // The count is added to the element the parent has already filled.
        element.addAttribute("itemCount", Integer.toString(itemCount));
        return element;
    }

}
