/*
 * Reads and writes fixed-width integers, raw bytes and length-prefixed strings, in big-endian
 * order (methods ending in _big or named like java.io.DataInput and DataOutput methods) and in
 * little-endian order (the other snake_case methods). Each bind overload chooses one target: a
 * window of a byte array, an InputStream or an OutputStream. The snake_case read_* and write_*
 * methods catch each IOException, store it in the exception field and return 0, so callers have to
 * check that field. The camelCase methods call those primitives and then rethrow any stored
 * exception. In array mode every access advances pointer inside the window set by buffer_offset
 * and buffer_length; in stream mode bytes go straight to or from the stream.
 */
package com.ralvidor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Each bind clears the other targets first, so only one is live at a time. Reads in array mode
 * return before the stream branch is reached.
 */
public class RalvidorIO
{
  /**
   * Source for stream mode, set by bind(InputStream); reads use it only while buffer is null.
   */
  public InputStream in;
  /**
   * Sink for stream mode; writes reach it after the array branch, which bind(OutputStream) leaves
   * inactive by clearing buffer.
   */
  public OutputStream out;
  /**
   * Backing array for array mode; while it is non-null it is used ahead of in for every read.
   */
  public byte[] buffer;
  /**
   * Absolute index in buffer where the window starts; pointer is added to it to locate each byte.
   */
  public int buffer_offset;
  /**
   * Number of bytes in the window; an access that would carry pointer past it fails with an
   * EOF-type exception.
   */
  private int buffer_length;
  /**
   * Position relative to buffer_offset, not to the start of buffer: offset 10 and pointer 3
   * address buffer[13].
   */
  public int pointer;
  /**
   * Last I/O error caught by a snake_case method. Only unbind resets it, so once it is set every
   * later camelCase call rethrows it even when that call's own access succeeded.
   */
  public IOException exception;

  public RalvidorIO()
  {
  }

  /**
   * Binds a window of len bytes starting at offset. The pointer restarts at 0, and any earlier
   * stream or stored error is dropped first.
   */
  public void bind(byte[] b, int offset, int len)
  {
    unbind();
    buffer = b; buffer_offset = offset; buffer_length = len; pointer = 0;
  }

  public void bind(InputStream i)
  {
    unbind();
    in = i;
  }

  public void bind(OutputStream o)
  {
    unbind();
    out = o;
  }

  /**
   * Clears every target and the stored error; each bind calls it first so that only one target is
   * live.
   */
  public void unbind()
  {
    in = null;
    out = null;
    buffer = null;
    buffer_offset = 0;
    buffer_length = 0;
    pointer = 0;
    exception = null;
  }

  /**
   * Turns the -1 end-of-stream result of InputStream.read into an EOFException, so the callers'
   * catch blocks record it like any other I/O failure.
   */
  private int in_read() throws IOException
  {
    int b = in.read();
    if (b < 0) throw new EOFException();
    return b;
  }

