/*
 * Builds and reads Modbus frames in a fixed byte array through a ByteBuffer cursor, in the RTU,
 * ASCII, TCP or raw layout chosen by mode. To build, call prepareHeader, then the put methods,
 * then prepareTail, which flushes packed bits and adds the LRC, CRC or TCP length. The frame
 * length is then byteBuffer.position(). To read, wrap a received array with create and take fields
 * with the get methods; verify checks the checksum at the end of the whole array. Bits are packed
 * least significant first through pendingBits and pendingBitCount, which putBit and getBit share.
 */
package com.synonix.lib;

import java.nio.ByteBuffer;

public class EsyModbusBuf {

    public static final byte MODE_RTU = (byte)0x00;
    public static final byte MODE_ASCII = (byte)0x01;
    public static final byte MODE_TCP = (byte)0x02;
    public static final byte MODE_RAW = (byte)0x03;

    public static final byte FUN_READ_COIL_STATUS = (byte)0x01;
    public static final byte FUN_READ_INPUT_STATUS = (byte)0x02;
    public static final byte FUN_READ_HOLDING_REGISTERS = (byte)0x03;
    public static final byte FUN_FORCE_SINGLE_COIL = (byte)0x05;
    public static final byte FUN_PRESET_SINGLE_REGISTER = (byte)0x06;
    public static final byte FUN_FORCE_MULTIPLE_COILS = (byte)0x0F;
    public static final byte FUN_PRESET_MULTIPLE_REGISTER = (byte)0x10;


    public static int transactId = 0x0F;
    public byte pendingBits;
    public byte pendingBitCount = 0;

    /**
     * Bytes needed for a bit count, rounding up: 8 gives 1 and 9 gives 2. 0 also gives 1, because
     * -1/8 truncates to 0.
     */
    public static int bitCount2ByteCount(int bitCount) {
        return (bitCount - 1) / 8 + 1;
    }

    public byte[] buffer;
    public ByteBuffer byteBuffer;
    public int mode;

    public static EsyModbusBuf create(byte[] buffer, int mode) {
        EsyModbusBuf buf = new EsyModbusBuf();
        buf.buffer = buffer;
        buf.byteBuffer = ByteBuffer.wrap(buf.buffer);
        buf.mode = mode;
        return buf;
    }

    public static EsyModbusBuf create(int bufferSize, int mode) {
        EsyModbusBuf buf = new EsyModbusBuf();
        buf.buffer = new byte[bufferSize];
        buf.byteBuffer = ByteBuffer.wrap(buf.buffer);
        buf.mode = mode;
        return buf;
    }

    // returns the bit of data at bitOffset (within a byte), or 0
    public static byte checkBitMask(byte data, int bitOffset) {
        return (byte)((1 << (bitOffset % 8)) & data);
    }

    // write the frame header
    public void prepareHeader(int stx, int address, byte function) {
        // ASCII writes a raw ':' and ignores stx. TCP writes stx as the transaction id, a zero
        // protocol id, and a zero length that prepareTail fills in at offset 4. RTU and raw start
        // straight at the address.
        if (mode == MODE_ASCII)
        {
            // ASCII Mode
            byteBuffer.put((byte)0x3A);
        } else if (mode == MODE_TCP) {
            // TCP Mode
            putShort(stx);
            putShort(0x00);
            putShort(0x00);
        }
        putByte(address);
        putByte(function);

    }

    private byte byte2Ascii(byte value) {
        // Turns a nibble from 0 to 15 into an uppercase hex digit: 10 gives 'A'.
        if (value <= 9)
            return (byte)(value + 0x30);
        return (byte)(value - 10 + 0x41);
    }

    public void putBit(int value, int repetition) {
        for(int i =0; i<repetition;i++)
            putBit(value);
    }

    public void putBit(int value) {
        // Bits fill from bit 0 upward; putting 1, 0, 1 and then calling prepareTail emits 0x05.
        if (value != 0)
            pendingBits |= (1 << pendingBitCount);
        pendingBitCount++;

        if (pendingBitCount == 8) {
            // flush bits to byte
            putByte(pendingBits);

            // reset bit circle
            pendingBitCount = 0;
            pendingBits = 0;
        }
    }

    public void putByte(int value) {
        // ASCII sends each byte as two hex characters, high nibble first: 0xAB becomes 'A','B'.
        // The mask first turns -1 into 0xFF.
        if (mode == MODE_ASCII) {
            value &= 0xFF;
            this.byteBuffer.put(byte2Ascii((byte) (value / 16)));
            this.byteBuffer.put(byte2Ascii((byte) (value % 16)));
        } else {
            this.byteBuffer.put((byte) (value));
        }
    }

    public void putShort(int data, int repetition) {
        for(int i =0; i<repetition;i++)
            putShort(data);
    }

    /**
     * Big-endian: 0x1234 goes out as 0x12 then 0x34.
     */
    public void putShort(int data) {
        int high = (data & 0xFF00) >> 8;
        int low = data & 0x00FF;
        putByte(high);
        putByte(low);
    }

    /**
     * The low 16 bits go first, each half big-endian: 0x12345678 goes out as 56 78 12 34, the
     * order getInt reads back.
     */
    public void putInt(int data) {
        int low = data & 0x0000FFFF;
        int high = (data & 0xFFFF0000) >> 16;
        putShort(low);
        putShort(high);
    }

