package app.scan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zallarex.document.qrcode.scanner.R;

import java.util.List;

/*
 * Class FileListAdapter extends ArrayAdapter and binds the FileItem objects of a SaveFragment to the list item layout
 * */
public class FileListAdapter extends ArrayAdapter<FileItem> {

    public final SaveFragment fragment;

    public FileListAdapter(SaveFragment fragment, Context context, int resource, int textViewResourceId, List<FileItem> filesList) {
        super(context, resource, textViewResourceId, filesList);
        this.fragment=fragment;
    }
    /**
     * getView(...) fills in name and date of the item and sets click listeners of the fragment
     * on the list item and on the share image, both tagged with the item's position
     *
     * @param position position of the item within the list
     * @param convertView view
     * @param parent view group
     *
     * @return returns v, the view
     * */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the view from the superclass
        View view = super.getView(position,convertView,parent);
        // The superclass inflates the resource given to the constructor, so this inflation is only
        // a fallback for a null result.
        if(view == null){
            // If no view was returned, inflate the layout
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.list_item, parent, false);
        }
        FileItem curFileItem = getItem(position);
        TextView listFileName_tv = view.findViewById(R.id.lv_filename_tv);
        listFileName_tv.setText(curFileItem.name);
        TextView fileDate_tv = view.findViewById(R.id.lv_filedate_tv);
        fileDate_tv.setText(String.valueOf(curFileItem.date));
        View ll_list_item = view.findViewById(R.id.ll_list_item);
        // Row and share icon carry the position as their tag, so the fragment's listeners can find
        // the clicked item; recycled views are retagged on every bind.
        ll_list_item.setTag(position);
        // A new listener is created on every bind, bound to this adapter's fragment through the
        // inner-class syntax.
        ll_list_item.setOnClickListener(fragment. new OpenFileClickListener());
        View shareImage = view.findViewById(R.id.shareImage);
        shareImage.setTag(position);
        shareImage.setOnClickListener(fragment. new ShareFileClickListener());
        return view;
    }
}
