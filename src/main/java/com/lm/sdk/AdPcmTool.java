/*
 * IMA ADPCM decoder for the ring's audio packets. Each input byte holds one 4-bit code per
 * channel (low nibble channel 0, high nibble channel 1); each channel keeps its own predictor and
 * step index, both starting at 0. The output is 16-bit little-endian PCM with the two channels'
 * samples interleaved, so every input byte gives 4 output bytes.
 */
package com.lm.sdk;

public class AdPcmTool {

    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    public byte[] decodeADPCMDualChannel(byte[] data, int length) {
        int[] predictor = new int[2];
        int[] index = new int[2];
        byte[] pcm = new byte[length * 4];
        for (int i = 0; i < length; i++) {
            for (int channel = 0; channel < 2; channel++) {
                int code = channel == 0 ? data[i] & 0x0F : (data[i] >> 4) & 0x0F;
                int step = STEP_TABLE[index[channel]];
                int diff = step >> 3;
                if ((code & 4) != 0) diff += step;
                if ((code & 2) != 0) diff += step >> 1;
                if ((code & 1) != 0) diff += step >> 2;
                int sample = (code & 8) != 0 ? predictor[channel] - diff : predictor[channel] + diff;
                sample = Math.max(-32768, Math.min(32767, sample));
                predictor[channel] = sample;
                index[channel] = Math.max(0, Math.min(88, index[channel] + INDEX_TABLE[code]));
                int out = i * 4 + channel * 2;
                pcm[out] = (byte) (sample & 0xFF);
                pcm[out + 1] = (byte) ((sample >> 8) & 0xFF);
            }
        }
        return pcm;
    }
}
