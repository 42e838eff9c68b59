package app.scan.ui;

/**
 * The hosting activity implements this. The int arguments are the index of the picture currently
 * shown.
 */
public interface PreviewListener {
    // Callback for when the user selects an image and want to continue
    void savePicture(int i);
    // Callback for when the user selects the crop option
    void cropPicture(int i);
    // Callback for when the picture at the given index is to be previewed
	void previewPicture(int i);
    // Callback for when the user selects the filter option
    void applyFilter(int i);
    // Callback for when the user selects the rearrange option
    void rearrangePictures();
}
