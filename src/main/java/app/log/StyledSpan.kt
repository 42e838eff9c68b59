/*
 * Mutable record of one styled text range: offsets, optional text, icon font, span or style, and
 * span flags.
 */
package app.log

import android.text.ParcelableSpan
import android.text.Spannable
import android.text.style.CharacterStyle
import app.icon.IconFont

class StyledSpan(
        var start: Int = 0, var end: Int = 0, var text: String? = null, var font: IconFont? = null,
        var span: ParcelableSpan? = null, var style: CharacterStyle? = null, var flags: Int = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
)
