/*
 * Wraps one file or folder as a row of the message list.
 */
package com.zaltavex.fskchat;

import java.io.File;

public class FileItem extends Item
{
  private final File file;

  public FileItem(File file)
  {
    this.file = file;
  }

  public File getFile()
  {
    return file;
  }
}
