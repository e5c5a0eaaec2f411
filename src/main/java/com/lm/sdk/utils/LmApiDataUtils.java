/*
 * Builds the byte commands that start and stop an exercise session and turns device file packets
 * into readable output. fileContentType is the entry for text output: it checks the 21-byte packet
 * header, cuts out packLength payload bytes and passes them, with the packet number and sequence
 * read from the header, to one of the fileContentNType decoders chosen by the type string. Every
 * decoder reads fixed-size little-endian records through ByteBuffer and drops a trailing partial
 * record. fileContentAudioType, fileContentQingHua and fileContentType9 are separate entries that
 * return decoded audio bytes or rows of string fields instead of text; the last two take their
 * arrays as given and expect an 8-byte timestamp in front of the records.
 */
package com.lm.sdk.utils;

import android.util.Log;

import com.lm.sdk.AdPcmTool;
import com.lm.sdk.mode.ExerciseConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class LmApiDataUtils {

    private static final String TAG = "LmApiDataUtils";
    // 数据长度限制常量 (Data length limit constants)
    private static final int MAX_DATA_LENGTH = 1024 * 1024 * 5; // 最大数据长度 (5MB) (Maximum data length)
    /**
     * Lower bound for packLength in fileContentType, so a negative length read from the header is
     * rejected before any array is sized with it.
     */
    private static final int MIN_DATA_LENGTH = 0; // 最小数据长度 (Minimum data length)
    /**
     * One decoder instance is shared by every fileContentAudioType call.
     */
    private static AdPcmTool adPcmTool=new AdPcmTool();


    /**
     * Lays out a 14-byte start command: bytes 0-5 are the fixed head with function code 1 and mode
     * 1, then totalDuration and segmentTime each as four little-endian bytes. config must be
     * non-null. For example, totalDuration 3600 (0x0E10) fills bytes 6-9 with 0x10, 0x0E, 0x00,
     * 0x00.
     */
    public static byte[] buildStartExerciseCommand(ExerciseConfig config) {
        byte[] command = new byte[14];
        command[0] = 0;                    // 长度
        command[1] = 0x44;                 // Data_Id低字节
        command[2] = 0x38;                 // Data_Id高字节
        command[3] = 0x01;                 // 功能码：开始运动
        command[4] = 0x01;                 // 运动模式
        command[5] = 0x00;                 // 保留字节

        // 运动总时间（秒，4字节，小端序）
        int totalDuration = config.totalDuration;
        // Each shift-and-mask keeps one byte, lowest first; negative values keep their
        // two's-complement bytes, so -1 becomes four 0xFF bytes.
        command[6] = (byte) (totalDuration & 0xFF);
        command[7] = (byte) ((totalDuration >> 8) & 0xFF);
        command[8] = (byte) ((totalDuration >> 16) & 0xFF);
        command[9] = (byte) ((totalDuration >> 24) & 0xFF);

        // 运动分段时间（秒，4字节，小端序）
        int segmentTime = config.segmentTime;
        command[10] = (byte) (segmentTime & 0xFF);
        command[11] = (byte) ((segmentTime >> 8) & 0xFF);
        command[12] = (byte) ((segmentTime >> 16) & 0xFF);
        command[13] = (byte) ((segmentTime >> 24) & 0xFF);


        // The mode printed is the literal 1, matching the fixed byte 4, not a field of config.
        Log.d(TAG, String.format("构建开始运动命令: 运动模式=%d, 总时长=%ds, 每段时长=%ds",
                1, config.totalDuration, config.segmentTime));

        return command;
    }

    /**
     * Four-byte stop command with the same head as the start command, function code 3 and no
     * payload.
     */
    public static byte[] buildStopExerciseCommand() {
        byte[] command = new byte[4];
        command[0] = 0;                    // 长度
        command[1] = 0x44;                 // Data_Id低字节
        command[2] = 0x38;                 // Data_Id高字节
        command[3] = 0x03;                 // 功能码：停止运动

        Log.d(TAG, "构建停止运动命令");
        return command;
    }

    /**
     * 将8字节数组转换为时间戳
     * 支持秒级和毫秒级时间戳格式
     *
     * @param bytes 内容字节
     * @return 时间戳日期对象
     * @throws IllegalArgumentException 当字节数组长度不为8时抛出异常
     */
    public static Date bytesToTimestamp(byte[] bytes) {
        // Any other length is rejected up front; a null array throws NullPointerException here
        // instead.
        if (bytes.length != 8) {
            throw new IllegalArgumentException("字节数组长度必须为8");
        }
        // 小端模式：低字节在前
        long timestamp = (((long) bytes[7] & 0xFF) << 56) |
                (((long) bytes[6] & 0xFF) << 48) |
                (((long) bytes[5] & 0xFF) << 40) |
                (((long) bytes[4] & 0xFF) << 32) |
                (((long) bytes[3] & 0xFF) << 24) |
                (((long) bytes[2] & 0xFF) << 16) |
                (((long) bytes[1] & 0xFF) << 8) |
                ((long) bytes[0] & 0xFF);

        //若大于2147483648L(2038)则为毫秒级,否则乘1000转为毫秒级
        if (timestamp > 2147483648L) {
            // Above 2^31 the value is taken as milliseconds, so 3,000,000,000 stays 3,000,000,000
            // ms; at or below it, 1,000 is read as seconds and becomes 1,000,000 ms.
            return new Date(timestamp);
        } else {
            return new Date(timestamp * 1000);
        }
    }

    /**
     * 小端法：将8字节数组转换为 long 类型（毫秒时间戳）
     * (小于100000000000L是秒,否则为毫秒)
     *
     * @param bytes 8字节数组
     * @return Date 时间戳
     */
    public static Date bytesToTimestampSmall(byte[] bytes) {
        if (bytes.length != 8) {
            throw new IllegalArgumentException("字节数组长度必须为8");
        }
        // 小端模式：低字节在前
        long timestamp = (((long) bytes[0] & 0xFF)) |
                (((long) bytes[1] & 0xFF) << 8) |
                (((long) bytes[2] & 0xFF) << 16) |
                (((long) bytes[3] & 0xFF) << 24) |
                (((long) bytes[4] & 0xFF) << 32) |
                (((long) bytes[5] & 0xFF) << 40) |
                (((long) bytes[6] & 0xFF) << 48) |
                (((long) bytes[7] & 0xFF) << 56);

        //小于100000000000L是秒,否则为毫秒
        if (timestamp < 100000000000L) {
            // The split point here is 100,000,000,000, not 2^31, so 3,000,000,000 is read as
            // seconds and multiplied, whereas bytesToTimestamp keeps the same bytes as
            // milliseconds.
            timestamp = timestamp * 1000;
        }
        return new Date(timestamp);
    }

    /**
     * 内容type为1解析
     *
     * @param pBytes  内容字节
     * @param packNum packNum
     * @param peekSeq peekSeq
     * @return 内容
     */
    private static String fileContent1Type(byte[] pBytes, int packNum, int peekSeq) {
        String content = "";
        // Each 6-byte record holds three signed shorts; length counts whole records, so 20 bytes
        // give 3 lines and the last 2 bytes are ignored. packNum and peekSeq are repeated on every
        // line.
        int length = pBytes.length / 6;
        for (int i = 0; i < length; i++) {//加速度
            // wrap with an offset and length puts the position at the record start, and order must
            // be set before the first read because a ByteBuffer starts big-endian.
            ByteBuffer buffer = ByteBuffer.wrap(pBytes, i * 6, 6);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "packnum:" + packNum
                    + ";packseq:" + peekSeq
                    + ";accX:" + buffer.getShort()
                    + ";accY:" + buffer.getShort()
                    + ";accZ:" + buffer.getShort()
                    + "\r\n";
        }
        return content;
    }

    /**
     * 内容type为2解析
     *
     * @param pBytes  内容字节
     * @param packNum packNum
     * @param peekSeq peekSeq
     * @return 内容
     */
    private static String fileContent2Type(byte[] pBytes, int packNum, int peekSeq) {
        String content = "";
        // 12-byte records: three acceleration shorts followed by three gyro shorts, in that order
        // because each get advances the position.
        int length = pBytes.length / 12;
        for (int i = 0; i < length; i++) {//加速度+陀螺
            ByteBuffer buffer = ByteBuffer.wrap(pBytes, i * 12, 12);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "packnum:" + packNum
                    + ";packseq:" + peekSeq
                    + ";accX:" + buffer.getShort()
                    + ";accY:" + buffer.getShort()
                    + ";accZ:" + buffer.getShort()
                    + ";groX:" + buffer.getShort()
                    + ";groY:" + buffer.getShort()
                    + ";groZ:" + buffer.getShort()
                    + "\r\n";
        }
        return content;
    }

    /**
     * 内容type为3解析
     *
     * @param pBytes  内容字节
     * @param packNum packNum
     * @param peekSeq peekSeq
     * @return 内容
     */
    private static String fileContent3Type(byte[] pBytes, int packNum, int peekSeq) {
        String content = "";
        // 14-byte records: two 4-byte ints (ired, red) and then three shorts, 8 + 6 bytes.
        int length = pBytes.length / 14;
        for (int i = 0; i < length; i++) {//加速度+ppg原始值
            ByteBuffer buffer = ByteBuffer.wrap(pBytes, i * 14, 14);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "packnum:" + packNum
                    + ";packseq:" + peekSeq
                    + ";ired:" + buffer.getInt()
                    + ";red:" + buffer.getInt()
                    + ";accX:" + buffer.getShort()
                    + ";accY:" + buffer.getShort()
                    + ";accZ:" + buffer.getShort()
                    + "\r\n";
        }
        return content;
    }

    /**
     * 内容type为4解析
     *
     * @param pBytes  内容字节
     * @param packNum packNum
     * @param peekSeq peekSeq
     * @return 内容
     */
    private static String fileContent4Type(byte[] pBytes, int packNum, int peekSeq) {
        // The payload starts with an 8-byte timestamp, decoded with bytesToTimestampSmall and
        // formatted once in the default time zone, then stamped onto every line; data shorter than
        // 8 bytes makes the copy throw.
        byte[] timestampBytes = new byte[8];
        System.arraycopy(pBytes, 0, timestampBytes, 0, 8);
        Date timestamp = bytesToTimestampSmall(timestampBytes);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatted = sdf.format(timestamp);

        int validLength = pBytes.length - 8;
        byte[] validData = new byte[validLength];
        System.arraycopy(pBytes, 8, validData, 0, validLength);
        String content = "";
        // 10-byte records, one int plus three shorts; unlike the other decoders, packNum and
        // peekSeq do not appear in the lines.
        int length = validData.length / 10;
        for (int i = 0; i < length; i++) {
            ByteBuffer buffer = ByteBuffer.wrap(validData, i * 10, 10);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "date:" + formatted + ";"
                    + "greenData:" + buffer.getInt()
                    + ";accX:" + buffer.getShort()
                    + ";accY:" + buffer.getShort()
                    + ";accZ:" + buffer.getShort()
                    + "\r\n";
        }
        return content;
    }

    /**
     * 内容type为5解析
     *
     * @param pBytes  内容字节
     * @param packNum packNum
     * @param peekSeq peekSeq
     * @return 内容
     */
    private static String fileContent5Type(byte[] pBytes, int packNum, int peekSeq) {
        String content = "";
        // 4-byte records holding one int each, so a 10-byte payload yields 2 lines.
        int length = pBytes.length / 4;
        for (int i = 0; i < length; i++) {//原始ppg值
            ByteBuffer buffer = ByteBuffer.wrap(pBytes, i * 4, 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "packnum:" + packNum
                    + ";packseq:" + peekSeq
                    + ";ired:" + buffer.getInt()
                    + "\r\n";
        }
        return content;
    }

    /**
     * 内容type为6解析
     *
     * @param pBytes  内容字节
     * @param packNum packNum
     * @param peekSeq peekSeq
     * @return 内容
     */
    private static String fileContent6Type(byte[] pBytes, int packNum, int peekSeq) {
        String content = "";
        // 8-byte records: the first int is written as temp and the second as ired.
        int length = pBytes.length / 8;
        for (int i = 0; i < length; i++) {//原始ppg值+温度值
            ByteBuffer buffer = ByteBuffer.wrap(pBytes, i * 8, 8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "packnum:" + packNum
                    + ";packseq:" + peekSeq
                    + ";temp:" + buffer.getInt()
                    + ";ired:" + buffer.getInt()
                    + "\r\n";
        }
        return content;
    }

    /**
     * Same line format as the private decoders; each 22-byte record is four ints (ired, red,
     * green, temp, 16 bytes) plus three acceleration shorts (6 bytes).
     */
    public static String fileContent7Type(byte[] pBytes, int packNum, int packSeq) {
        String content = "";
        int length = pBytes.length / 22;
        for (int i = 0; i < length; i++) {
            ByteBuffer buffer = ByteBuffer.wrap(pBytes, i * 22, 22);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            content += "packnum:" + packNum
                    + ";packseq:" + packSeq
                    + ";ired:" + buffer.getInt()
                    + ";red:" + buffer.getInt()
                    + ";green:" + buffer.getInt()
                    + ";temp:" + buffer.getInt()
                    + ";accX:" + buffer.getShort()
                    + ";accY:" + buffer.getShort()
                    + ";accZ:" + buffer.getShort()
                    + "\r\n";
        }
        return content;
    }

    /**
     * Bytes 0-20 are the header and everything from byte 21 to the end goes to the ADPCM decoder.
     * Packets of 21 bytes or fewer, payloads over MAX_DATA_LENGTH and keys other than 8, F, D or G
     * all give an empty array, never null; key must be non-null.
     */
    public static byte[] fileContentAudioType(byte[] data,String key) {
        if (data == null || data.length <= 21) {
            return new byte[0];
        }
        byte[] packLengthArray = new byte[4];
        // packLength from bytes 17-20 is only logged; the payload length comes from the array size
        // instead.
        System.arraycopy(data, 17, packLengthArray, 0, 4);
        int packLength = DataCovertUtils.byteArray2LittleInt(packLengthArray);
        Logger.show("packLength", packLength + "");

        // A 1,021-byte packet gives 1,000 ADPCM bytes.
        int adpcmLength = data.length - 21;
        if (adpcmLength > MAX_DATA_LENGTH) {
            Logger.show("fileContentAudioType", "Invalid adpcmLength: " + adpcmLength);
            return new byte[0];
        }
        byte[] adpcmData = new byte[adpcmLength];
        System.arraycopy(data, 21, adpcmData, 0, adpcmData.length);

        byte[] pcmData;
        // Both key groups call the same dual-channel decode with the full payload length.
        if (key.equals("8") || key.equals("F")) {
            pcmData = adPcmTool.decodeADPCMDualChannel(adpcmData, adpcmData.length);
        } else if (key.equals("D") || key.equals("G"))  {
            pcmData = adPcmTool.decodeADPCMDualChannel(adpcmData, adpcmData.length);
        }else {
            pcmData = new byte[0];
        }
        return pcmData;
    }

    /**
     * Expects an 8-byte timestamp read by bytesToTimestampSmall, then 30-byte records, and returns
     * one 13-element row per record with the formatted time at index 0. There is no packet header
     * here, and pBytes must hold at least 8 bytes.
     */
    public static List<String[]> fileContentQingHua(byte[] pBytes) {
        // 1. 解析时间戳（前8字节）
        byte[] timestampBytes = new byte[8];
        System.arraycopy(pBytes, 0, timestampBytes, 0, 8);
        Date timestamp = bytesToTimestampSmall(timestampBytes);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedTime = sdf.format(timestamp);

        // 2. 获取后续数据（去掉前8字节时间戳）
        int validLength = pBytes.length - 8;
        byte[] validData = new byte[validLength];
        System.arraycopy(pBytes, 8, validData, 0, validLength);

        // 3. 解析数据（每30字节为一组）
        List<String[]> dataList = new ArrayList<>();
        // 30 = three ints (12 bytes) + six signed shorts (12) + three unsigned shorts (6); a
        // trailing partial record is dropped.
        int length = validLength / 30;

        for (int i = 0; i < length; i++) {
            // 每组数据的索引
            String[] dataArray = new String[13];
            dataArray[0] = formattedTime;

            ByteBuffer buffer = ByteBuffer.wrap(validData, i * 30, 30);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Each get consumes the buffer in turn, so the order of these assignments is the
            // record layout.
            dataArray[1] = buffer.getInt()+"";
            dataArray[2] = buffer.getInt()+"";
            dataArray[3] = buffer.getInt()+"";
            dataArray[4] = buffer.getShort()+"";  // accX
            dataArray[5] = buffer.getShort()+"";  // accY
            dataArray[6] = buffer.getShort()+"";  // accZ
            dataArray[7] = buffer.getShort()+"";  // groX
            dataArray[8] = buffer.getShort()+"";  // groY
            dataArray[9] = buffer.getShort()+"";  // groZ

            // 无符号短整型 - 显示为十进制无符号数
            dataArray[10] = (buffer.getShort() & 0xFFFF)+"";
            dataArray[11] = (buffer.getShort() & 0xFFFF)+"";
            dataArray[12] = (buffer.getShort() & 0xFFFF)+"";

            dataList.add(dataArray);
        }

        return dataList;
    }

    /**
     * 根据内容type解析内容
     *
     * @param pBytes    内容字节
     * @param fileDtype 内容type
     * @return 内容
     */
    public static String fileContentType(byte[] pBytes, String fileDtype) {
        String content = "";
        // Header read here: bytes 9-12 packNum, 13-16 sequence, 17-20 packLength, payload from
        // byte 21; bytes 0-8 are not read. Null or anything shorter than 21 bytes returns an empty
        // string.
        if (pBytes == null || pBytes.length < 21) {
            return content;
        }
        // 1. 解析包编号 (4字节)
        byte[] packNumBytes = new byte[4];
        System.arraycopy(pBytes, 9, packNumBytes, 0, 4);
        int packNum = DataCovertUtils.byteArray2LittleInt(packNumBytes);
        //  2. 解析包序号 (4字节)
        byte[] peekSeqBytes = new byte[4];
        System.arraycopy(pBytes, 13, peekSeqBytes, 0, 4);
        int peekSeq = DataCovertUtils.byteArray2LittleInt(peekSeqBytes);
        //  3. 解析packLength (4字节)
        byte[] packLengthArray = new byte[4];
        System.arraycopy(pBytes, 17, packLengthArray, 0, 4);
        int packLength = DataCovertUtils.byteArray2LittleInt(packLengthArray);
        // packLength must fit in what follows the header: a 121-byte packet accepts 0 to 100, and
        // anything else logs and returns empty so arraycopy never runs past the array.
        if (packLength < MIN_DATA_LENGTH || packLength > pBytes.length - 21) {
            Logger.show("fileContentType", "Invalid packLength: " + packLength);
            return content;
        }
        //  4. 获取数据
        byte[] data = new byte[packLength];
        // Only packLength bytes are passed on; anything after them is ignored.
        System.arraycopy(pBytes, 21, data, 0, data.length);

        //根据type类型解析数据
        switch (fileDtype) {
            case "1":
                return fileContent1Type(data, packNum, peekSeq);
            case "2":
                return fileContent2Type(data, packNum, peekSeq);
            case "3":
                return fileContent3Type(data, packNum, peekSeq);
            case "4":
                return fileContent4Type(data, packNum, peekSeq);
            case "5":
                return fileContent5Type(data, packNum, peekSeq);
            case "6":
                return fileContent6Type(data, packNum, peekSeq);
            case "7":
                return fileContent7Type(data, packNum, peekSeq);
        }
        // Type strings other than 1-7 reach this empty result.
        return content;
    }

    /**
     * Same shape as fileContentQingHua, but the timestamp goes through bytesToTimestamp, whose
     * lower seconds/milliseconds threshold can read the same 8 bytes differently, and each 12-byte
     * record is three ints, giving 4-element rows.
     */
    public static List<String[]> fileContentType9(byte[] pBytes) {
        // 1. 解析时间戳（前8字节）
        byte[] timestampBytes = new byte[8];
        System.arraycopy(pBytes, 0, timestampBytes, 0, 8);
        Date timestamp = bytesToTimestamp(timestampBytes);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedTime = sdf.format(timestamp);

        // 2. 获取后续数据（去掉前8字节时间戳）
        int validLength = pBytes.length - 8;
        byte[] validData = new byte[validLength];
        System.arraycopy(pBytes, 8, validData, 0, validLength);

        // 3. 解析数据（每12字节为一组）
        List<String[]> dataList = new ArrayList<>();
        // Whole 12-byte records only; 8 + 25 bytes yields 2 rows.
        int length = validLength / 12;

        for (int i = 0; i < length; i++) {
            String[] dataArray = new String[4];
            dataArray[0] = formattedTime;

            ByteBuffer buffer = ByteBuffer.wrap(validData, i * 12, 12);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            dataArray[1] = buffer.getInt() + "";
            dataArray[2] = buffer.getInt() + "";
            dataArray[3] = buffer.getInt() + "";
            dataList.add(dataArray);
        }

        return dataList;
    }

}
