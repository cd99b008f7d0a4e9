/*
 * Wraps a RecyclerView.Adapter and forwards its create, bind and count calls to the three abstract
 * methods here. Subclasses implement those three methods and give getAdapter() to the
 * RecyclerView.
 */
package com.caldetec.android.sportshappy.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class XRecyclerAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Created once per wrapper, so getAdapter always returns the same instance; notify calls must
     * go through that instance.
     */
    private final RecyclerView.Adapter<VH> adapter = new RecyclerView.Adapter<VH>() {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return XRecyclerAdapter.this.getItemCount();
        }
    };

    public XRecyclerAdapter(Context context) {
    }

    public abstract VH createHolder(ViewGroup parent, int viewType);

    public abstract void bindHolder(VH holder, int position);

    /**
     * Read by the inner adapter on each query, so the returned count must match the data that
     * bindHolder indexes.
     */
    public abstract int getItemCount();

    public RecyclerView.Adapter<VH> getAdapter() {
        return adapter;
    }
}
