/*
 * Checks the message list and its dialogs on disk files: folder taps that open and close, a long
 * press on a folder that deletes its files, and a long press on a message that copies, shares,
 * resends, opens or deletes it. Dialogs built as fragments are also rebuilt from saved state, as
 * after a rotation, before their answer is given.
 */
package com.zaltavex.fskchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

public class MessageListTest extends AppTestBase
{
  MainActivity a;
  ListView list;
  File older;
  File current;
  File first;
  File second;

  @Before
  public void makeMessages() throws Exception
  {
    // Two folders: older holds one message, current holds two and is the one opened at start.
    older = msgFolder("0005-RX-TX.MSG");
    current = msgFolder("0010-RX-TX.MSG");
    Files.write(new File(older, "20260101-080000-RX.TXT").toPath(), "old".getBytes());
    first = new File(current, "20260102-080000-RX.TXT");
    second = new File(current, "20260102-090000-TX.TXT");
    // The first message is stored as WINDOWS-1251, so copy and share must decode it back.
    Files.write(first.toPath(), "Привет".getBytes("WINDOWS-1251"));
    Files.write(second.toPath(), "73".getBytes());
    a = openMain();
    list = a.findViewById(R.id.listView);
  }

  String row(int position)
  {
    return ((FileItem) list.getAdapter().getItem(position)).getFile().getName();
  }

  AlertDialog longPress(int position)
  {
    // Calls the list's long-press handler directly, then runs queued work so the dialog is shown.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  void choose(int position, int item)
  {
    // item is the row index in the dialog's list: 0 copy, 1 share, 2 resend, 3 open, 4 delete, as
    // the test below uses them.
    longPress(position).getListView().performItemClick(null, item, item);
    idle();
  }

  // The shown dialog fragment rebuilt from its saved state, as after a rotation.
  AlertDialog rotated(String tag)
  {
    FragmentManager fm = a.getFragmentManager();
    DialogFragment shown = (DialogFragment) fm.findFragmentByTag(tag);
    // Same class and arguments, plus the old one's saved state, so only what onSaveInstanceState
    // kept survives.
    DialogFragment again = (DialogFragment) Fragment.instantiate(a, shown.getClass().getName(), shown.getArguments());
    again.setInitialSavedState(fm.saveFragmentInstanceState(shown));
    shown.dismiss();
    again.show(fm, tag);
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void listOpensTheLastFolderAndTapsToggleFolders()
  {
    // Rows: older, current, then current's two files.
    assertEquals(4, list.getAdapter().getCount());
    assertEquals(first.getName(), row(2));
    assertEquals(second.getName(), row(3));
    // Tapping the open folder at row 1 closes it.
    list.performItemClick(null, 1, 1);
    assertEquals("closed", 2, list.getAdapter().getCount());
    // Tapping older at row 0 opens it, so its one file follows at row 1.
    list.performItemClick(null, 0, 0);
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("20260101-080000-RX.TXT", row(1));
  }

  @Test
  public void longPressOnAFolderDeletesItsFilesOnYes()
  {
    AlertDialog dialog = longPress(1);
    assertEquals(a.getString(R.string.delete_all_files) + "?", shadowOf(dialog).getMessage());
    // No keeps both files.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(2, current.list().length);

    longPress(1);
    // Yes given after a rebuild still deletes, so the folder survived through saved state.
    rotated("delete_folder_alert").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, current.list().length);
    // Only the two folder rows remain.
    assertEquals(2, list.getAdapter().getCount());
  }

  @Test
  public void messageDialogCopiesSharesResendsOpensAndDeletes() throws Exception
  {
    // The storage root becomes the parent of Documents, so the message folders lie inside it.
    ShadowEnvironment.setExternalStorageDirectory(
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
    PackageManager pm = a.getPackageManager();
    // Made-up apps for sending and viewing plain text let the share and open choices start
    // something.
    for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_VIEW})
    {
      ComponentName app = new ComponentName("org.example.texts", "org.example.texts." + action);
      IntentFilter filter = new IntentFilter(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addDataType("text/plain");
      shadowOf(pm).addActivityIfNotPresent(app);
      shadowOf(pm).addIntentFilterForActivity(app, filter);
    }
    assertEquals(first.getName(), shadowOf(longPress(2)).getTitle());

    choose(2, 0);
    ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Привет", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    choose(2, 1);
    // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Привет", send.getStringExtra(Intent.EXTRA_TEXT));

    // Resend queues a copy with the same bytes.
    choose(2, 2);
    assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(MainActivity.fToSendDir.listFiles()[0].toPath()));

    choose(2, 3);
    Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("com.zaltavex.fskchat.nogg.provider", view.getData().getAuthority());
    assertArrayEquals(Files.readAllBytes(first.toPath()), a.getContentResolver().openInputStream(view.getData()).readAllBytes());

    longPress(2);
    // Delete is given after a rebuild, so the message file reached the new fragment through saved
    // state.
    rotated("msg_file_popup").getListView().performItemClick(null, 4, 4);
    idle();
    assertFalse(first.exists());
    // Three rows left: both folders and the remaining message.
    assertEquals(3, list.getAdapter().getCount());
    assertTrue(second.exists());
  }
}
