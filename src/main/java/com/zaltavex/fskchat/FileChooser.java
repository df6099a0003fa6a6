/*
 * Lets the user pick one file by browsing folders in a dialog, then passes it to a
 * FileSelectedListener. The constructor picks the start folder and wires the tap handler;
 * showDialog builds the dialog and calls refresh, which rebuilds entries and the row names
 * together so row i stands for entries[i]. A folder tap calls refresh again; a file tap closes the
 * dialog and reports the file. showDialog must run before any tap, because both paths use its
 * dialog.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChooser
{
  private static final String PARENT_DIR = "..";

  private final Activity activity;
  private final String extension;
  private final ListView list;
  /**
   * Stays null until showDialog; refresh sets its title and a file tap dismisses it.
   */
  private AlertDialog dialog = null;
  private File currentPath;
  /**
   * Holds one File per list row, in row order, so a tap position indexes it directly.
   */
  private File[] entries = new File[0];
  private FileSelectedListener fileListener = null;

  public interface FileSelectedListener
  {
    void fileSelected(File file);
  }

  // path: the last chosen file, opened in its folder; extension: when not null, only such files are listed
  public FileChooser(Activity activity, String path, String extension)
  {
    this.activity = activity;
    this.extension = extension;
    File parent = new File(path).getParentFile();
    // A path such as "/storage/texts/note.txt" reopens in "/storage/texts"; an empty path, or one
    // whose parent is missing or not a folder, falls back to the external storage root.
    if((path.length() > 0) && (parent != null) && parent.isDirectory())
      currentPath = parent;
    else
      currentPath = Environment.getExternalStorageDirectory();

    list = new ListView(activity);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Row 0 is the parent folder when there is one, so tapping ".." goes up through this same
        // folder branch.
        File chosen = entries[position];
        if(chosen.isDirectory())
        {
          refresh(chosen);
        }
        else
        {
          // The dialog closes first, so the listener may open other windows without this one still
          // on top.
          dialog.dismiss();
          if(fileListener != null)
            fileListener.fileSelected(chosen);
        }
      }
    });
  }

  public void setFileListener(FileSelectedListener fileListener)
  {
    this.fileListener = fileListener;
  }

  public void showDialog()
  {
    dialog = new AlertDialog.Builder(activity).setView(list)
      .setNegativeButton(activity.getString(R.string.cancel_1), null).create();
    // Must follow create(), since refresh sets the title on this dialog.
    refresh(currentPath);
    dialog.show();
  }

  private void refresh(File path)
  {
    currentPath = path;
    File[] dirs = path.listFiles(new FileFilter() {
      public boolean accept(File f)
      {
        return f.isDirectory() && f.canRead();
      }
    });
    File[] files = path.listFiles(new FileFilter() {
      public boolean accept(File f)
      {
        // The extension match is case-sensitive: ".txt" does not list "NOTE.TXT".
        return !f.isDirectory() && ((extension == null) || f.getName().endsWith(extension));
      }
    });
    // listFiles gives null for a folder it cannot read, which is then shown with only its ".."
    // row.
    if(dirs == null) dirs = new File[0];
    if(files == null) files = new File[0];
    // File sorts by path name, so each group is in name order.
    Arrays.sort(dirs);
    Arrays.sort(files);

    ArrayList<File> all = new ArrayList<File>();
    // The parent comes first; the storage root has none, so it gets no ".." row.
    if(path.getParentFile() != null)
      all.add(path.getParentFile());
    all.addAll(Arrays.asList(dirs));
    all.addAll(Arrays.asList(files));
    entries = all.toArray(new File[0]);

    String[] names = new String[entries.length];
    for(int i = 0; i < entries.length; i++)
      names[i] = entries[i].getName();
    if(path.getParentFile() != null)
      names[0] = PARENT_DIR;

    dialog.setTitle(path.getPath());
    list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
  }
}
