/*
 * A single icon character paired with the icon font that renders it.
 */
package app.icon

interface IconGlyph {
	val glyph: Char
	val iconFont: IconFont
}
