/*
 * Turns a raw PCM file into a WAV file by writing a 44-byte RIFF header and then copying the PCM
 * bytes unchanged. The header's sizes and rates are stored little-endian. On success the PCM input
 * is deleted and the WAV path returned; failures return "".
 */
package com.elbelix.myreader.common;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavConverter {
    /**
     * totalDataLen is the RIFF chunk size and totalAudioLen the size of the data chunk; every
     * multi-byte field is written low byte first.
     */
    private static void writeWavHeader(FileOutputStream out, long totalAudioLen,
                                       long totalDataLen, long sampleRate, int channels, long byteRate,
                                       int channelConfig, int audioFormat) throws IOException {
        byte[] header = new byte[44];
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Example: totalDataLen 100036 is 0x186C4, stored as bytes c4 86 01 00.
        header[4] = (byte) (totalDataLen & 0xff);        // WAV文件大小
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;                                // fmt块大小
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;                                    // PCM标志
        header[21] = 0;
        // Only one byte holds the channel count and the next byte is 0, so counts up to 255 fit.
        header[22] = (byte) channels;    // WAV通道数
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xff);        // WAV采样率
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // 计算WAV Block Align值
        int channelCount = AudioFormat.CHANNEL_IN_MONO == channelConfig ? 1 : 2;
        // Other encodings leave the block align and bit depth bytes at 0, but convertPcmToWav
        // returns before calling this for them.
        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            header[32] = (byte) (channelCount * 16 / 8);
        } else if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            header[32] = (byte) (channelCount * 8 / 8);
        }
        // 计算WAV格式
        header[33] = 0;
        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            header[34] = (byte) 16;
        } else if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            header[34] = (byte) 8;
        }
        header[35] = 0;
        header[36] = 'd';// 标志"data"
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Only the low 32 bits are stored, so 4 GiB or more of audio wraps.
        header[40] = (byte) (totalAudioLen & 0xff);// PCM数据大小
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        out.write(header, 0, 44);
    }

    /**
     * Returns waveFile, or "" for an encoding other than 8- or 16-bit PCM or on a read or write
     * error.
     */
    public static String convertPcmToWav(String pcmFile, String waveFile,
                                         int sampleRate, int channelConfig, int audioFormat) {
        // Only sets the size of the copy buffer; the output bytes do not depend on it.
        int min = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        min *= 2;
        // The old output is deleted before anything is read, so a failed conversion does not leave
        // an earlier WAV at that path.
        FileUtils2.deleteFile(waveFile);
        try {
            byte[] data = new byte[min];
            FileInputStream in = new FileInputStream(pcmFile);
            FileOutputStream out = new FileOutputStream(waveFile);

            // The data size is taken from the file length before copying, because the header has
            // to be written first.
            long fileLen = in.getChannel().size();
            long totalAudioLen = fileLen;
            // 36 is the 44-byte header minus the 8 bytes of "RIFF" and its size field, which the
            // RIFF size does not count.
            long totalDataLen = totalAudioLen + 36;
            long byteRate = 0;
            int channels = AudioFormat.CHANNEL_IN_MONO == channelConfig ? 1 : 2;
            if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                // Computed per channel count: 44100 Hz mono at 16-bit gives 88200.
                byteRate = sampleRate * 16 * channels / 8;
            } else if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
                // 8-bit samples take one byte each, so 8000 Hz stereo gives 16000 bytes per
                // second.
                byteRate = sampleRate * 8 * channels / 8;
            } else {
                // Other encodings return "" before any header is written.
                return "";
            }
            writeWavHeader(out, totalAudioLen, totalDataLen, sampleRate, channels,
                    byteRate, channelConfig, audioFormat);
            int len;
            // Copies in buffer-sized chunks; the last read can be shorter, which is why only len
            // bytes are written.
            while ((len = in.read(data)) != -1) {
                out.write(data, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.getMessage();
            return "";
        } catch (IOException e2) {
            e2.getMessage();
            return "";
        }
        // Runs only after success, so the PCM input is kept when conversion fails.
        FileUtils2.deleteFile(pcmFile);
        return waveFile;
    }

}
