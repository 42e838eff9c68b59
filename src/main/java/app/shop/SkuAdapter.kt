/*
 * Lists product details in a RecyclerView, shows each title in an inflated text item and passes
 * the tapped product to the click listener.
 */
package app.shop

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import de.zallarex.document.qrcode.scanner.R

class SkuAdapter(@JvmField val skus: List<SkuDetails>, @JvmField val clickListener: (SkuDetails) -> Unit) : RecyclerView.Adapter<SkuAdapter.SkuViewHolder>() {

    class SkuViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuViewHolder {
        val textView = LayoutInflater.from(parent.context)
                .inflate(R.layout.product_item, parent, false) as TextView
        val holder = SkuViewHolder(textView)
        /**
         * The position is read when the click happens, so a recycled view reports the product it
         * shows at that moment.
         */
        textView.setOnClickListener { clickListener(skus[holder.adapterPosition]) }
        return holder
    }

    override fun getItemCount(): Int {
        return skus.size
    }

    override fun onBindViewHolder(holder: SkuViewHolder, position: Int) {
        holder.titleView.text = skus[position].title
    }
}
