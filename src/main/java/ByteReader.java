public final class ByteReader {

  byte []data;
  int index = 0;

  public ByteReader(byte []data){
    this.data = data;
  }

  /**
   * mode 0 sets the position to offset, 1 moves by offset, and 2 counts offset back from the end.
   * Any other value leaves the index as it was. The result is always kept within 0..data.length.
   */
  public final int seek(int offset, int mode) {
    byte []data = this.data;
    switch (mode)
    {
      case 0:
        index = offset;
        break;
      case 1:
        index += offset;
        break;
      case 2:
        index = data.length - offset;
        break;
    }

    if (index > data.length) index = data.length;
    if (index < 0) index = 0;
    return index;
  }

  public final boolean readBoolean() {
    return (data[index++] & 0xff) == 1;
  }

  public final int readUnsignedByte() {
    return (data[index++] & 0xff);
  }

  public final int readUnsignedShort() {
    // The data is little-endian: bytes 0x34, 0x12 read as 0x1234. Java evaluates the operands from
    // left to right, so the low byte is read first.
    return (data[index++] & 0xff) + ((data[index++] & 0xff) << 8);
  }

  public final byte readByte() {
    return data[index++];
  }

  public final short readShort() {
    // The same as readUnsignedShort, but cast to a signed short: bytes 0xFF, 0xFF read as -1.
    return (short) ((data[index++] & 0xff) + ((data[index++]& 0xff) << 8));
  }

  /**
   * Reads four little-endian bytes. The index moves only after all four reads succeed.
   */
  public final int readInt(){
    byte []data = this.data;
    int i = index;
    int value = (data[i++] & 0xff) |
            (data[i++] & 0xff) << 8 |
            (data[i++] & 0xff) << 16 |
            (data[i++] & 0xff) << 24;
    index = i;
    return value;
  }

  public final void writeByte(int i) {
    data[index++] = (byte) i;
  }

  public final void writeShort(int i) {
    // Writes the low byte first, matching readShort. Bits above 16 are dropped.
    data[index++] = (byte) i;
    data[index++] = (byte) (i >> 8);
  }

}
