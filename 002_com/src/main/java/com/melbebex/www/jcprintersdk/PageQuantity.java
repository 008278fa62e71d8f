/*
 * Counts how many copies of one page are still to print. remain starts at quantity. decrement
 * counts it down and never lets it go below 0. setDone derives remain from a completed count, and
 * getDone turns it back into that count. isFinished is true once remain reaches 0 or less.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PageQuantity {
    public final int pageIndex;
    public Object data;
    public int quantity;
    public int remain;
    public float progress;

    public PageQuantity(int pageIndex, Object data, int quantity) {
        this.pageIndex = pageIndex;
        this.data = data;
        this.quantity = quantity;
        remain = quantity;
    }

    public byte[] payload = null;

    public void decrement() {
        remain--;
        remain = Math.max(0, remain);
    }

    public void setDone(int done) {
        // Not clamped: done greater than quantity makes remain negative, which isFinished still
        // treats as finished.
        remain = quantity - done;
        PrintLog.logDebug(PageQuantity.class.getSimpleName(),"setQuantityProgress","remain:"+remain);
    }

    public boolean isFinished() {
        return remain <= 0;
    }

    public int getDone() {
        return quantity - remain;
    }


    public int getPageIndex() {
        return pageIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "pageIndex: " + pageIndex + "," + "quantity: " + quantity + "," + "remain: " + remain;
    }

    @Override
    public int hashCode() {
       // Consistent with equals, since objects that are equal share the same pageIndex.
       return  pageIndex;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof PageQuantity)){
            return false;
        }
        PageQuantity pageQuantity = (PageQuantity) obj;
        return this.pageIndex == ((PageQuantity) obj).pageIndex && this.quantity == pageQuantity.quantity;
    }
}
