/*
 * Checks the Modbus frame builder in its RTU, ASCII, TCP and raw modes and the register and coil
 * slave built on it. Requests are built by prepareHeader, the put calls and prepareTail, in that
 * order, and frame copies the bytes up to the buffer's position. verify checks the CRC or LRC of a
 * received frame. The slave test feeds frames to handleSlave, catches each reply through the
 * listener and checks replies against their requests with verifyResponseBuf.
 */
package com.synonix.lib;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

/** Modbus frames in RTU, ASCII and TCP (EsyModbusBuf), the slave and the reply check (EsyPlcManager). */
public class ModbusTest {
    /**
     * The backing array is larger than the frame, so only bytes up to the current position are the
     * frame.
     */
    public static byte[] frame(EsyModbusBuf buf) {
        return Arrays.copyOf(buf.buffer, buf.byteBuffer.position());
    }

    /**
     * Builds a read holding registers request for slave 1; the 7 becomes the transaction id in TCP
     * mode only.
     */
    public static EsyModbusBuf readRequest(int mode, int address, int count) {
        EsyModbusBuf request = EsyModbusBuf.create(64, mode);
        request.prepareHeader(7, 1, EsyModbusBuf.FUN_READ_HOLDING_REGISTERS);
        request.putShort(address);
        request.putShort(count);
        request.prepareTail();
        return request;
    }

    @Test
    public void framesCarryTheirCrcLrcOrLength() {
        byte[] rtu = frame(readRequest(EsyModbusBuf.MODE_RTU, 0, 10));
        // Slave 1, function 3, address 0, count 10, followed by the two CRC bytes.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 10, (byte) 0xC5, (byte) 0xCD}, rtu);
        assertTrue(EsyModbusBuf.create(rtu, EsyModbusBuf.MODE_RTU).verify());
        // Changing the low address byte from 0 to 1 breaks the CRC.
        rtu[3] = 1;
        assertFalse(EsyModbusBuf.create(rtu, EsyModbusBuf.MODE_RTU).verify());

        byte[] ascii = frame(readRequest(EsyModbusBuf.MODE_ASCII, 0, 1));
        // The LRC is the two's complement of the byte sum: 01 + 03 + 00 + 00 + 00 + 01 = 5, and
        // 0x100 - 5 = 0xFB.
        assertEquals(":010300000001FB\r\n", new String(ascii));
        assertTrue(EsyModbusBuf.create(ascii, EsyModbusBuf.MODE_ASCII).verify());
        // Index 12 is the last digit of the count, so the frame now asks for 2 registers while
        // keeping the LRC for 1.
        ascii[12] = '2';
        assertFalse(EsyModbusBuf.create(ascii, EsyModbusBuf.MODE_ASCII).verify());

        // TCP has no checksum: transaction 7, protocol 0, length 6 (unit, function and four data
        // bytes), then unit 1, function 3, address 2, count 4.
        assertArrayEquals(new byte[]{0, 7, 0, 0, 0, 6, 1, 3, 0, 2, 0, 4}, frame(readRequest(EsyModbusBuf.MODE_TCP, 2, 4)));

        // Bits are packed least significant first; words of an int go low half first.
        EsyModbusBuf packed = EsyModbusBuf.create(8, EsyModbusBuf.MODE_RAW);
        packed.putInt(0x12345678);
        packed.putBit(1);
        packed.putBit(0, 2);
        packed.putBit(1);
        packed.prepareTail();
        // The int gives 0x5678 then 0x1234; bits 1, 0, 0, 1 fill bits 0 to 3 of one byte, giving
        // 0x09.
        assertArrayEquals(new byte[]{0x56, 0x78, 0x12, 0x34, 0x09}, frame(packed));
        packed.byteBuffer.position(0);
        assertEquals(0x12345678, packed.getInt());
        assertEquals(1, packed.getBit());
        assertEquals(0, packed.getBit());
    }

    @Test
    public void slaveAnswersReadsAndWritesAndIgnoresOthers() {
        EsyPlcManager plc = new EsyPlcManager();
        plc.init(EsyModbusBuf.MODE_RTU, 1, 16, 2, 2);
        final EsyModbusBuf[] reply = new EsyModbusBuf[1];
        final int[] handledCount = new int[1];
        plc.setOnSlaveHandleListener((type, start, count, responseBuf) -> {
            reply[0] = responseBuf;
            handledCount[0] = count;
        });

        EsyModbusBuf write = EsyModbusBuf.create(64, EsyModbusBuf.MODE_RTU);
        // Writes registers 3 and 4 with a 4-byte count; the slave reads them back as one int with
        // register 3 as the high half.
        write.prepareHeader(0, 1, EsyModbusBuf.FUN_PRESET_MULTIPLE_REGISTER);
        write.putShort(3);
        write.putShort(2);
        write.putByte(4);
        write.putShort(0x1234);
        write.putShort(0x5678);
        write.prepareTail();
        plc.handleSlave(frame(write));
        assertEquals(0x12345678, plc.getRegDataInt(3));
        assertNotNull(EsyPlcManager.verifyResponseBuf(write, frame(reply[0])));

        EsyModbusBuf read = readRequest(EsyModbusBuf.MODE_RTU, 3, 2);
        plc.handleSlave(frame(read));
        byte[] answer = frame(reply[0]);
        // Only the first seven bytes are compared: slave 1, function 3, byte count 4 and the two
        // register values, ahead of the CRC.
        assertArrayEquals(new byte[]{1, 3, 4, 0x12, 0x34, 0x56, 0x78}, Arrays.copyOf(answer, 7));
        EsyModbusBuf checked = EsyPlcManager.verifyResponseBuf(read, answer);
        assertNotNull(checked);
        // Flipping one data bit makes the reply fail its CRC check.
        answer[4] ^= 1;
        assertNull(EsyPlcManager.verifyResponseBuf(read, answer));
        // A reply to another request (its register count differs) is refused.
        assertNull(EsyPlcManager.verifyResponseBuf(readRequest(EsyModbusBuf.MODE_RTU, 3, 3), frame(reply[0])));

        EsyModbusBuf coils = EsyModbusBuf.create(64, EsyModbusBuf.MODE_RTU);
        coils.prepareHeader(0, 1, EsyModbusBuf.FUN_FORCE_MULTIPLE_COILS);
        coils.putShort(5);
        coils.putShort(3);
        // One byte holds the three coils 1, 0, 1 for coils 5 to 7, and the listener sees the count
        // 3.
        coils.putByte(1);
        coils.putBit(1);
        coils.putBit(0);
        coils.putBit(1);
        coils.prepareTail();
        plc.handleSlave(frame(coils));
        assertEquals(1, plc.getCoilData(5));
        assertEquals(0, plc.getCoilData(6));
        assertEquals(1, plc.getCoilData(7));
        assertEquals(3, handledCount[0]);

        reply[0] = null;
        // A two-register read starting at 15 gets no reply, and neither does a request addressed
        // to slave 2.
        plc.handleSlave(frame(readRequest(EsyModbusBuf.MODE_RTU, 15, 2)));
        assertNull(reply[0]);
        EsyModbusBuf otherSlave = EsyModbusBuf.create(64, EsyModbusBuf.MODE_RTU);
        otherSlave.prepareHeader(0, 2, EsyModbusBuf.FUN_READ_HOLDING_REGISTERS);
        otherSlave.putShort(0);
        otherSlave.putShort(1);
        otherSlave.prepareTail();
        plc.handleSlave(frame(otherSlave));
        assertNull(reply[0]);
    }
}
