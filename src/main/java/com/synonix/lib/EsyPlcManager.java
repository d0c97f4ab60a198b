/*
 * Acts as a Modbus slave over one register table and two bit tables, and also checks a master's
 * response against its request. handleSlave parses one complete frame in the configured mode and
 * drops it if it fails verification, names another slave address or falls out of range. Otherwise
 * it reads or updates regBuffer, coilBuffer or inputBuffer and builds a reply frame. The reply is
 * not sent by this class; it goes to the OnSlaveHandleListener if one is set. init must run before
 * handleSlave or any accessor, because it allocates the tables and sets mode and slaveAddress.
 */
package com.synonix.lib;

import java.nio.Buffer;

/** 简易的 PLC 管理类，依照 modbus 协议的基本功能 */
public class EsyPlcManager {

    /** 线圈缓冲区 */
    public byte[] coilBuffer;
    
    /** 输入缓冲区 */
    public byte[] inputBuffer;

    /** 寄存器缓冲区 */
    public int[] regBuffer;
    
    /** 响应数据包缓冲区大小 */
    public int responseBufferSize = 1024;
    
    /**
     * One of the EsyModbusBuf MODE_ constants; it controls how requests are parsed and how replies
     * are framed.
     */
    public int mode;

    /**
     * handleSlave silently drops frames addressed to any other slave.
     */
    public int slaveAddress;

    /**
     * Receives each reply handleSlave builds, with the function code, first address and item
     * count; single-item writes report a count of 1.
     */
    public static interface OnSlaveHandleListener {
        public void onDataHandled(byte type, int dataStart, int dataCount, EsyModbusBuf responseBuf);
    }

    /**
     * When null, writes still change the tables but the reply is discarded.
     */
    public OnSlaveHandleListener onSlaveHandleListener;

    /** 验证返回包数据 */
    public static EsyModbusBuf verifyResponseBuf(EsyModbusBuf requestBuf, byte[] response) {
        // Returns null on any mismatch. The request buffer is rewound to position 0 so its fields
        // can be read again alongside the response, which moves the caller's buffer.
        EsyModbusBuf responseBuffer = EsyModbusBuf.create(response, requestBuf.mode);
        ((Buffer) requestBuf.byteBuffer).position(0);
        // Raw mode skips every check and returns the parsed response.
        if(requestBuf.mode != EsyModbusBuf.MODE_RAW) {
            if(!responseBuffer.verify())
                return null;
        }
        else {
            return responseBuffer; //不进行校验
        }
        // ASCII frames are compared on their leading raw byte. TCP frames must echo the
        // transaction id and protocol id, and the length word is skipped on both sides.
        if (requestBuf.mode == EsyModbusBuf.MODE_ASCII) {
            if (requestBuf.getRawByte() != responseBuffer.getRawByte())
                return null;
        } else if (requestBuf.mode == EsyModbusBuf.MODE_TCP) {
            if (requestBuf.getShort() != responseBuffer.getShort())
                return null;
            if (requestBuf.getShort() != responseBuffer.getShort())
                return null;
            requestBuf.getShort();
            responseBuffer.getShort();
        }
        // Slave address and function code must match, so a Modbus exception reply, which carries
        // an altered function code, yields null.
        if (requestBuf.getByte() != responseBuffer.getByte())
            return null;
        int funCode = requestBuf.getByte();
        if (funCode != responseBuffer.getByte())
            return null;
        // The response byte count must match the request, e.g. reading 5 holding registers expects
        // 10; other function codes skip this check.
        if (funCode == EsyModbusBuf.FUN_READ_HOLDING_REGISTERS) {
            requestBuf.getShort();
            if (requestBuf.getShort() * 2 != responseBuffer.getByte())
                return null;
        } else if (funCode == EsyModbusBuf.FUN_READ_COIL_STATUS || funCode == EsyModbusBuf.FUN_READ_INPUT_STATUS) {
            requestBuf.getShort();
            if (EsyModbusBuf.bitCount2ByteCount(requestBuf.getShort()) != responseBuffer.getByte())
                return null;
        }
        return responseBuffer;
    }
    
    /**
     * Registers are sized in items, but the bit tables are sized in bytes of eight coils or
     * inputs. Calling init again replaces every table with a zeroed one.
     */
    public void init(int mode, int slaveAddress, int regBufferCount, int coilBufferCount, int inputBufferCount) {
        this.regBuffer = new int[regBufferCount];
        this.coilBuffer = new byte[coilBufferCount];
        this.inputBuffer = new byte[inputBufferCount];
        this.mode = mode;
        this.slaveAddress = slaveAddress;
    }

    public void setOnSlaveHandleListener(OnSlaveHandleListener onSlaveHandleListener) {
        this.onSlaveHandleListener = onSlaveHandleListener;
    }

