/*
 * Encodes a sequence of JPEG images into an H.264 MP4 file with MediaCodec and MediaMuxer in
 * synchronous mode. Calls must go start(), then addJpeg once per frame, then finish(), which
 * releases the codec and muxer. Each JPEG is decoded, scaled to the encoder size, converted from
 * RGB to YUV 4:2:0 through the codec's Image planes or a packed NV12/I420 buffer, and queued with
 * a timestamp from the frame counter and fps. Output is drained after every frame and to the end
 * in finish, and the muxer track is added and started on the first output-format change.
 */
package com.ds.dspet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * JPEG 序列 → MP4 (H.264)。
 * 同步接口：start() → addJpeg(bytes) × N → finish()。
 */
public class VideoEncoder {
    private static final String MIME = "video/avc";
    /**
     * Each wait for an input or output buffer lasts at most 20 ms.
     */
    private static final long TIMEOUT_US = 20_000L;

    private final int w, h, fps;
    private final File out;
    /**
     * A full luma plane plus two quarter-size chroma planes. Example: 640×480 gives 307200 +
     * 153600 = 460800 bytes.
     */
    private final int frameSize;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track = -1;
    private boolean muxStarted = false;
    private int frameIdx = 0;
    /**
     * Overwritten in start() by pickColorFormat. It decides which fill path addJpeg takes.
     */
    private int colorFmt = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

    public VideoEncoder(int w, int h, int fps, File out) {
        this.w = w; this.h = h; this.fps = Math.max(1, fps);
        this.out = out;
        this.frameSize = w * h * 3 / 2; // YUV420 大小
    }

