/*
 * Header row of a collapsible Groupie section. Groupie passes the owning ExpandableGroup through
 * setExpandableGroup. When showToggle is set, a tap flips expansion and starts an animated expand
 * or collapse icon. After an expand, and not a collapse, it calls block with this header.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.graphics.drawable.Animatable
import android.view.View

import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.Group
import com.xwray.groupie.Item

class HeaderItem(
    val textRes: Int,
    val showToggle: Boolean = false,
    val block: (Group) -> Unit
) : Item<HeaderViewHolder>(), ExpandableItem {

    /**
     * Must be set before a tap while showToggle is true, or reading this lateinit field throws.
     */
    private lateinit var onToggleListener: ExpandableGroup

    override fun bind(viewHolder: HeaderViewHolder, position: Int) {
        viewHolder.run {
            textLabel.setText(textRes)
            imgToggle.visibility = if (showToggle) View.VISIBLE else View.GONE

            if (showToggle) {
                itemView.setOnClickListener {
                    onToggleListener.onToggleExpanded()

                    // The expansion state is read after the toggle, so a section that has just
                    // opened shows the collapse animation.
                    imgToggle.let {
                        it.setImageResource(
                            if (onToggleListener.isExpanded) {
                                R.drawable.collapse_animated
                            } else {
                                R.drawable.expand_animated
                            }
                        )
                        (it.drawable as Animatable).start()
                    }

                    // The block fires only when the section opens, not when it closes.
                    if (onToggleListener.isExpanded) {
                        block(this@HeaderItem)
                    }
                }

            } else {
                // Clears any listener a recycled holder kept from a toggleable header.
                itemView.setOnClickListener(null)
            }
        }
    }

    override fun getLayout(): Int = R.layout.item_group_app

    override fun createViewHolder(itemView: View): HeaderViewHolder {
        return HeaderViewHolder(itemView)
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.onToggleListener = onToggleListener
    }
}