    /** buffer 须为一个完整的数据包 */
    public void handleSlave(byte[] buffer) {
        // A frame that fails verify is ignored and gets no reply.
        EsyModbusBuf request = EsyModbusBuf.create(buffer, mode);
        EsyModbusBuf slaveReportRespond;
        if (!request.verify())
            return;
        // Only TCP mode carries a transaction id; it is echoed back in the response header.
        int transactId = 0;
        if (mode == EsyModbusBuf.MODE_TCP) {
            transactId = request.getShort();
            // Protocol id and length are read past without being checked.
            request.getShort();
            request.getShort();
        } else if (mode == EsyModbusBuf.MODE_ASCII) {
            // Skips the leading raw byte of the ASCII frame.
            request.getRawByte();
        }
        // This local shadows the field; once the comparison passes, the two are equal, and the
        // reply header uses this value.
        int slaveAddress = request.getByte();
        if (slaveAddress != this.slaveAddress)
            return;
        byte funCode = (byte)request.getByte();
        if (funCode == EsyModbusBuf.FUN_READ_HOLDING_REGISTERS) {
            int address = request.getShort();
            int regCount = request.getShort();
            // Rejects reads past the table and counts of 128 or more, which keeps the byte count
            // regCount*2 within one byte (127*2 = 254). With a 100-register table, address 98 and
            // count 3 give 101 and are dropped.
            if (address + regCount > regBuffer.length || regCount >= 0x80)
                return;
            // Reply is the header, a byte count, each register as a 16-bit value, then the tail
            // for the mode.
            slaveReportRespond = EsyModbusBuf.create(responseBufferSize, mode);
            slaveReportRespond.prepareHeader(transactId, slaveAddress, funCode);
            slaveReportRespond.putByte(regCount * 2);
            for (int i = address; i < address + regCount; i++) {
                slaveReportRespond.putShort(regBuffer[i]);
            }
            slaveReportRespond.prepareTail();
            if (onSlaveHandleListener != null)
                onSlaveHandleListener.onDataHandled(funCode, address, regCount, slaveReportRespond);
            return;
        }
        if (funCode == EsyModbusBuf.FUN_PRESET_MULTIPLE_REGISTER) {
            int address = request.getShort();
            int regCount = request.getShort();
            request.getByte(); //数据长度
            // Same bounds as the read; if the check fails, no register changes.
            if (address + regCount > regBuffer.length || regCount >= 0x80) {
                return;
            }
            // Registers are stored before the reply is built, so the listener sees the table
            // already updated; the reply echoes only address and count.
            for (int i = address; i < address + regCount; i++) {
                regBuffer[i] = request.getShort();
            }
            slaveReportRespond = EsyModbusBuf.create(responseBufferSize, mode);
            slaveReportRespond.prepareHeader(transactId, slaveAddress, funCode);
            slaveReportRespond.putShort(address);
            slaveReportRespond.putShort(regCount);
            slaveReportRespond.prepareTail();
            if (onSlaveHandleListener != null)
                onSlaveHandleListener.onDataHandled(funCode, address, regCount, slaveReportRespond);
            return;
        }
        if (funCode == EsyModbusBuf.FUN_PRESET_SINGLE_REGISTER) {
            int address = request.getShort();
            // Only the upper bound is checked; the reply echoes the value as stored in the table.
            if(address >= regBuffer.length)
                return;
            regBuffer[address] = request.getShort();
            slaveReportRespond = EsyModbusBuf.create(responseBufferSize, mode);
            slaveReportRespond.prepareHeader(transactId, slaveAddress, funCode);
            slaveReportRespond.putShort(address);
            slaveReportRespond.putShort(regBuffer[address]);
            slaveReportRespond.prepareTail();
            if (onSlaveHandleListener != null)
                onSlaveHandleListener.onDataHandled(funCode, address, 1, slaveReportRespond);
            return;
        }
        if (funCode == EsyModbusBuf.FUN_READ_COIL_STATUS || funCode == EsyModbusBuf.FUN_READ_INPUT_STATUS) {
            int address = request.getShort();
            int regCount = request.getShort();
            byte[] bitBuffer;
            if (funCode == EsyModbusBuf.FUN_READ_COIL_STATUS)
                bitBuffer = coilBuffer;
            else
                bitBuffer = inputBuffer;
            // Bounds are checked in bytes: the byte holding the last requested bit must exist, and
            // the reply byte count must fit in one byte.
            if (EsyModbusBuf.bitCount2ByteCount(address + regCount) - 1 >= bitBuffer.length
                    || EsyModbusBuf.bitCount2ByteCount(regCount) > 0xFF)
                return;
            slaveReportRespond = EsyModbusBuf.create(responseBufferSize, mode);
            slaveReportRespond.prepareHeader(transactId, slaveAddress, funCode);
            slaveReportRespond.putByte(EsyModbusBuf.bitCount2ByteCount(regCount));
            // putBit packs the bits in request order, starting at address.
            for (int i = 0; i < regCount; i++) {
                slaveReportRespond.putBit(getBufferBit(bitBuffer, address + i));
            }
            slaveReportRespond.prepareTail();
            if (onSlaveHandleListener != null)
                onSlaveHandleListener.onDataHandled(funCode, address, regCount, slaveReportRespond);
            return;
        }
        if (funCode == EsyModbusBuf.FUN_FORCE_SINGLE_COIL) {
            int address = request.getShort();
            // Checks that the byte holding this coil exists.
            if (EsyModbusBuf.bitCount2ByteCount(address + 1) - 1 >= coilBuffer.length)
                return;
            int value = request.getShort();
            // Any nonzero value turns the coil on and zero turns it off; the raw value is echoed,
            // so 0xFF00 is answered with 0xFF00.
            setCoilData(address, value);
            slaveReportRespond = EsyModbusBuf.create(responseBufferSize, mode);
            slaveReportRespond.prepareHeader(transactId, slaveAddress, funCode);
            slaveReportRespond.putShort(address);
            slaveReportRespond.putShort(value);
            slaveReportRespond.prepareTail();
            if (onSlaveHandleListener != null)
                onSlaveHandleListener.onDataHandled(funCode, address, 1, slaveReportRespond);
            return;
        }
        if (funCode == EsyModbusBuf.FUN_FORCE_MULTIPLE_COILS) {
            int address = request.getShort();
            int regCount = request.getShort();
            request.getByte(); //数据长度
            if (EsyModbusBuf.bitCount2ByteCount(address + regCount) - 1 >= coilBuffer.length
                    || EsyModbusBuf.bitCount2ByteCount(regCount) > 0xFF)
                return;
            for (int i = 0; i < regCount; i++) {
                // The range was checked above, before any coil changed; one bit is then read and
                // stored per coil, in address order.
                int value = request.getBit();
                setCoilData(address + i, value);
            }
            slaveReportRespond = EsyModbusBuf.create(responseBufferSize, mode);
            slaveReportRespond.prepareHeader(transactId, slaveAddress, funCode);
            slaveReportRespond.putShort(address);
            slaveReportRespond.putShort(regCount);
            slaveReportRespond.prepareTail();
            if (onSlaveHandleListener != null)
                onSlaveHandleListener.onDataHandled(funCode, address, regCount, slaveReportRespond);
            return;
        }
    }