    public void start() throws Exception {
        MediaFormat fmt = MediaFormat.createVideoFormat(MIME, w, h);
        // At least 1.2 Mbit/s, otherwise three bits per pixel. Example: 720×1280 gives 2,764,800.
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(1_200_000, w * h * 3));
        fmt.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Requests a key frame every second.
        fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME);
        // The format has to be picked after the codec exists, since it queries that codec's
        // capabilities, and before configure consumes fmt.
        colorFmt = pickColorFormat();
        fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFmt);
        codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Missing parent directories are created before the muxer opens the output path.
        File parent = out.getParentFile(); if (parent != null) parent.mkdirs();
        muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Separate passes make the preference Flexible, then SemiPlanar, then Planar, whatever order
     * the codec lists them in. No match or any error falls back to Flexible.
     */
    private int pickColorFormat() {
        try {
            MediaCodecInfo ci = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities caps = ci.getCapabilitiesForType(MIME);
            for (int f : caps.colorFormats)
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) return f;
            for (int f : caps.colorFormats)
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) return f;
            for (int f : caps.colorFormats)
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) return f;
        } catch (Throwable ignored) {}
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    /** 添加一帧 JPEG 字节。*/
    public void addJpeg(byte[] jpegBytes) throws Exception {
        // Bytes that don't decode skip the frame silently, leaving the frame counter unchanged.
        Bitmap b = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        if (b == null) return;
        if (b.getWidth() != w || b.getHeight() != h) {
            Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
            // createScaledBitmap can return the same object, so the original is recycled only when
            // a new bitmap came back.
            if (scaled != b) b.recycle();
            b = scaled;
        }
        // 取输入缓冲
        int idx = codec.dequeueInputBuffer(TIMEOUT_US);
        // If no input slot frees within the timeout, this frame is recycled and not encoded.
        if (idx >= 0) {
            boolean ok;
            if (colorFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                ok = fillViaImage(idx, b);
                // If the Image path fails (null image or an exception), the buffer path is tried
                // on the same slot.
                if (!ok) ok = fillViaBuffer(idx, b);
            } else {
                ok = fillViaBuffer(idx, b);
            }
            b.recycle();
            if (ok) {
                // The long multiply keeps large frame counts from overflowing. Example: frame 45
                // at 30 fps gives 1,500,000 µs.
                long pts = (frameIdx * 1_000_000L) / fps;
                codec.queueInputBuffer(idx, 0, frameSize, pts, 0);
                frameIdx++;
            } else {
                // 填充失败：以空缓冲归还输入槽
                codec.queueInputBuffer(idx, 0, 0, 0, 0);
            }
        } else {
            b.recycle();
        }
        // A non-blocking drain frees output buffers so later input slots become available.
        drain(false);
    }

    /** 用 Image API 填充（Flexible 格式）。*/
    private boolean fillViaImage(int idx, Bitmap b) {
        try {
            Image img = codec.getInputImage(idx);
            if (img == null) return false;
            // Packed ARGB pixels, one row of w ints per image row.
            int[] pix = new int[w * h];
            b.getPixels(pix, 0, w, 0, 0, w, h);
            // Y plane
            Image.Plane[] planes = img.getPlanes();
            ByteBuffer yBuf = planes[0].getBuffer();
            int yRowStride = planes[0].getRowStride();
            int yPixStride = planes[0].getPixelStride();
            for (int y = 0; y < h; y++) {
                int rowBase = y * yRowStride;
                int srcRow = y * w;
                for (int x = 0; x < w; x++) {
                    int c = pix[srcRow + x];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                    // Fixed-point weights summing to 256, shifted right by 8. White gives 256·255
                    // >> 8 = 255, and black gives 0.
                    int Y = (77 * r + 150 * g + 29 * bl) >> 8;
                    // Using the plane's own row and pixel strides honours padded or interleaved
                    // layouts.
                    int pos = rowBase + x * yPixStride;
                    yBuf.put(pos, (byte) (Y < 0 ? 0 : (Y > 255 ? 255 : Y)));
                }
            }
            // U/V planes
            fillUV(planes[1].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride(), pix, true);
            fillUV(planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride(), pix, false);
            return true;
        } catch (Throwable e) { return false; }
    }

    /** 按 2×2 块平均颜色写入 U（U=true）或 V 平面。*/
    private void fillUV(ByteBuffer buf, int rowStride, int pixelStride, int[] pix, boolean U) {
        // Writes one chroma sample per 2×2 block. At an odd right or bottom edge, the block
        // averages only the pixels that exist.
        for (int y = 0; y < h; y += 2) {
            int rowBase = (y >> 1) * rowStride;
            for (int x = 0; x < w; x += 2) {
                long rSum = 0, gSum = 0, bSum = 0;
                int n = 0;
                for (int dy = 0; dy < 2 && y + dy < h; dy++) {
                    for (int dx = 0; dx < 2 && x + dx < w; dx++) {
                        int c = pix[(y + dy) * w + x + dx];
                        rSum += (c >> 16) & 0xff;
                        gSum += (c >> 8) & 0xff;
                        bSum += c & 0xff;
                        n++;
                    }
                }
                if (n == 0) continue;
                int R = (int)(rSum / n), G = (int)(gSum / n), Bl = (int)(bSum / n);
                // The +128 offset centres chroma. Grey (128,128,128) has weights summing to 0 in
                // both branches, giving 128.
                int val = U
                        ? ((-43 * R - 85 * G + 128 * Bl) >> 8) + 128
                        : ((128 * R - 107 * G - 21 * Bl) >> 8) + 128;
                // A pixel stride of 2 lets the same loop write into interleaved chroma planes.
                int pos = rowBase + (x >> 1) * pixelStride;
                buf.put(pos, (byte)(val < 0 ? 0 : (val > 255 ? 255 : val)));
            }
        }
    }

    /** 回退：直接写 ByteBuffer（SemiPlanar 为 NV12，否则 I420）。*/
    private boolean fillViaBuffer(int idx, Bitmap b) {
        try {
            ByteBuffer buf = codec.getInputBuffer(idx);
            if (buf == null) return false;
            // clear() resets the position so the single put below starts at offset 0.
            buf.clear();
            int[] pix = new int[w * h];
            b.getPixels(pix, 0, w, 0, 0, w, h);
            boolean nv12 = colorFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            // The whole frame is built in a temporary array and then copied into the codec buffer
            // at once.
            byte[] tmp = new byte[frameSize];
            // Y
            for (int i = 0; i < w * h; i++) {
                int c = pix[i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                int Y = (77 * r + 150 * g + 29 * bl) >> 8;
                tmp[i] = (byte)(Y < 0 ? 0 : (Y > 255 ? 255 : Y));
            }
            int uvOff = w * h;
            int uvLen = (w / 2) * (h / 2);
            if (nv12) {
                // U V 交错
                for (int y = 0; y < h; y += 2) {
                    for (int x = 0; x < w; x += 2) {
                        // This path samples only the top-left pixel of each 2×2 block instead of
                        // averaging.
                        int c = pix[y * w + x];
                        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                        int u = ((-43 * r - 85 * g + 128 * bl) >> 8) + 128;
                        int v = ((128 * r - 107 * g - 21 * bl) >> 8) + 128;
                        // Each chroma row of U/V pairs spans w bytes. Example with w=4: block
                        // (2,2) lands at uvOff + 4 + 2.
                        int p = uvOff + (y >> 1) * w + (x >> 1) * 2;
                        tmp[p] = (byte)clamp(u);
                        tmp[p + 1] = (byte)clamp(v);
                    }
                }
            } else {
                // I420: U 然后 V
                int uOff = uvOff, vOff = uvOff + uvLen;
                for (int y = 0; y < h; y += 2) {
                    for (int x = 0; x < w; x += 2) {
                        int c = pix[y * w + x];
                        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                        int u = ((-43 * r - 85 * g + 128 * bl) >> 8) + 128;
                        int v = ((128 * r - 107 * g - 21 * bl) >> 8) + 128;
                        // Index into a quarter-size plane. The V plane starts uvLen bytes after U.
                        int p = (y >> 1) * (w / 2) + (x >> 1);
                        tmp[uOff + p] = (byte)clamp(u);
                        tmp[vOff + p] = (byte)clamp(v);
                    }
                }
            }
            // If the codec buffer is smaller than frameSize, put throws, and the catch reports it
            // as false.
            buf.put(tmp, 0, frameSize);
            return true;
        } catch (Throwable e) { return false; }
    }

    private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /** 结束编码并返回文件；没有写入任何帧时返回 null。*/
    public File finish() throws Exception {
        try {
            // 最多等 8 秒完成
            long deadline = System.currentTimeMillis() + 8000;
            // The end-of-stream marker carries the next timestamp. Output is drained while no
            // input slot is free, so the marker goes as soon as one frees, within the deadline.
            int idx;
            while ((idx = codec.dequeueInputBuffer(TIMEOUT_US)) < 0 && System.currentTimeMillis() < deadline) drain(false);
            // If no slot frees before the deadline, no end-of-stream marker is queued, and the
            // output loop runs until time is up.
            if (idx >= 0) {
                long pts = (frameIdx * 1_000_000L) / fps;
                codec.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (System.currentTimeMillis() < deadline) {
                int o = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Unlike drain, an empty poll keeps waiting until the deadline instead of
                // returning.
                if (o == MediaCodec.INFO_TRY_AGAIN_LATER) continue;
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!muxStarted) {
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        muxStarted = true;
                    }
                    continue;
                }
                if (o < 0) continue;
                ByteBuffer buf = codec.getOutputBuffer(o);
                // Codec-config buffers are not written as samples. The track was added from the
                // codec's output format instead.
                boolean isCfg = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Output that arrives before the muxer has started is released without being
                // written.
                if (buf != null && info.size > 0 && muxStarted && !isCfg) {
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    muxer.writeSampleData(track, buf, info);
                }
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(o, false);
                if (eos) break;
            }
        } catch (Throwable e) { release(); throw e; }
        // Reached only on success. The failure path has already released everything and rethrown.
        release();
        // Returns null when no frame was queued, even though the file may already have been
        // created. A failure while finishing is thrown after release.
        return frameIdx > 0 ? out : null;
    }

    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Both calls in this class pass false, so each poll returns at once and draining stops
            // as soon as nothing is ready.
            int o = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (o == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxStarted) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxStarted = true;
                }
                continue;
            }
            // Other negative status codes are skipped and polling continues.
            if (o < 0) continue;
            ByteBuffer buf = codec.getOutputBuffer(o);
            boolean isCfg = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (buf != null && info.size > 0 && muxStarted && !isCfg) {
                buf.position(info.offset);
                buf.limit(info.offset + info.size);
                muxer.writeSampleData(track, buf, info);
            }
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            codec.releaseOutputBuffer(o, false);
            if (eos) break;
        }
    }

    public void release() {
        // The muxer is stopped only if it was started. Each step's errors are ignored, and the
        // fields are nulled, so a second call does nothing.
        try { if (muxer != null) { if (muxStarted) muxer.stop(); muxer.release(); } } catch (Throwable ignored) {}
        muxer = null;
        try { if (codec != null) { codec.stop(); codec.release(); } } catch (Throwable ignored) {}
        codec = null;
    }

    /**
     * Counts only frames actually queued. Skipped JPEGs and failed fills are excluded.
     */
    public int getFrames() { return frameIdx; }
}
