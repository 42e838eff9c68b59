package app.picture

/**
 * The pictures held in one slot of a SlotHolder.
 */
class SelectedPictures
