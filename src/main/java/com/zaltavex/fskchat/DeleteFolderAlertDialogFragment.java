/*
 * Shows a yes/no question before a folder is deleted and hands the answer back to the host
 * activity together with the folder and three tags. The caller passes the texts in the arguments
 * bundle and the folder and tags through SetItems before showing it; the dialog itself deletes
 * nothing.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

public class DeleteFolderAlertDialogFragment extends DialogFragment
{

  OnKeyListener kListener;
  private File dirToDelete = null;
  private String tag1 = null;
  private String tag2 = null;
  private String tag3 = null;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // The host activity has to implement OnKeyListener, or attaching fails at once with a
      // ClassCastException.
      kListener = (OnKeyListener) activity;
      }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString()
        + " must implement OnKeyListener");
    }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // After the fragment is recreated, the folder and tags come back from the saved state, because
    // SetItems is not called again.
    if (savedInstanceState != null)
    {
      dirToDelete = (File) savedInstanceState.getSerializable("dirToDelete");
      tag1 = savedInstanceState.getString("tag1");
      tag2 = savedInstanceState.getString("tag2");
      tag3 = savedInstanceState.getString("tag3");
    }
    // getArguments() must not be null; missing keys fall back to "???", "Yes" and "No".
    String fText = getArguments().getString("message_text", "???");
    String fYesText = getArguments().getString("yes_text", "Yes");
    String fNoText = getArguments().getString("no_text", "No");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(fText).setPositiveButton(fYesText, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        // Yes reports keycode 1 and No keycode 0, along with whatever folder and tags were set,
        // which may be null.
        kListener.OnDfDialogKeyPressed(1, dirToDelete, tag1, tag2, tag3);
      }
    }).setNegativeButton(fNoText, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        kListener.OnDfDialogKeyPressed(0, dirToDelete, tag1, tag2, tag3);
      }
    });
    return builder.create();
  }
  
  // The folder and tags outlive a rotation that recreates the fragment.
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putSerializable("dirToDelete", dirToDelete);
    outState.putString("tag1", tag1);
    outState.putString("tag2", tag2);
    outState.putString("tag3", tag3);
  }

  public interface OnKeyListener
  {
    public void OnDfDialogKeyPressed(int keycode, File dirToDelete, String tag1, String tag2, String tag3);
  }

  /**
   * Must be called before the dialog is shown; the values are only stored here and handed back
   * unchanged.
   */
  public void SetItems(File dirToDelete, String tag1, String tag2, String tag3)
  {
    this.dirToDelete = dirToDelete;
    this.tag1 = tag1;
    this.tag2 = tag2;
    this.tag3 = tag3;
  }
}
