/*
 * Describes an icon font: name-to-glyph lookup, font resource, typeface and mapping prefix.
 */
package app.icon

import android.graphics.Typeface

interface IconFont {
	fun getIcon(iconName: String): IconGlyph

	val fontRes: Int

	val rawTypeface: Typeface

	val mappingPrefix: String
}
