/*
 * Global holder for a nullable application context and icon fonts keyed by prefix.
 */
package app.icon

import android.content.Context

object IconFontRegistry {
	var appContext: Context? = null
	val fontsByPrefix: HashMap<String, IconFont> = HashMap()
}
