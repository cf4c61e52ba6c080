/*
 * Compound banner view that inflates its own layout and exposes a tip text plus an operation label
 * whose visibility and click action callers control.
 */
package com.pelsavio.uicomponent

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelsavio.wifiprotection.us.R

class BannerTipView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
): FrameLayout(context, attributeSet) {

    private val mTextTip: TextView
    private val mTextOperation: TextView

    init {
        // Inflating with this as root attaches the layout's views to this FrameLayout, so it must
        // run before the two findViewById lookups below or they would find nothing.
        LayoutInflater.from(context).inflate(R.layout.view_banner_tip, this)
        mTextTip = findViewById(R.id.hint_title)
        mTextOperation = findViewById(R.id.hint_operate)
    }

    fun setTipText(res: Int) {
        mTextTip.setText(res)
    }

    fun setTipText(res: CharSequence) {
        mTextTip.setText(res, TextView.BufferType.NORMAL)
    }

    fun setOperationVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden label takes no layout space.
        mTextOperation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOperationOnClickListener(listener: View.OnClickListener) {
        mTextOperation.setOnClickListener(listener)
    }
}
