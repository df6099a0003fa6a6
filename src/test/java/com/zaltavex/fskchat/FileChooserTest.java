/*
 * Checks the send-text-file flow end to end: the picker starts at the storage root, a tap opens a
 * folder, a tap on a file closes the dialog and queues a copy, and the next pick starts in that
 * file's folder.
 */
package com.zaltavex.fskchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class FileChooserTest extends AppTestBase
{
  /**
   * Adapter items are the shown names, so matching by string finds the row; performItemClick runs
   * the chooser's tap handler.
   */
  static void pick(ListView list, String name)
  {
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (list.getAdapter().getItem(i).equals(name))
      {
        list.performItemClick(null, i, i);
        return;
      }
    throw new AssertionError(name + " not listed");
  }

  @Test
  public void sendTextFileQueuesThePickedFileAndReopensInItsFolder() throws Exception
  {
    File folder = new File(Environment.getExternalStorageDirectory(), "texts");
    folder.mkdirs();
    byte[] text = "CQ CQ de TEST".getBytes();
    Files.write(new File(folder, "note.txt").toPath(), text);
    MainActivity a = openMain();

    shadowOf(a).clickMenuItem(R.id.action_send_text_file);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // No earlier pick, so the picker opens at the storage root.
    assertEquals(Environment.getExternalStorageDirectory().getPath(), shadowOf(dialog).getTitle());
    ListView list = (ListView) shadowOf(dialog).getView();
    pick(list, "texts");
    assertEquals(folder.getPath(), shadowOf(dialog).getTitle());
    // Inside a folder, row 0 is the parent, shown as "..".
    assertEquals("..", list.getAdapter().getItem(0));
    pick(list, "note.txt");
    assertTrue(shadowOf(dialog).hasBeenDismissed());
    // The queued copy holds the same bytes as the picked file.
    assertArrayEquals(text, Files.readAllBytes(MainActivity.fToSendDir.listFiles()[0].toPath()));

    // The second pick starts in the folder of the file picked before.
    shadowOf(a).clickMenuItem(R.id.action_send_text_file);
    assertEquals(folder.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}
