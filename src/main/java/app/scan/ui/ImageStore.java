/*
 * Static image URI lists, their string forms and a cropping flag, kept for the whole process and
 * shared by the preview, rearrange and thumbnail code, which index them in parallel.
 */
package app.scan.ui;

import android.net.Uri;

import java.util.ArrayList;

public class ImageStore {

    public static ArrayList<Uri> pickedUris = new ArrayList<Uri>();
    public static ArrayList<Uri> croppedUris = new ArrayList<Uri>();
    public static ArrayList<Uri> scannedUris = new ArrayList<Uri>();
    public static ArrayList<Uri> displayUris = new ArrayList<Uri>();
     public static ArrayList<String> uriStrings = new ArrayList<String>();
    public static Boolean isCropping = false;
}
