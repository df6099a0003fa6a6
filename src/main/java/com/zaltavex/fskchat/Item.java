/*
 * Empty base type; the message list casts each of its items to FileItem.
 */
package com.zaltavex.fskchat;

public abstract class Item
{
}
