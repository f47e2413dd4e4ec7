/*
 * Parses a firmware image held in memory into header values, a table of binary sections and two
 * NUL-terminated ASCII strings. The stream and file overloads read all the bytes and pass them to
 * try_decode(byte[]). That method checks the size, a tag word and the upper 24 bits of a flag
 * word, then reads the section table and the strings. Each overload returns 0 on success and -1 on
 * any failure; fields assigned before a failure keep their values.
 */
package com.lanroza.link.communication.usb.upgrade;

import com.lanroza.link.communication.usb.protocol.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpvAppParser
{

    /**
     * One section table entry; data holds a copy of size bytes from the image and stays null when
     * size is zero or negative.
     */
    public static class BinFile
    {
        public String name;
        public int addr;
        public int size;
        public int check_sum;
        public byte [] data;
    }

    public static class SpvApp
    {
        public byte [] app_datas;
        public int app_size;

        public int tag_magic;
        public int encrypt_addr;
        public int user_flag;
        private final int const_tag_magic = 0x40565053;

        public int encrypt_size;
        public int build_date_addr;
        public int build_time_addr;

        public String build_date;
        public String build_time;

        public int num_of_bin_files;
        public BinFile [] bin_files;

        /**
         * Reads in 512-byte chunks until end of stream, without closing the stream; any exception
         * yields -1.
         */
        public int try_decode(InputStream inputStream)
        {
            List<Byte> list = new ArrayList<Byte>();
            int length;
            try
            {
                byte[] buffer = new byte[512];
                while ((length = inputStream.read(buffer)) != -1)
                {
                    for (int i = 0; i < length; i++)
                    {
                        list.add(buffer[i]);
                    }
                }

                return try_decode(Message.toPrimitives((ArrayList<Byte>) list));
            }
            catch (Exception e)
            {
                return -1;
            }
        }

        /**
         * Sizes the buffer from File.length() and reads until it is full or the stream ends; a
         * missing or unreadable file makes the open throw, which returns -1.
         */
        public int try_decode(String filename)
        {
            File file;
            int length;
            byte[] buffer;
            try
            {
                file = new File(filename);
                length = (int) file.length();
                buffer = new byte[length];

                try(InputStream inputStream = new FileInputStream(file);) {

                    int readCount = 0;
                    while (readCount < length)
                    {
                        int bytesRead = inputStream.read(buffer, readCount, length - readCount);
                        if (bytesRead == -1)
                        {
                            break;
                        }

                        readCount += bytesRead;
                    }
                }

                return try_decode(buffer);
            }
            catch (Exception e)
            {
                return -1;
            }
        }

        /**
         * Header fields are little-endian ints at offsets 4 to 28; the section table starts at
         * offset 32 with 16 bytes per entry.
         */
        public int try_decode(byte[] app)
        {
            // Images under 4 KiB are rejected, which also keeps the fixed header reads in bounds.
            if (app.length < 4 * 1024)
            {
                return -1;
            }

            this.app_datas = app;
            this.app_size = app.length;
            this.tag_magic = Message.bytesToInt(app, 4);

            if (this.tag_magic != const_tag_magic)
            {
                return -1;
            }

            this.encrypt_addr = Message.bytesToInt(this.app_datas, 8);

            this.user_flag = Message.bytesToInt(this.app_datas, 12);
            // Only the upper 24 bits are compared; the low byte may hold any value.
            if ((this.user_flag & 0xFFFFFF00) != 0x4F414D00)
            {
                return -1;
            }

            this.encrypt_size = Message.bytesToInt(this.app_datas, 16);
            this.build_date_addr = Message.bytesToInt(this.app_datas, 20);
            this.build_time_addr = Message.bytesToInt(this.app_datas, 24);

            this.num_of_bin_files = Message.bytesToInt(this.app_datas, 28);
            // Limits the count so the whole table fits inside the image; a 4096-byte image allows
            // at most (4096 - 32) / 16 = 254 entries.
            if (this.num_of_bin_files < 0 || this.num_of_bin_files > (this.app_size - 32) / 16)
            {
                return -1;
            }
            this.bin_files = new BinFile[this.num_of_bin_files];
            for (int i = 0; i < this.num_of_bin_files; i++)
            {
                try
                {
                    BinFile binFile = new BinFile();
                    // Entry i starts at 32 + 16 * i: a 4-byte name with NUL bytes removed, then
                    // addr, size and check_sum. For i = 2 these sit at offsets 64, 68, 72 and 76.
                    binFile.name = new String(Arrays.copyOfRange(this.app_datas, 16 * i + 32, 16 * i + 36), StandardCharsets.US_ASCII).replace("\0", "");
                    binFile.addr = Message.bytesToInt(this.app_datas, 16 * i + 36);
                    binFile.size = Message.bytesToInt(this.app_datas, 16 * i + 40);
                    binFile.check_sum = Message.bytesToInt(this.app_datas, 16 * i + 44);

                    if (binFile.size > 0)
                    {
                        // Only the low 24 bits of addr serve as an offset into the image, so addr
                        // 0x08012000 reads from offset 0x012000. The long sum keeps a large size
                        // from wrapping past the bound check.
                        if ((long) (binFile.addr & 0xFFFFFF) + binFile.size > this.app_size)
                        {
                            return -1;
                        }
                        binFile.data = Arrays.copyOfRange(this.app_datas, binFile.addr & 0xFFFFFF, (binFile.addr & 0xFFFFFF) + binFile.size);
                    }

                    this.bin_files[i] = binFile;
                }
                catch (Exception e)
                {
                    return -1;
                }
            }

            int index = 0;
            // The date string starts at the low 24 bits of build_date_addr and runs to the first
            // zero byte. Each step is bounds-checked, so a string with no terminator before the
            // end of the image returns -1.
            if ((build_date_addr & 0xFFFFFF) >= this.app_size)
            {
                return -1;
            }
            List<Byte> buildDateFilter = new ArrayList<Byte>();
            char ch = (char) this.app_datas[(build_date_addr & 0xFFFFFF) + index];
            while (ch != 0x00)
            {
                buildDateFilter.add(this.app_datas[(build_date_addr & 0xFFFFFF) + index]);
                index++;
                if ((build_date_addr & 0xFFFFFF) + index >= this.app_size)
                {
                    return -1;
                }
                ch = (char) this.app_datas[(build_date_addr & 0xFFFFFF) + index];
            }
            build_date = new String(Message.toPrimitives((ArrayList<Byte>) buildDateFilter), StandardCharsets.US_ASCII);
            buildDateFilter.clear();

            // Same scan as for the date, applied to the build time string.
            index = 0;
            if ((build_time_addr & 0xFFFFFF) >= this.app_size)
            {
                return -1;
            }
            List<Byte> buildTimeFilter = new ArrayList<Byte>();
            ch = (char) this.app_datas[(build_time_addr & 0xFFFFFF) + index];
            while (ch != 0x00)
            {
                buildTimeFilter.add(this.app_datas[(build_time_addr & 0xFFFFFF) + index]);
                index++;
                if ((build_time_addr & 0xFFFFFF) + index >= this.app_size)
                {
                    return -1;
                }
                ch = (char) this.app_datas[(build_time_addr & 0xFFFFFF) + index];
            }
            build_time = new String(Message.toPrimitives((ArrayList<Byte>) buildTimeFilter), StandardCharsets.US_ASCII);

            return 0;
        }
    }
}
