/*
 * Mutable container for four optional picture selections, one per named slot.
 */
package app.model

import app.picture.SelectedPictures

class SlotHolder {
        var first: SelectedPictures? = null
        var second: SelectedPictures? = null
        var third: SelectedPictures? = null
        var fourth: SelectedPictures? = null
}
