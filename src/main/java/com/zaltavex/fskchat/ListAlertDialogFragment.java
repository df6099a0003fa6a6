/*
 * Shows a list of choices in a dialog and reports the tapped one to the hosting activity, which
 * must implement OnItemClickListener. The choices come from string arguments: items_count, then
 * items_text_i and items_val_i for each index. The file and three tags set by SetItems are passed
 * back with every answer and kept across a rebuild. A tap on a choice reports its index and value;
 * Cancel reports -1 and an empty value; Back or a touch outside reports nothing.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

public class ListAlertDialogFragment extends DialogFragment
{

  OnItemClickListener iListener;
  private File file = null;
  private String tag1 = null;
  private String tag2 = null;
  private String tag3 = null;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // Any host activity that does not implement the interface fails here, with its name in the
      // message.
      iListener = (OnItemClickListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString()
        + " must implement OnItemClickListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Saved values replace those from SetItems, which a rebuilt fragment never received.
    if (savedInstanceState != null)
    {
      file = (File) savedInstanceState.getSerializable("file");
      tag1 = savedInstanceState.getString("tag1");
      tag2 = savedInstanceState.getString("tag2");
      tag3 = savedInstanceState.getString("tag3");
    }
    Bundle args = getArguments();
    int count = 0;
    try
    {
      // A missing or non-numeric count gives an empty list rather than an error.
      count = Integer.parseInt(args.getString("items_count", "0"));
    }
    catch (NumberFormatException ignored)
    {
    }
    String[] texts = new String[count];
    final String[] values = new String[count];
    for (int i = 0; i < count; i++)
    {
      // A missing text shows "???" and a missing value gives an empty string, so a short argument
      // set still opens.
      texts[i] = args.getString("items_text_" + i, "???");
      values[i] = args.getString("items_val_" + i, "");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(args.getString("list_title", "")).setItems(texts, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which)
      {
        // values is final so this handler can read it; which is the tapped row, from 0.
        iListener.OnListAlertDialogClick(which, values[which], file, tag1, tag2, tag3);
      }
    }).setNegativeButton(args.getString("cancel_text", "Cancel"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        iListener.OnListAlertDialogClick(-1, "", file, tag1, tag2, tag3);
      }
    });
    return builder.create();
  }

  // The file and tags outlive a rotation that recreates the fragment.
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putSerializable("file", file);
    outState.putString("tag1", tag1);
    outState.putString("tag2", tag2);
    outState.putString("tag3", tag3);
  }

  public interface OnItemClickListener
  {
    public void OnListAlertDialogClick(int keyNumber, String operationCode, File currentFile, String popupTag, String Index1, String Index2);
  }

  /**
   * Call before showing the dialog; these values live only in fields, never in the arguments.
   */
  public void SetItems(File file, String tag1, String tag2, String tag3)
  {
    this.file = file;
    this.tag1 = tag1;
    this.tag2 = tag2;
    this.tag3 = tag3;
  }
}