    private byte ascii2byte(byte value) {
        // Expects uppercase hex digits, as byte2Ascii produces.
        if (value <= 0x39)
            return (byte)(value - 0x30);
        return (byte)((value - 0x41) + 10);
    }

    public int getBit() {
        // When no bits are pending, a whole byte is taken and then handed out from bit 0 upward,
        // mirroring putBit.
        if (pendingBitCount == 0) { // pop byte
            pendingBits = (byte) getByte();
            pendingBitCount = 8;
        }

        int value = pendingBits & (0x01);
        pendingBitCount--;
        pendingBits = (byte)(pendingBits>>1);
        return value;
    }

    public byte getRawByte() {
        return byteBuffer.get();
    }

    public int getByte() {
        byte value;
        if (mode == MODE_ASCII) {
            // Two characters make one byte: '8','7' gives 0x87; the result is returned as 0 to
            // 255.
            value = (byte)(ascii2byte(byteBuffer.get()) * 16 + ascii2byte(byteBuffer.get()));
        } else {
            value = byteBuffer.get();
        }

        return value & 0xFF;
    }

    public int getShort() {
        int shortInt = (getByte() << 8) + getByte();
        return shortInt & 0xFFFF;
    }

    public int getInt() {
        // Java evaluates the left getShort first, so the first short read is the low half.
        return getShort() + (getShort() << 16);
    }

    // add verify checksum if necessary
    public void prepareTail(){
        // check flush pending bits
        if (pendingBitCount > 0) {
            putByte(pendingBits);
            pendingBitCount = 0;
            pendingBits = 0;
        }

        if (mode == MODE_ASCII)
        {
            // ASCII: the LRC covers the characters after ':' written so far, then CR LF ends the
            // frame.
            int position = byteBuffer.position();
            putByte(calLrc(position));
            byteBuffer.put((byte)0x0D);
            byteBuffer.put((byte)0x0A);
        } else if (mode == MODE_RTU) {
            int position = byteBuffer.position();
            // RTU: calCrc returns the CRC byte-swapped, so putShort sends its low byte first.
            putShort(calCrc(position));
        } else if (mode == MODE_TCP) {
            int oldPosition = byteBuffer.position();
            byteBuffer.position(4);
            // TCP: the length field counts everything after the six-byte header, so a 12-byte
            // frame gives 6.
            putShort(oldPosition - 6);
            byteBuffer.position(oldPosition);
        }
    }


    public boolean verify() {

        if (mode == MODE_ASCII) {
            // Uses the whole array length, so the array must hold exactly one frame. An ASCII
            // frame ends in two LRC characters plus CR LF, an RTU frame in two CRC bytes; TCP and
            // raw always pass.
            int checksum = calLrc(buffer.length - 4);
            byte msb_check = byte2Ascii((byte)(checksum /16 ));
            byte lsb_check = byte2Ascii((byte)(checksum % 16 ));
            byte msb = buffer[buffer.length - 4];
            byte lsb = buffer[buffer.length - 3];

            if (msb != msb_check || lsb != lsb_check)
                return false;
        } else if (mode == MODE_RTU) {
            // 校验CRC
            int checksum = calCrc(buffer.length - 2);
            byte msb_check = (byte)(checksum >> 8);
            byte lsb_check = (byte)(checksum & 0x00FF);
            byte msb = buffer[buffer.length - 2];
            byte lsb = buffer[buffer.length - 1];

            if (msb != msb_check || lsb != lsb_check) {
                return false;
            }
        }

        return true;
    }

    public int calLrc(int position) {
        int sum = 0;
        // SKIP HEADER
        // position should be the position before INSERT LRC
        for (int i = 1; i < position; i += 2) {
            // Each pair of hex characters from index 1 is decoded and summed. The two's complement
            // of the low eight bits is the LRC, e.g. a sum of 0x79 gives 0x87.
            sum += ascii2byte(buffer[i]) * 16 + ascii2byte(buffer[i + 1]);
        }

        int lrc = ((~sum) + 1) & 0xFF;
        return lrc;
    }

    public int calCrc(int position) {
        // CRC-16 as used by Modbus RTU, over buffer[0..position), with initial value 0xFFFF and
        // reflected polynomial 0xA001.
        int crcReg = 0xFFFF;
        int poly = 0xA001;
        // position should be the right value before 2 CRC byte
        for (int i = 0; i < position; i++) {
            crcReg = ((crcReg ^ (buffer[i] & 0xFF)) | (crcReg & 0xFF00));
            for (int j = 0; j < 8; j++) {
                if ((crcReg & 0x0001) > 0) {
                    crcReg = ((crcReg >> 1) ^ poly);
                } else {
                    crcReg = crcReg >> 1;
                }
            }
        }
        // Swap Hi-Lo
        int crcSwap = (crcReg >> 8) & 0xFF;
        crcSwap |= ((crcReg << 8) & 0xFFFF);
        return crcSwap;
    }

    public String toString(int length) {
        StringBuilder sb = new StringBuilder();
        // Hex dump of the first length bytes separated by spaces, e.g. "3A 30 31"; a length of 0
        // gives an empty string.
        for(int i =0; i < length; i++) {
            sb.append(String.format("%02X", buffer[i]));
            if (i != length - 1)
                sb.append(" ");
        }
        return sb.toString();
    }
}
