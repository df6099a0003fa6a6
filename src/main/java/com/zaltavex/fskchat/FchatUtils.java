/*
 * Static helpers shared across the app: a keyed byte stream, a table-driven 16-bit CRC step,
 * checks of a stored registration code, and hex formatting. The byte stream keeps its state in
 * static fields, so RC4_Init has to run before RC4_GetByte, and all callers share a single stream.
 * checkRegData reads the stored code, turns its characters into 5-bit values with DecodeToRaw,
 * DecodeSym and IsSymbolValid, checks them with crc16ccit, and for codes that carry an expiry flag
 * reads a month count through readExpire.
 */
package com.zaltavex.fskchat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class FchatUtils
{
  public static final String KG_BASE64_TABLE = "V9$QsP#ZYucFMGw8y1e/EnA75B0TkLv2RmxqpNj@g-HrOh*to3U_lbiJ6az)C?d(f";
  /**
   * One shared 256-byte permutation and two positions; a second RC4_Init resets them for every
   * caller.
   */
  private static byte[] RC4_State = new byte[256];
  private static int RC4_I, RC4_J;
  private static final String LOGTAG = "fskchatUtils";
  public static final String SymTableEx = "2233445566778899AaBbCcDdEeFfGgHhJjKkLlMmNnPpQqRrSsTtUuVvWwXxYyZz";
  /**
   * The 32 symbols in the order of the values DecodeSym returns, so value 8 maps to 'A'.
   */
  public static final String SYMTABLE32 = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
  private static final String SALT_ENCODED = "52OtE3o_9CLu3WghrERUjrfmiNA=";
   
  public static void RC4_Init(String text)
  {
    // Uses the platform's default charset, so the same text can give different key bytes on a
    // device with another default charset.
    byte[] bbuffer = text.getBytes();
    RC4_Init(bbuffer, bbuffer.length);
  }
  
  public static void RC4_Init(byte[] key, int keylen)
  {
    int i, j, s, k, l;
    byte[] key1 = new byte[256];

    k = 0; l = keylen;
    for(i = 0; i < 256; ++i)
    {
      RC4_State[i] = (byte)i;
      key1[i] = (byte)((i + 13) & 0xFF);
      if(keylen > 0)
      {
        // Each key byte plus keylen is XORed into (i + 13), going around the key again and again;
        // the cast keeps only the low 8 bits, and an empty key leaves just i + 13.
        key1[i] ^= (key[k] & 0xFF) + keylen;
        if(--l == 0)
        {
          l = keylen; k = 0;
        }
        else
          ++k;
      }
    }

    RC4_I = 0;
    RC4_J = 0;

    j = 0;
    // One pass of swaps with j advancing by the current state byte and key1[i] shuffles the
    // identity permutation, so the same key always gives the same permutation.
    for(i = 0; i < 256; ++i)
    {
      j = (j + (RC4_State[i] & 0xFF) + (key1[i] & 0xFF)) & 0xFF;
      s = RC4_State[i];
      RC4_State[i] = RC4_State[j];
      RC4_State[j] = (byte)s;
    }
    
  }
  
  /**
   * Each call moves both positions and swaps two entries, so the output depends on how many bytes
   * have been taken since the last RC4_Init.
   */
  public static byte RC4_GetByte()
  {
    int r;
    RC4_I = (RC4_I + 1) & 0xFF;
    RC4_J = (RC4_J + (RC4_State[RC4_I] & 0xFF)) & 0xFF;
    r = RC4_State[RC4_I];
    RC4_State[RC4_I] = RC4_State[RC4_J];
    RC4_State[RC4_J] = (byte)r;
    r = ((RC4_State[RC4_I] & 0xFF) + (RC4_State[RC4_J] & 0xFF)) & 0xFF;
    return RC4_State[r];
  }
  
  private static final short[] crc_ccitt_table = {
    (short)   0, (short)4489, (short)8978, (short)12955, (short)17956, (short)22445, (short)25910, (short)29887, (short)-29624, (short)-25151, (short)-20646, (short)-16685, (short)-13716, (short)-9243, (short)-5762, (short)-1801,
    (short)4225, (short)264, (short)13203, (short)8730, (short)22181, (short)18220, (short)30135, (short)25662, (short)-25399, (short)-29376, (short)-16421, (short)-20910, (short)-9491, (short)-13468, (short)-1537, (short)-6026,
    (short)8450, (short)12427, (short)528, (short)5017, (short)26406, (short)30383, (short)17460, (short)21949, (short)-21174, (short)-17213, (short)-29096, (short)-24623, (short)-5266, (short)-1305, (short)-14212, (short)-9739,
    (short)12675, (short)8202, (short)4753, (short)792, (short)30631, (short)26158, (short)21685, (short)17724, (short)-16949, (short)-21438, (short)-24871, (short)-28848, (short)-1041, (short)-5530, (short)-9987, (short)-13964,
    (short)16900, (short)21389, (short)24854, (short)28831, (short)1056, (short)5545, (short)10034, (short)14011, (short)-12724, (short)-8251, (short)-4770, (short)-809, (short)-30616, (short)-26143, (short)-21638, (short)-17677,
    (short)21125, (short)17164, (short)29079, (short)24606, (short)5281, (short)1320, (short)14259, (short)9786, (short)-8499, (short)-12476, (short)-545, (short)-5034, (short)-26391, (short)-30368, (short)-17413, (short)-21902,
    (short)25350, (short)29327, (short)16404, (short)20893, (short)9506, (short)13483, (short)1584, (short)6073, (short)-4274, (short)-313, (short)-13220, (short)-8747, (short)-22166, (short)-18205, (short)-30088, (short)-25615,
    (short)29575, (short)25102, (short)20629, (short)16668, (short)13731, (short)9258, (short)5809, (short)1848, (short)-49, (short)-4538, (short)-8995, (short)-12972, (short)-17941, (short)-22430, (short)-25863, (short)-29840,
    (short)-31736, (short)-27263, (short)-22758, (short)-18797, (short)-15828, (short)-11355, (short)-7874, (short)-3913, (short)2112, (short)6601, (short)11090, (short)15067, (short)20068, (short)24557, (short)28022, (short)31999,
    (short)-27511, (short)-31488, (short)-18533, (short)-23022, (short)-11603, (short)-15580, (short)-3649, (short)-8138, (short)6337, (short)2376, (short)15315, (short)10842, (short)24293, (short)20332, (short)32247, (short)27774,
    (short)-23286, (short)-19325, (short)-31208, (short)-26735, (short)-7378, (short)-3417, (short)-16324, (short)-11851, (short)10562, (short)14539, (short)2640, (short)7129, (short)28518, (short)32495, (short)19572, (short)24061,
    (short)-19061, (short)-23550, (short)-26983, (short)-30960, (short)-3153, (short)-7642, (short)-12099, (short)-16076, (short)14787, (short)10314, (short)6865, (short)2904, (short)32743, (short)28270, (short)23797, (short)19836,
    (short)-14836, (short)-10363, (short)-6882, (short)-2921, (short)-32728, (short)-28255, (short)-23750, (short)-19789, (short)19012, (short)23501, (short)26966, (short)30943, (short)3168, (short)7657, (short)12146, (short)16123,
    (short)-10611, (short)-14588, (short)-2657, (short)-7146, (short)-28503, (short)-32480, (short)-19525, (short)-24014, (short)23237, (short)19276, (short)31191, (short)26718, (short)7393, (short)3432, (short)16371, (short)11898,
    (short)-6386, (short)-2425, (short)-15332, (short)-10859, (short)-24278, (short)-20317, (short)-32200, (short)-27727, (short)27462, (short)31439, (short)18516, (short)23005, (short)11618, (short)15595, (short)3696, (short)8185,
    (short)-2161, (short)-6650, (short)-11107, (short)-15084, (short)-20053, (short)-24542, (short)-27975, (short)-31952, (short)31687, (short)27214, (short)22741, (short)18780, (short)15843, (short)11370, (short)7921, (short)3960 };
  public static int crc16ccit(byte crc_data, int crc_val)
    {
    // One step per data byte: the low byte of crc XOR data picks a table entry, which is XORed
    // with crc shifted right by 8 and cut to 16 bits; a whole buffer is covered by feeding each
    // result into the next call.
    return(0xffff & (
        ((0xffff & (crc_val >> 8)) ^ (0xffff & crc_ccitt_table [((crc_val ^ crc_data) & 0xff)]))
      ));
    }
  
  /**
   * Sums each table entry, read as unsigned 16 bits, times its position plus one (1..256), giving
   * one number that changes if any entry changes.
   */
  public static long crctabletest()
  {
    long r = 0L;
    int i = 0;
    while(i < 256)
    {
      int t = 0xFFFF & crc_ccitt_table[i];
      r += (++i)*t;
    }
    return r;
  }
  
  public static int checkRegData(String regCode, Context pContext)
  {

    SharedPreferences sharedPref = pContext.getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
    String regCodeFull = sharedPref.getString("reg_name", "");
    String regCodeCoded = sharedPref.getString("reg_code", "");
    
    byte[] bbuf = new byte[32];
    // The stored code must decode to exactly 25 symbols; 26 is the cap, so a longer code returns
    // 26 and fails with -2 just like a shorter one.
    int decSymbs = DecodeToRaw(regCodeCoded, bbuf, 26);
    if(decSymbs != 25)
      return -2;
    
    // The CRC over the first 23 symbols must match symbols 23 and 24, which hold bits 0-4 and bits
    // 8-12 of the result, or -3 is returned.
    int crc = 0x5aa3;
    for (int i = 0; i < 23; i++)
    {
      crc = crc16ccit(bbuf[i], crc);
    }
    if((bbuf[23] != (crc & 0x1f)) || (bbuf[24] != ((crc >> 8) & 0x1f)) )
      return -3;

    crc = 0x55ae;
    // Bit 0 of symbol 20 ties the code to the stored name: the upper-cased name is hashed from
    // seed 0x55ae, skipping spaces, control characters and anything whose low byte is outside
    // 0x21..0x7F, and must match symbols 21 and 22.
    if((bbuf[20] & 0x01) != 0)
    {
      String s1 = regCodeFull.toUpperCase();
      int l1 = s1.length();
      int i = 0;
      while(i < l1)
      {
        char c1 = s1.charAt(i);
        int ct = 0xff & c1;
        if((ct > 0x20) && (ct < 0x80))
        {
          crc = crc16ccit((byte)ct, crc);
        }
        i += 1;
      }
      if((bbuf[21] != (crc & 0x1f)) || (bbuf[22] != ((crc >> 8) & 0x1f)) )
        return -4;
    }
    // Bit 1 of symbol 20 marks a code with an expiry; without it the code is accepted here.
    if((bbuf[20] & 0x02) == 0)
      return 0;

    int expmonths = readExpire(bbuf);
    // A missing or unreadable expiry file gives a negative value, which leaves out the date test.
    if(expmonths > 0)
    {
      // The month count starts from the base year 2000: a count of 13 gives one year past the base
      // and pmon 2, and the code fails with -10 only after that month has ended.
      int pyear = 2000 + expmonths / 12;
      int pmon = 1 + expmonths % 12;
      Calendar c = Calendar.getInstance();
      int cmon = c.get(Calendar.MONTH) + 1;
      int cyear = c.get(Calendar.YEAR);
      if( (cyear > pyear) || ((cyear == pyear) && (cmon > pmon)) )
        return -10;
    }

    return 0;
  }
  
  public static int readExpire(byte[] bbuf)
  {
    String s1 = "";
    int i = 0;
    while(i < 20)
    {
      // The file name comes from the first 20 symbols mapped back through SYMTABLE32, so it is the
      // same whichever letter case the code was typed in.
      char ch = SYMTABLE32.charAt(0x1f & bbuf[i++]);
      s1 = s1 + ch;
    }
    
    s1 = s1 + ".expire";
    File f1 = new File(MainActivity.fWorkDir, s1);
    if(!f1.exists())
      return -1;
    
    byte[] bbuf1 = new byte[]{0, 0};
    if(MainActivity.getDataFromFile(f1, bbuf1) != 2)
      return -2;
    // The two bytes are read low byte first: {0x2C, 0x01} gives 44 + 256 = 300.
    return (bbuf1[0] & 0xff) + 256*(bbuf1[1] & 0xff);
  }
  
  public static String bytesToHex(byte[] bytes)
  {
    String s1 = "";
    if(bytes == null)
      return s1;
    final int len = bytes.length;
    if(len < 1)
      return s1;
    int i = 0;
    while(i < len)
    {
      // Two lowercase hex digits per byte, so {0x0A, 0xFF} becomes "0aff"; a null Locale means no
      // locale-specific formatting.
      s1 = s1 + String.format((Locale) null, "%1$02x", (bytes[i++] & 0xff));
    }
    return s1;
  }
  
  public static int DecodeToRaw(String textB64, byte[] toData, int maxSize)
  {
  int symbCnt = 0;

  int i = 0;
  int len = textB64.length();
  while(i < len)
    {
    char ch = textB64.charAt(i++);
    int c = 0xffff & ch;

    // Characters outside the symbol set, such as spaces or dashes, are skipped without counting,
    // so grouped codes decode the same as plain ones.
    if( ! IsSymbolValid(c))
      continue;

    int c5 = DecodeSym(c);
  
    if(c5 >= 0)
      {
      // Stops once maxSize symbols are stored and another one arrives, so toData needs at least
      // maxSize bytes.
      if(symbCnt >= maxSize)
        return symbCnt;
  
      byte bb = (byte)(0x1f & c5);
      toData[symbCnt++] = bb;
      }
    }
  
  return symbCnt;
  }

  public static boolean IsSymbolValid(int c)
  {
  // The range tests turn away anything outside '2'..'9', 'A'..'Z' and 'a'..'z' before the table
  // lookup, which then turns away letters missing from the table.
  if(c < 0x32) return false;
  if((c > 0x39) && (c < 0x41)) return false;
  if((c > 0x5a) && (c < 0x61)) return false;
  if(c > 0x7a) return false;
  return (DecodeSym(c) >= 0);
  }

  public static int DecodeSym(int c)
  {
    // Each symbol appears twice in SymTableEx, upper and lower case or a digit twice, so halving
    // the index gives one value for both: 'A' at 16 and 'a' at 17 both give 8.
    int ptr = SymTableEx.indexOf(c);
    if(ptr < 0)
      return -1;
    return ptr/2;
  }

}
