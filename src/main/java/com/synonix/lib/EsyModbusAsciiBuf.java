/*
 * Builds and reads Modbus ASCII frames in a fixed byte array wrapped by a ByteBuffer whose
 * position is both the write and the read cursor. Each data byte travels as two uppercase hex
 * ASCII characters, bits are packed least significant first into such bytes, and prepareTail
 * closes a frame with the LRC and CR LF. pendingBits and pendingBitCount are shared by putBit and
 * getBit, so one object should either build or parse a frame, not both.
 */
package com.synonix.lib;

import java.nio.ByteBuffer;

public class EsyModbusAsciiBuf {

    // 01H
    public static final byte FUN_READ_COIL_STATUS = 0x01;
    // 02H
    public static final byte FUN_READ_INPUT_STATUS = 0x02;
    // 03H
    public static final byte FUN_READ_HOLDING_REGISTERS = 0x03;
    // 05H
    public static final byte FUN_FORCE_SINGLE_COIL = 0x05;
    // 06H
    public static final byte FUN_PRESET_SINGLE_REGISTER = 0x06;
    // 0FH
    public static final byte FUN_FORCE_MULTIPLE_COILS = 0x0F;
    // 10H
    public static final byte FUN_PRESET_MULTIPLE_REGISTER = 0x10;

    /**
     * 字节和比特混合帧剩余bit
     */
    public byte pendingBitCount;
    public byte pendingBits;

    public ByteBuffer byteBuffer;
    public byte[] buffer;

    public static EsyModbusAsciiBuf create(byte[] buf) {
        EsyModbusAsciiBuf rlt = new EsyModbusAsciiBuf();
        rlt.buffer = buf;
        rlt.byteBuffer = ByteBuffer.wrap(rlt.buffer);
        return rlt;
    }

    public static EsyModbusAsciiBuf create(int bufSize) {
        EsyModbusAsciiBuf rlt = new EsyModbusAsciiBuf();
        rlt.buffer = new byte[bufSize];
        rlt.byteBuffer = ByteBuffer.wrap(rlt.buffer);
        return rlt;
    }

    public EsyModbusAsciiBuf() {
        pendingBitCount = 0;
    }

    /**
     * 取出字节中指定比特位
     */
    public static byte checkBitMask(byte b, int bitOffset) {
        // Returns the masked bit itself, not 0 or 1: checkBitMask(0x0A, 3) gives 8; offsets wrap
        // modulo 8.
        return (byte) ((1 << (bitOffset % 8)) & b);
    }

    /**
     * 比特数转为字节数,约1/8
     */
    public static int bitCount2ByteCount(int bitCount) {
        // Rounds up: 8 gives 1 and 9 gives 2; 0 also gives 1, since -1 / 8 truncates to 0.
        return (bitCount - 1) / 8 + 1;
    }

    /**
     * 设置Ascii协议头
     */
    public void prepareHeader(byte stx, byte addr, byte func) {
        // The start character is stored raw, not hex-encoded, and calLrc skips it by starting at
        // index 1.
        byteBuffer.put(stx);
        putByte(addr);
        putByte(func);
    }

    private byte byte2Ascii(byte src) {

        if (src <= 9) {
            // Maps 0..15 to '0'..'9' and 'A'..'F'.
            return (byte) (src + '0');
        } else {
            return (byte) (src - 10 + 'A');
        }
    }

    public void putBit(int data, int repeat) {
        for (int i = 0; i < repeat; i++) {
            putBit(data);
        }
    }

    /**
     * ModbusAscii中字节数据转化为一个字节占两个字节的Ascii码,所以比特帧按字节来填写
     */
    public void putBit(int data) {
        // Bits fill from bit 0 upward: putting 1, 0, 1 leaves pendingBits 0b101, which prepareTail
        // emits as "05" if no more bits follow.
        if (data != 0)
            pendingBits |= (1 << pendingBitCount);
        pendingBitCount++;
        if (pendingBitCount == 8) {
            putByte(pendingBits & 0xFF);
            pendingBitCount = 0;
            pendingBits = 0;
        }
    }

