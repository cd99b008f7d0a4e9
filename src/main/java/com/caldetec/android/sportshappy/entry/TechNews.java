/*
 * One news item. It has a settable markAsNew flag and a natural order that puts pinned items
 * first, then sorts by time from largest to smallest.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;

public class TechNews implements Serializable, Comparable<TechNews> {

    private String icon;
    private String time;
    private String title;
    private String url;
    private boolean markAsNew;
    private boolean is_top;

    public String getIcon() {
        return icon;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMarkAsNew() {
        return markAsNew;
    }

    public void setMarkAsNew(boolean markAsNew) {
        this.markAsNew = markAsNew;
    }

    public boolean is_top() {
        return is_top;
    }

    /**
     * If only one item is pinned, that item wins. Otherwise the larger time string comes first, by
     * plain String comparison. Example: unpinned items with times "b" and "a" give
     * "a".compareTo("b") < 0, so the "b" item sorts first. Both times must be non-null.
     */
    @Override
    public int compareTo(TechNews other) {
        if (is_top != other.is_top) {
            return is_top ? -1 : 1;
        }
        return other.time.compareTo(time);
    }
}
