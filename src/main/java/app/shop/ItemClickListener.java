/*
 * Forwards a click on a list row to the adapter's callback, passing the sku at that row's
 * position.
 */
package app.shop;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final SkuAdapter adapter;
    public final SkuAdapter.SkuViewHolder holder;

    @Override
    public void onClick(View view) {
        // The position is read when the click happens, so the sku matches the row as it is now
        // placed.
        this.adapter.clickListener.invoke(adapter.skus.get(this.holder.getAdapterPosition()));
    }

    public ItemClickListener(SkuAdapter adapter, SkuAdapter.SkuViewHolder holder) {
        super();
        this.adapter = adapter;
        this.holder = holder;
    }
}