  /**
   * Reads eight bytes, most significant first: bytes 01 02 03 04 05 06 07 08 give
   * 0x0102030405060708. On failure it stores the error and returns 0, which looks the same as a
   * real zero unless exception is checked.
   */
  public long read_s64_big()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        // The pointer moves before the bound check, so after an EOF here it stays past the end of
        // the window.
        pointer += 8;
        if (pointer > buffer_length) throw new EOFException();
        // Each byte is widened and then masked with 0xFF so that a negative byte does not
        // sign-extend into the higher bits.
        return (((long)(buffer[o])&0xFF)<<56) | (((long)(buffer[o+1])&0xFF)<<48) | (((long)(buffer[o+2])&0xFF)<<40) | (((long)(buffer[o+3])&0xFF)<<32) | (((long)(buffer[o+4])&0xFF)<<24) | (((long)(buffer[o+5])&0xFF)<<16) | (((long)(buffer[o+6])&0xFF)<< 8) | (((long)(buffer[o+7])&0xFF));
      }

      if (in != null) {
        // Java evaluates the operands of | from left to right, so the first byte read from the
        // stream lands in the top eight bits.
        return ((long)(in_read() & 0xFF)<<56) | ((long)(in_read() & 0xFF)<<48) | ((long)(in_read() & 0xFF)<<40) | ((long)(in_read() & 0xFF)<<32) | ((long)(in_read() & 0xFF)<<24) | ((long)(in_read() & 0xFF)<<16) | ((long)(in_read() & 0xFF)<< 8) | ((long)(in_read() & 0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    // Reached only when neither buffer nor in is set, that is, when nothing readable is bound.
    throw new NullPointerException();
  }

  public int read_s32_big()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        // Bytes FF FF FF FE give 0xFFFFFFFE, which as an int is -2.
        return (((int)(buffer[o])&0xFF)<<24) | (((int)(buffer[o+1])&0xFF)<<16) | (((int)(buffer[o+2])&0xFF)<<8) | (((int)(buffer[o+3])&0xFF));
      }

      if (in != null) {
        return ((in_read() & 0xFF)<<24) | ((in_read() & 0xFF)<<16) | ((in_read() & 0xFF)<<8) | ((in_read() & 0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public short read_s16_big()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        // Bytes FF FE give 0xFFFE, which the short cast turns into -2.
        return (short)(((int)(buffer[o]&0xFF)<<8) | ((int)(buffer[o+1])&0xFF));
      }

      if (in != null) {
        return (short)((((int)in_read()&0xFF)<<8) | ((int)in_read()&0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public char read_char_big()
  {
    // Reinterprets the signed short as an unsigned char, so -2 becomes 0xFFFE.
    return (char)read_s16_big();
  }

  public byte read_s8()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer++;
        if (pointer > buffer_length) throw new EOFException();
        // Returned as stored, so a byte 0xFF comes back as -1.
        return buffer[o];
      }

      if (in != null) {
        return (byte)in_read();
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public long read_u32_big()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        // The 0xFFFFFFFFL mask keeps the value unsigned: bytes FF FF FF FF form the int -1, which
        // widens to the long -1, and the mask turns that into 4294967295.
        return 0xFFFFFFFFL & (long)(((int)(buffer[o]&0xFF)<<24) | ((int)(buffer[o+1]&0xFF)<<16) | ((int)((buffer[o+2]&0xFF)<<8)) | ((int)(buffer[o+3]&0xFF)));
      }

      if (in != null) {
        return 0xFFFFFFFFL & (long)(((int)(in_read()&0xFF)<<24) | ((int)(in_read()&0xFF)<<16) | ((int)((in_read()&0xFF)<<8)) | ((int)(in_read()&0xFF)));
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public int read_u16_big()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        // Using + instead of | gives the same result, because the two masked parts share no bits;
        // bytes FF FE give 65534.
        return ((int)(buffer[o]&0xFF)<<8) + (int)(buffer[o+1]&0xFF);
      }

      if (in != null) {
        return ((int)(in_read()&0xFF)<<8) + (int)(in_read()&0xFF);
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public short read_u8()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer++;
        if (pointer > buffer_length) throw new EOFException();
        // Returned as a short so that 0 to 255 fits without sign; a byte 0xFF yields 255.
        return (short)(0xFF & buffer[o]);
      }

      if (in != null) {
        return (short)(0xFF & in_read());
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  /**
   * Writes in big-endian order. With nothing writable bound it does nothing and records no error.
   */
  public void write_s64_big(long d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 8;
        if (pointer > buffer_length) throw new EOFException();
        // The arithmetic shift can leave copies of the sign bit above the byte, but the byte cast
        // keeps only the low eight bits, so the written bytes are unaffected.
        buffer[o]   = (byte)((d & 0xFF00000000000000L)>>56);
        buffer[o+1] = (byte)((d & 0x00FF000000000000L)>>48);
        buffer[o+2] = (byte)((d & 0x0000FF0000000000L)>>40);
        buffer[o+3] = (byte)((d & 0x000000FF00000000L)>>32);
        buffer[o+4] = (byte)((d & 0x00000000FF000000L)>>24);
        buffer[o+5] = (byte)((d & 0x0000000000FF0000L)>>16);
        buffer[o+6] = (byte)((d & 0x000000000000FF00L)>>8);
        buffer[o+7] = (byte)((d & 0x00000000000000FFL));
      }

      // After bind(byte[]) out is null, so this branch runs only in stream mode.
      // OutputStream.write(int) sends only the low eight bits of the negative int that a byte cast
      // can produce.
      if (out != null) {
        out.write((byte)((d & 0xFF00000000000000L)>>56));
        out.write((byte)((d & 0x00FF000000000000L)>>48));
        out.write((byte)((d & 0x0000FF0000000000L)>>40));
        out.write((byte)((d & 0x000000FF00000000L)>>32));
        out.write((byte)((d & 0x00000000FF000000L)>>24));
        out.write((byte)((d & 0x0000000000FF0000L)>>16));
        out.write((byte)((d & 0x000000000000FF00L)>>8));
        out.write((byte)((d & 0x00000000000000FFL)));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_s32_big(int d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o]   = (byte)((d & 0xFF000000)>>24);
        buffer[o+1] = (byte)((d & 0x00FF0000)>>16);
        buffer[o+2] = (byte)((d & 0x0000FF00)>>8);
        buffer[o+3] = (byte)((d & 0x000000FF));
      }

      if (out != null) {
        out.write((byte)((d & 0xFF000000)>>24));
        out.write((byte)((d & 0x00FF0000)>>16));
        out.write((byte)((d & 0x0000FF00)>>8));
        out.write((byte)((d & 0x000000FF)));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_s16_big(short d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = (byte)((d & 0xFF00)>>8);
        buffer[o+1] = (byte)(d & 0xFF);
      }

      if (out != null) {
        out.write((byte)((d & 0xFF00)>>8));
        out.write((byte)(d & 0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_s8(byte d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer++;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = d;
      }

      if (out != null) {
        out.write(d);
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Takes a long so that values up to 4294967295 fit; only the low 32 bits are written, so
   * 0x100000001L writes 00 00 00 01.
   */
  public void write_u32_big(long d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o]   = (byte)((d>>24)&0xFF);
        buffer[o+1] = (byte)((d>>16)&0xFF);
        buffer[o+2] = (byte)((d>>8)&0xFF);
        buffer[o+3] = (byte)(d&0xFF);
      }

      if (out != null) {
        out.write((byte)((d>>24)&0xFF));
        out.write((byte)((d>>16)&0xFF));
        out.write((byte)((d>>8)&0xFF));
        out.write((byte)(d&0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_u16_big(int d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = (byte)((d>>8)&0xFF);
        buffer[o+1] = (byte)(d&0xFF);
      }

      if (out != null) {
        out.write((byte)((d>>8)&0xFF));
        out.write((byte)(d&0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Writes only the low byte of d, so 256 writes 00 and -1 writes FF.
   */
  public void write_u8(short d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer++;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = (byte)(d & 0xFF);
      }

      if (out != null) {
        out.write((byte)(d & 0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Encodes true as 1 and false as 0.
   */
  public void write_u8(boolean d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer++;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = (byte)(d?1:0);
      }

      if (out != null) {
        out.write((byte)(d?1:0));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Little-endian counterpart of read_s64_big: the bytes 01 to 08 give 0x0807060504030201.
   */
  public long read_s64()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 8;
        if (pointer > buffer_length) throw new EOFException();
        return (((long)(buffer[o+7])&0xFF)<<56) | (((long)(buffer[o+6])&0xFF)<<48) | (((long)(buffer[o+5])&0xFF)<<40) | (((long)(buffer[o+4])&0xFF)<<32) | (((long)(buffer[o+3])&0xFF)<<24) | (((long)(buffer[o+2])&0xFF)<<16) | (((long)(buffer[o+1])&0xFF)<< 8) | (((long)(buffer[o])&0xFF));
      }

      if (in != null) {
        // The first byte taken from the stream is the least significant one, so the shifts rise
        // from 0 to 56 in read order.
        return ((long)(in_read() & 0xFF)) | ((long)(in_read() & 0xFF)<<8) | ((long)(in_read() & 0xFF)<<16) | ((long)(in_read() & 0xFF)<<24) | ((long)(in_read() & 0xFF)<<32) | ((long)(in_read() & 0xFF)<<40) | ((long)(in_read() & 0xFF)<<48) | ((long)(in_read() & 0xFF)<<56);
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public int read_s32()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        return (((int)(buffer[o+3])&0xFF)<<24) | (((int)(buffer[o+2])&0xFF)<<16) | (((int)(buffer[o+1])&0xFF)<<8) | (((int)(buffer[o])&0xFF));
      }

      if (in != null) {
        return ((in_read() & 0xFF)) | ((in_read() & 0xFF)<<8) | ((in_read() & 0xFF)<<16) | ((in_read() & 0xFF)<<24);
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public short read_s16()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        return (short)(((int)(buffer[o+1]&0xFF)<<8) | ((int)(buffer[o])&0xFF));
      }

      if (in != null) {
        // The low byte arrives first, because the left operand of | is evaluated first.
        return (short)(((int)in_read()&0xFF) | (((int)in_read()&0xFF)<<8));
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public char read_char()
  {
    // Reinterprets the little-endian signed short as an unsigned char.
    return (char)read_s16();
  }

  public long read_u32()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        return 0xFFFFFFFFL & (long)(((int)(buffer[o+3]&0xFF)<<24) | ((int)(buffer[o+2]&0xFF)<<16) | ((int)((buffer[o+1]&0xFF)<<8)) | ((int)(buffer[o]&0xFF)));
      }

      if (in != null) {
        return 0xFFFFFFFFL & (long)(((int)(in_read()&0xFF)) | ((int)(in_read()&0xFF)<<8) | ((int)((in_read()&0xFF)<<16)) | ((int)(in_read()&0xFF)<<24));
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  public int read_u16()
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        // Little-endian: bytes FE FF give 0xFFFE, which is 65534.
        return ((int)(buffer[o]&0xFF)) | ((int)(buffer[o+1]&0xFF)<<8);
      }

      if (in != null) {
        return ((int)(in_read()&0xFF)) | ((int)(in_read()&0xFF)<<8);
      }
    }
    catch (IOException e) {
      exception = e;
      return 0;
    }

    throw new NullPointerException();
  }

  /**
   * Writes the least significant byte first, matching the order that read_s64 expects.
   */
  public void write_s64(long d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 8;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o]   = (byte)(d & 0x00000000000000FFL);
        buffer[o+1] = (byte)((d & 0x000000000000FF00L)>>8);
        buffer[o+2] = (byte)((d & 0x0000000000FF0000L)>>16);
        buffer[o+3] = (byte)((d & 0x00000000FF000000L)>>24);
        buffer[o+4] = (byte)((d & 0x000000FF00000000L)>>32);
        buffer[o+5] = (byte)((d & 0x0000FF0000000000L)>>40);
        buffer[o+6] = (byte)((d & 0x00FF000000000000L)>>48);
        buffer[o+7] = (byte)((d & 0xFF00000000000000L)>>56);
      }

      if (out != null) {
        out.write((byte)(d & 0x00000000000000FFL));
        out.write((byte)((d & 0x000000000000FF00L)>>8));
        out.write((byte)((d & 0x0000000000FF0000L)>>16));
        out.write((byte)((d & 0x00000000FF000000L)>>24));
        out.write((byte)((d & 0x000000FF00000000L)>>32));
        out.write((byte)((d & 0x0000FF0000000000L)>>40));
        out.write((byte)((d & 0x00FF000000000000L)>>48));
        out.write((byte)((d & 0xFF00000000000000L)>>56));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_s32(int d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o]   = (byte)(d & 0xFF);
        buffer[o+1] = (byte)((d & 0xFF00)>>8);
        buffer[o+2] = (byte)((d & 0xFF0000)>>16);
        buffer[o+3] = (byte)((d & 0xFF000000)>>24);
      }

      if (out != null) {
        out.write((byte)(d & 0xFF));
        out.write((byte)((d & 0xFF00)>>8));
        out.write((byte)((d & 0xFF0000)>>16));
        out.write((byte)((d & 0xFF000000)>>24));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_s16(short d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = (byte)(d & 0xFF);
        buffer[o+1] = (byte)((d & 0xFF00)>>8);
      }

      if (out != null) {
        out.write((byte)(d & 0xFF));
        out.write((byte)((d & 0xFF00)>>8));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_u32(long d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 4;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o]   = (byte)(d&0xFF);
        buffer[o+1] = (byte)((d>>8)&0xFF);
        buffer[o+2] = (byte)((d>>16)&0xFF);
        buffer[o+3] = (byte)((d>>24)&0xFF);
      }

      if (out != null) {
        out.write((byte)(d&0xFF));
        out.write((byte)((d>>8)&0xFF));
        out.write((byte)((d>>16)&0xFF));
        out.write((byte)((d>>24)&0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void write_u16(int d)
  {
    try
    {
      int o;
      if (buffer != null) {
        o = buffer_offset+pointer;
        pointer += 2;
        if (pointer > buffer_length) throw new EOFException();
        buffer[o] = (byte)(d&0xFF);
        buffer[o+1] = (byte)((d>>8)&0xFF);
      }

      if (out != null) {
        out.write((byte)(d&0xFF));
        out.write((byte)((d>>8)&0xFF));
      }
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Delegates to readFully and stores its exception instead of throwing. In stream mode a short
   * read can leave data partly filled.
   */
  public void read_bytes(byte[] data)
  {
    try {
      readFully(data); 
    }
    catch (IOException e) {
      exception = e;
    }
  }

  public void read_bytes(byte[] data, int offset, int len)
  {
    try {
      readFully(data,offset,len); 
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Works like skipBytes but stores any failure instead of throwing, and the skipped count is
   * discarded.
   */
  public void skip(int n)
  {
    try {
      skipBytes(n);
    }
    catch (IOException e) {
      exception = e;
    }
  }

  /**
   * Sets the position relative to the window, for example set_pointer(0) to rewind; stream mode
   * ignores it. The next access compares the new pointer with buffer_length.
   */
  public void set_pointer(int p)
  {
    if (buffer != null)
      pointer = p;
  }



  public boolean readBoolean()
    throws IOException
  {
    // Any non-zero byte reads as true.
    boolean b = read_u8() != 0;
    // Rethrows the stored error, which may come from this call or from any earlier snake_case call
    // since the last bind.
    if (exception != null) throw exception;
    return b;
  }

  public byte readByte()
    throws IOException
  {
    byte b = read_s8();
    if (exception != null) throw exception;
    return b;
  }

  public char readChar()
    throws IOException
  {
    
    // Same as read_char_big: two bytes, high byte first.
    char b = (char)read_s16_big();
    if (exception != null) throw exception;
    return b;
  }

  public void readFully(byte[] b)
    throws IOException
  {
    // Reads into the whole of b; an empty array reads nothing.
    readFully(b,0,b.length);
    if (exception != null) throw exception;
  }

  /**
   * Copies len bytes out of the window, or reads them from the stream.
   */
  public void readFully(byte[] b, int off, int len)
    throws IOException
  {
    if (buffer != null)
    {
      // The bound check comes before the copy, so a window that is too short throws EOFException
      // directly and leaves both pointer and b unchanged.
      if (len > buffer_length-pointer) throw new EOFException(); 
      System.arraycopy(buffer,buffer_offset+pointer,b,off,len);
      pointer += len;
    }
      
    if (in != null)
    {
      // A single InputStream.read call may return fewer bytes than asked for, so the static helper
      // loops.
      readFully(in,b,off,len);
    }
    if (exception != null) throw exception;
  }
  /**
   * Keeps calling read until len bytes have arrived. A result of 0 or -1 before then throws with
   * the progress in the message, such as 3/8 -1 when the stream ends after three of eight bytes; a
   * len of 0 returns at once.
   */
  public static void readFully(InputStream in, byte[] arg, int off, int len) 
    throws IOException 
  {
    int b;
    int cont = 0;
    while (cont < len)
    {
      b = in.read(arg,off+cont,len-cont);
      if (b <= 0) {
        throw new IOException("Didn't read the expected amount of bytes: "+cont+"/"+len+" "+b);
      }

      cont += b;
    }
  }

  public int readInt()
    throws IOException
  {
    int b = read_s32_big();
    if (exception != null) throw exception;
    return b;
  }

  public long readLong()
    throws IOException
  {
    long b = read_s64_big();
    if (exception != null) throw exception;
    return b;
  }

  public short readShort()
    throws IOException
  {
    short b = read_s16_big();
    if (exception != null) throw exception;
    return b;
  }

  public int readUnsignedByte()
    throws IOException
  {
    // Widened to int, which gives 0 to 255.
    short b = read_u8();
    if (exception != null) throw exception;
    return b;
  }

  public int readUnsignedShort()
    throws IOException
  {
    int b = read_u16_big();
    if (exception != null) throw exception;
    return b;
  }

  /**
   * Reads a big-endian u16 byte count, then decodes one-, two- and three-byte sequences until that
   * many bytes have been consumed. Inside this method the name buffer refers to the local
   * StringBuffer, not the field; read_u8 still uses the field.
   */
  public String readUTF()
    throws IOException
  {
    int utflen = readUnsignedShort();
    int count = 0; // bytes of the string read so far

    StringBuffer buffer = new StringBuffer();

    short c;
    int c2,c3;

    while (count < utflen)
    {
      c = read_u8();
      count++;
      // A lead byte of the form 0xxxxxxx holds the char directly.
      if ((c & 0x80) == 0)
        buffer.append((char)c);
      else if ((c & 0x60) == 0x40)
      {
        // For a 110xxxxx lead the high bit is already known to be set, so testing bits 6 and 5 for
        // 1 and 0 identifies it; the continuation must be 10xxxxxx. C3 A9 decodes to (3<<6)|0x29 =
        // 0xE9.
        c2 = read_u8();
        count++;
        if ((c2 & 0xC0) != 0x80) throw new UTFDataFormatException();
        buffer.append((char)(((c & 0x1F)<<6) | (c2 & 0x3F)));
      }
      else if ((c & 0xF0) == 0xE0)
      {
        // A 1110xxxx lead takes two continuation bytes, which contribute 4+6+6 = 16 bits.
        c2 = read_u8();
        c3 = read_u8();
        count += 2;
        if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80) throw new UTFDataFormatException();
        buffer.append((char)(((c & 0x0F)<<12) | ((c2 & 0x3F)<<6) | (c3 & 0x3F)));
      }
      else throw new UTFDataFormatException();
    }

    // A read failure inside the loop returns zeros instead of stopping the loop, so the stored
    // error is rethrown only here.
    if (exception != null) throw exception;
    return new String(buffer); 
  }

  /**
   * Advances by n and returns n.
   */
  public int skipBytes(int n)
    throws IOException
  {
    if (buffer != null) {
      pointer += n;
      if (pointer > buffer_length) throw new IOException();
      return n;
    }
      
    if (in != null)
    {
      // InputStream.skip may skip fewer bytes than asked for, so the loop repeats; a result of 0
      // or less ends it with an IOException. An n of 0 or less skips nothing.
      for (int left = n, s; left > 0; left -= s)
        if ((s = (int)in.skip(left)) <= 0) throw new IOException();
      return n;
    }

    // Reached only when nothing is bound.
    if (exception != null) throw exception;
    throw new NullPointerException();
  }

  public void write(byte[] b)
    throws IOException
  {
    write(b,0,b.length);
    if (exception != null) throw exception;
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    if (buffer != null)
    {
      // Room is checked first, so a write that is too long throws EOFException and copies nothing.
      if (len > buffer_length-pointer) throw new EOFException(); 
      System.arraycopy(b,off,buffer,buffer_offset+pointer,len);
      pointer += len;
    }
      
    if (out != null)
    {
      // In stream mode the whole range goes out in one call.
      out.write(b,off,len);
    }
    if (exception != null) throw exception;
  }

  public void write(int b)
    throws IOException
  {
    write_s8((byte)b);
    if (exception != null) throw exception;
  }

  public void writeBoolean(boolean v)
    throws IOException
  {
    write_u8(v);
    if (exception != null) throw exception;
  }

  public void writeByte(int v)
    throws IOException
  {
    write_s8((byte)v);
    if (exception != null) throw exception;
  }
  public void writeChar(int v)
    throws IOException
  {
    // Writes the low 16 bits, high byte first.
    write_u16_big(v);
    if (exception != null) throw exception;
  }

  public void writeChars(String s)
    throws IOException
  {
    // Writes two big-endian bytes per char with no length prefix, so the reader has to know the
    // count.
    for (int i = 0;  i < s.length(); i++)
      writeChar(s.charAt(i));
    if (exception != null) throw exception;
  }

  public void writeInt(int v)
    throws IOException
  {
    write_s32_big(v);
    if (exception != null) throw exception;
  }

  public void writeLong(long v)
    throws IOException
  {
    write_s64_big(v);
    if (exception != null) throw exception;
  }

  public void writeShort(int v)
    throws IOException
  {
    write_s16_big((short)v);
    if (exception != null) throw exception;
  }

  public void writeUTF(String str)
    throws IOException
  {
    // The first pass counts the encoded size so that the u16 length can precede the bytes; the
    // second pass writes them.
    int n = 0;
    int length = str.length();
    for (int i =  0; i < length; i++)
    {
      char c = str.charAt(i);
      // The char 0 fails the one-byte test and falls to the two-byte branch, so it is written as
      // C0 80.
      if (c <= 0x7f && c > 0)
      {
        n++;
      }
      else if (c < 0x7ff)
      {
        n += 2;
      }
      else
      {
        n += 3;
      }
    }

    // Checked before anything is written, so a string that is too long leaves the target
    // untouched.
    if (n > 65535) throw new UTFDataFormatException();

    // For example, "a" followed by char 0 counts 1+2 = 3 bytes.
    write_u16_big(n);

    char c;
    for (int i = 0; i < length; i++)
    {
      c = str.charAt(i);
      if (c <= 0x7f && c > 0)
      {
        writeByte((byte)c);
      }
      else if (c < 0x7ff)
      {
        // For 0xE9: 0xE9>>6 is 3, which gives C3, and 0xE9 & 0x3F is 0x29, which gives A9.
        writeByte((byte)(0xC0 | (0x1F & (c>>6))));
        writeByte((byte)(0x80 | (0x3F & (c))));
      }
      else
      {
        // The three-byte form splits the char into 4, 6 and 6 bits.
        writeByte((byte)(0xE0 | (0x0F & (c>>12))));
        writeByte((byte)(0x80 | (0x3F & (c>>6))));
        writeByte((byte)(0x80 | (0x3F & (c))));
      }
    }
    
    if (exception != null) throw exception;
  }

  /**
   * Writes a little-endian u16 char count and then the low byte of each char, so chars above 0xFF
   * lose their high byte. Nothing is rethrown, so callers check exception.
   */
  public void write_string_8(String string)
  {
    int len = string.length();  
    write_u16(len);
    for (int f = 0; f < len;  f++)
      write_s8((byte)string.charAt(f));
  }

  public void write_string_8(char[] string, int off, int len)
  {
    write_u16(len);
    for (int f = 0; f < len;  f++)
      write_s8((byte)string[off+f]);
  }

  /**
   * Reads a little-endian u16 count and then one byte per char. read_s8 sign-extends, so a byte
   * 0xE9 comes back as char 0xFFE9 rather than 0x00E9.
   */
  public String read_string_8()
  {
    int len = read_u16();  
    char string[] = new char[len];
    for (int f = 0; f < len;  f++) {
      string[f] = (char)read_s8();
    }

    return new String(string);
  }

  /**
   * Fills string starting at off and returns the count read; the array must have room for that
   * many chars past off.
   */
  public int read_string_8(char[]string, int off)
  {
    int len = read_u16();  
    for (int f = 0; f < len;  f++) {
      string[off+f] = (char)read_s8();
    }

    return len;
  }
}
