/*
 * Shows message folders as rows, and the files of at most one open folder as rows right under it.
 * It edits the caller's item list in place: openFolder inserts the files after the folder's row
 * and closeFolder removes openCount rows there again. clickOnItem toggles a folder and refreshList
 * reopens the same folder to pick up changed files, each then telling the list view to redraw.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class ListAdapter extends BaseAdapter
{
  private final Activity activity;
  /**
   * Shared with the caller and changed in place, so the caller sees the inserted file rows too.
   */
  private final ArrayList<Item> items;
  private File openFolder = null;
  /**
   * The number of file rows now sitting right after openFolder's row; closeFolder removes exactly
   * this many.
   */
  private int openCount = 0;

  public ListAdapter(Activity activity, ArrayList<Item> items)
  {
    this.activity = activity;
    this.items = items;
  }

  // A tap on a folder opens it under its row, or closes it when it is open; other open folders close.
  public void clickOnItem(int position)
  {
    if((position < 0) || (position >= items.size()))
      return;
    File f = clickLongOnItem(position).getFile();
    if(!f.isDirectory())
      return;
    boolean wasOpen = f.equals(openFolder);
    // Closing first keeps the index right: with rows [A, a1, a2, B] and A open, a tap on B removes
    // a1 and a2, so B is found at 1 and its files go in at 2.
    closeFolder();
    if(!wasOpen)
      openFolder(f);
    notifyDataSetChanged();
  }

  /**
   * Throws ClassCastException if the row is not a FileItem.
   */
  public FileItem clickLongOnItem(int position)
  {
    return (FileItem) items.get(position);
  }

  public void refreshList()
  {
    File f = openFolder;
    closeFolder();
    if(f != null)
      openFolder(f);
    notifyDataSetChanged();
  }

  private int indexOfFolder(File folder)
  {
    for(int i = 0; i < items.size(); i++)
    {
      if(folder.equals(clickLongOnItem(i).getFile()))
        return i;
    }
    return -1;
  }

  private void openFolder(File folder)
  {
    int idx = indexOfFolder(folder);
    if(idx < 0)
      return;
    File[] files = folder.listFiles(new FileFilter() {
      public boolean accept(File pathname)
      {
        return !pathname.isDirectory();
      }
    });
    if(files == null)
      files = new File[0];
    Arrays.sort(files);
    // Files land in sorted order right after the folder, e.g. at indexes 4, 5, 6 for a folder at
    // 3.
    for(int i = 0; i < files.length; i++)
      items.add(idx + 1 + i, new FileItem(files[i]));
    openFolder = folder;
    openCount = files.length;
  }

  private void closeFolder()
  {
    if(openFolder != null)
    {
      int idx = indexOfFolder(openFolder);
      // If the folder is no longer listed, nothing is removed but the open state is still reset.
      for(int i = 0; (idx >= 0) && (i < openCount); i++)
        items.remove(idx + 1);
    }
    openFolder = null;
    openCount = 0;
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    if(v == null)
      v = activity.getLayoutInflater().inflate(R.layout.list_item, parent, false);
    File f = clickLongOnItem(position).getFile();
    String text = f.getName();
    // A file row is indented and shows the file's text on a second line.
    if(!f.isDirectory())
      text = "    " + text + "\n" + MainActivity.getTextFromFile(f);
    ((TextView) v.findViewById(R.id.tvItem)).setText(text);
    return v;
  }
}