    public void putByte(int data) {
        // Expects 0..255: 0xAB splits into 10 and 11, written as 'A' then 'B'.
        byteBuffer.put(byte2Ascii((byte) (data / 16)));
        byteBuffer.put(byte2Ascii((byte) (data % 16)));
    }

    public void putShort(int data, int repeat) {
        for (int i = 0; i < repeat; i++) {
            putShort(data);
        }
    }

    public void putShort(int data) {
        // High byte first: 0x1234 becomes "1234".
        putByte((data & 0xFF00) >> 8);
        putByte(data & 0x00FF);
    }

    public void putInt(int data) {
        // Low 16 bits go first: 0x12345678 becomes "5678" then "1234", the order getInt reads
        // back.
        putShort(data & 0x0000FFFF);
        putShort((data & 0xFFFF0000) >> 16);
    }

    private byte ascii2byte(byte src) {

        if (src <= '9') {
            return (byte) (src - '0');
        } else {
            return (byte) (src - 'A' + 10);
        }
    }

    /**
     * ModbusAscii中比特帧按字节读取,每次取出一个比特
     */
    public int getBit() {

        // Refills after every eight bits and hands them out least significant first, mirroring
        // putBit.
        if (pendingBitCount == 0) {
            pendingBits = (byte) getByte();
            pendingBitCount = (byte) 8;
        }

        int data = pendingBits & 0x01;
        pendingBitCount--;
        pendingBits >>= 1;
        return data;
    }

    public byte getRawByte() {
        return byteBuffer.get();
    }

    public int getByte() {
        // + binds tighter than &, so both characters are combined before masking: "3F" gives 3 *
        // 16 + 15 = 63.
        return (((ascii2byte(byteBuffer.get()) * 16) +
                ascii2byte(byteBuffer.get()) & 0xFF));
    }

    public int getShort() {
        return ((getByte() << 8) + getByte()) & 0xFFFF;
    }

    public int getInt() {
        return getShort() + (getShort() << 16);
    }

    public void prepareTail() {

        // A partly filled bit byte is flushed before the checksum so that it is counted.
        if (pendingBitCount > 0) {
            putByte(pendingBits & 0xFF);
            pendingBitCount = 0;
            pendingBits = 0;
        }

        // Sums every hex pair from index 1 up to the current position, which is odd after the raw
        // start character.
        int lrc = calLrc(byteBuffer.position());
        // 填入LRC和结束符
        putByte(lrc);
        byteBuffer.put((byte) '\r');
        byteBuffer.put((byte) '\n');
    }

    public boolean verify() {
        // Assumes buffer holds exactly one frame ending in two LRC characters and CR LF; for a
        // 21-byte frame it sums indices 1 to 16 and compares indices 17 and 18.
        int lrc = calLrc(buffer.length - 4);
        byte lrcHigh = byte2Ascii((byte) (lrc / 16));
        byte lrcLow = byte2Ascii((byte) (lrc % 16));
        return buffer[buffer.length - 4] == lrcHigh && buffer[buffer.length - 3] == lrcLow;
    }

    public int calLrc(int length) {
        // Address 0x01 and function 0x10 alone sum to 0x11, giving (~0x11 + 1) & 0xFF = 0xEF.
        int lrc = 0;

        for (int i = 1; i < length; i += 2) {
            lrc += (ascii2byte(buffer[i]) * 16) + ascii2byte(buffer[i + 1]);
        }

        /*
         * 63 H 求补码 9C H 加1 9D H
         *
         * 变为补码求反加1指的是：将原反码的所有位反过来（就是0变1,1变0）再在最低有效位上加1
         * 加1时逢2进位
         */
        return ((~lrc) + 1) & 0xFF;
    }

    public String toString(int bufferAmount) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bufferAmount; i++) {
            // Prints the stored bytes as they are, so ':' appears as 3A and the character 'A' as
            // 41.
            sb.append(String.format("%02X", buffer[i]));
            if (i != bufferAmount - 1) sb.append(" ");
        }

        return sb.toString();
    }

}
