/*
 * Reads or appends 16 kHz mono 16-bit PCM in a WAV file with a 44-byte header. In output mode a
 * new file gets a header with zero sizes, and an existing file is appended at its end. Every
 * append then rewrites the two size fields, so the file stays playable after each write. In input
 * mode the file is opened read-only and positioned at the first sample. Closing is left to the
 * caller.
 */
package com.iflytek.musicexam.plugin.record;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavOpsHelper implements Closeable {

    /**
     * WAV 文件头长度：RIFF 头 12 字节 + fmt 块 24 字节 + data 块头 8 字节
     */
    public static final int WAV_HEADER_SIZE = 4 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2 + 4 + 4;

    /* constant declare */
    private static final int SAMPLE_RATE = 16000;
    private static final short CHANNELS = 1;
    private static final short BYTE_PER_SAMPLE = 2;
    private static final short FORMAT_PCM = 1;

    private File mFile;
    private RandomAccessFile mRandomAccessFile;

    /**
     * isOutput true opens the file for appending and false opens it for reading; in read mode a
     * missing file makes RandomAccessFile throw.
     */
    public WavOpsHelper(File file, boolean isOutput) throws IOException {
        mFile = file;
        if (isOutput) {
            mRandomAccessFile = new RandomAccessFile(mFile, "rw");
            long length = mRandomAccessFile.length();
            // 新建文件时需要写入header，否则直接追加内容
            if (length == 0) {
                createHeader();
            } else {
                // Assumes an existing file starts with this class's 44-byte header, since
                // updateHeader derives both sizes from the total length.
                mRandomAccessFile.seek(length);
            }
        } else {
            mRandomAccessFile = new RandomAccessFile(mFile, "r");
            seek(WAV_HEADER_SIZE);
        }
    }

    public synchronized void seek(long position) throws IOException {
        mRandomAccessFile.seek(position);
    }

    public long getPosition() throws IOException {
        return mRandomAccessFile.getFilePointer();
    }

    /**
     * Each append rewrites the header, so the sizes are correct after every call, not only on
     * close.
     */
    public void append(byte[] data, int offset, int length) throws IOException {
        mRandomAccessFile.write(data, offset, length);
        updateHeader();
    }

    /**
     * Samples go out as two little-endian bytes each, so 1600 samples add 3200 bytes.
     */
    public void append(short[] data, int offset, int length) throws IOException {
        for (int index = 0; index < length; index++) {
            writeShort(data[offset + index]);
        }
        updateHeader();
    }

    public synchronized int read(byte[] data) throws IOException {
        return mRandomAccessFile.read(data, 0, data.length);
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        return mRandomAccessFile.read(b, off, len);
    }

    public synchronized int read() throws IOException {
        return mRandomAccessFile.read();
    }

    public synchronized long getDuration() {
        return AudioCons.getMilliSecond(getDataSize());
    }

    /**
     * Taken from the file length on disk; a file that holds only a header, or less, gives 0.
     */
    public long getDataSize() {
        long size = mFile.length();
        if (size > WAV_HEADER_SIZE) {
            return size - WAV_HEADER_SIZE;
        }
        return 0;
    }

    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public void close() throws IOException {
        mRandomAccessFile.close();
    }

    private void createHeader() throws IOException {
        mRandomAccessFile.seek(0);
        writeString("RIFF");
        // Sizes start as if no samples followed; updateHeader corrects them on each append.
        writeInt(WAV_HEADER_SIZE - 8);
        writeString("WAVE");
        writeString("fmt ");
        writeInt(16);
        writeShort(FORMAT_PCM);
        writeShort(CHANNELS);
        writeInt(SAMPLE_RATE);
        // Byte rate 16000 × 1 × 2 = 32000, block align 2, 16 bits per sample.
        writeInt(SAMPLE_RATE * CHANNELS * BYTE_PER_SAMPLE);
        writeShort((short) (CHANNELS * BYTE_PER_SAMPLE));
        writeShort((short) (BYTE_PER_SAMPLE * 8));
        writeString("data");
        writeInt(0);
    }

    private void updateHeader() throws IOException {
        // With 3200 bytes of samples the file is 3244 bytes long, so the RIFF size becomes 3236
        // and the data size 3200. The pointer then returns to the end for the next append.
        long currentPos = mRandomAccessFile.length();
        mRandomAccessFile.seek(4);
        writeInt((int) (WAV_HEADER_SIZE - 8 + (currentPos - WAV_HEADER_SIZE)));
        mRandomAccessFile.seek(WAV_HEADER_SIZE - 4);
        writeInt((int) (currentPos - WAV_HEADER_SIZE));
        mRandomAccessFile.seek(currentPos);
    }

    private void writeString(String str) throws IOException {
        for (int i = 0; i < str.length(); i++) {
            // Writes the low byte of each character, which is the ASCII code for these chunk tags.
            mRandomAccessFile.write(str.charAt(i));
        }
    }

    private void writeInt(final int value) throws IOException {
        // Little-endian, low byte first, as the WAV format requires.
        mRandomAccessFile.write(value & 0xff);
        mRandomAccessFile.write(value >> 8 & 0xff);
        mRandomAccessFile.write(value >> 16 & 0xff);
        mRandomAccessFile.write(value >> 24 & 0xff);
    }

    private void writeShort(final short value) throws IOException {
        mRandomAccessFile.write(value & 0xff);
        mRandomAccessFile.write(value >> 8 & 0xff);
    }

}