    public void setCoilData(int address, int value) {
        setBufferBit(coilBuffer, address, value);
    }

    public int getCoilData(int address) {
        return getBufferBit(coilBuffer, address);
    }

    public void setInputData(int address, int value) {
        setBufferBit(inputBuffer, address, value);
    }

    public int getInputData(int address) {
        return getBufferBit(inputBuffer, address);
    }

    public void setBufferBit(byte[] buffer, int address, int value) {
        // Bits are packed lowest first: address 10 lands at bit 10 % 8 = 2 of its byte, the same
        // layout getBufferBit reads.
        int bufferAddress = EsyModbusBuf.bitCount2ByteCount(address + 1) - 1;
        int bufferBitOffset = address % 8;
        // Any nonzero value sets the bit; only 0 clears it.
        if (value != 0)
            buffer[bufferAddress] |= (1 << bufferBitOffset);
        else
            buffer[bufferAddress] &= (~(1 << bufferBitOffset));
    }

    public int getBufferBit(byte[] buffer, int address) {
        // Returns 0 or 1 whichever bit position is tested.
        int bufferAddress = EsyModbusBuf.bitCount2ByteCount(address + 1) - 1;
        int bufferBitOffset = address % 8;
        if ((buffer[bufferAddress] & (1 << bufferBitOffset)) == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Stored as given; nothing here masks the value to 16 bits.
     */
    public void setRegDataShort(int address, int data) {
        regBuffer[address] = data;
    }

    public int getRegDataShort(int address) {
        return regBuffer[address];
    }

    /**
     * Splits a 32-bit value high word first: 0x12345678 puts 0x1234 at address and 0x5678 at
     * address+1. address+1 must be inside regBuffer.
     */
    public void setRegDataInt(int address, int data) {
        regBuffer[address] = data >> 16;
        regBuffer[address + 1] = data & 0xFFFF;
    }

    public int getRegDataInt(int address) {
        // Reverses setRegDataInt: (0x1234 << 16) + 0x5678 = 0x12345678. For -1 the words are -1
        // and 0xFFFF, and -65536 + 65535 gives -1 back.
        return (regBuffer[address] << 16) + (regBuffer[address + 1]);
    }
    
}
