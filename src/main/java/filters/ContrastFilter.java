/*
 * Records the filter group's output at the same time as showing it. startRecording builds the MP4
 * muxer, a surface-input H.264 encoder, an AAC encoder and a mono microphone reader, then starts
 * the audio thread. onDraw runs on the GL thread and renders each frame a second time into the
 * encoder's surface. stopRecording waits for the audio thread, ends the video stream and releases
 * everything. The muxer starts only once both encoders have reported their output formats. All
 * muxer and video-encoder access goes through lock, and a non-null muxer marks a recording in
 * progress.
 */
package filters;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

/**
 * GPUImage's contrast filter, the last of the camera screens' group, that also records what it
 * draws: between startRecording and stopRecording each frame is drawn a second time, on GPUImage's
 * GL thread, into an H.264 encoder's input surface, and the microphone is encoded as AAC on a
 * thread of its own; both go into one MP4 file.
 */
public class ContrastFilter extends GPUImageContrastFilter {
    private static final String TAG = "ContrastFilter";
    private static final int SAMPLE_RATE = 44100;
    /**
     * The value of the EGL_RECORDABLE_ANDROID attribute, which asks for a config whose surfaces a
     * video encoder can take; EGL14 has no constant for it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    // Guards the muxer and the video encoder, used by the GL thread, the audio thread and the
    // caller of stopRecording.
    private final Object lock = new Object();
    /**
     * Read by the audio thread outside the lock, hence volatile. Setting it false stops both
     * onDraw's second pass and the audio loop.
     */
    private volatile boolean recording;
    private MediaMuxer muxer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface inputSurface;
    private AudioRecord audioRecord;
    private Thread audioThread;
    /**
     * Track indices returned by the muxer; each stays -1 until its encoder reports its format.
     */
    private int videoTrack;
    private int audioTrack;
    private boolean muxerStarted;
    /**
     * Set once a video key frame arrives after the muxer has started; video output before that is
     * dropped.
     */
    private boolean keyFrameWritten;
    /**
     * The base of the audio timestamps. It uses the same System.nanoTime clock as the video
     * presentation times, so both tracks share one timeline.
     */
    private long startMicros;
    private int width;
    private int height;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    public void startRecording(String path, int width, int height) {
        synchronized (lock) {
            // A second call while a recording is running is ignored.
            if (muxer != null) {
                return;
            }
            try {
                // H.264 encoders want even sizes.
                this.width = width & ~1;
                this.height = height & ~1;
                videoTrack = -1;
                audioTrack = -1;
                muxerStarted = false;
                keyFrameWritten = false;
                startMicros = System.nanoTime() / 1000;
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // Four bits per second for each pixel, so 1080 x 1920 gives 8,294,400 bit/s.
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4 * this.width * this.height);
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // Asks for a key frame every second.
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The input surface must be created after configure and before start; onDraw draws
                // into it through EGL.
                inputSurface = videoEncoder.createInputSurface();
                videoEncoder.start();

                MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();

                int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is twice the larger of the device minimum and 4096 bytes, so the
                // 4096-byte reads in recordAudio fit with room to spare.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2);
                audioRecord.startRecording();
                // Set before the thread starts, or its first check would end the audio at once.
                recording = true;
                audioThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        recordAudio();
                    }
                }, "audio-encoder");
                audioThread.start();
            } catch (Exception e) {
                Log.e(TAG, "Could not start recording", e);
                // Frees whatever was built before the failure and clears muxer, so a later call
                // can try again.
                release();
            }
        }
    }

    public void stopRecording() {
        Thread thread;
        synchronized (lock) {
            if (muxer == null) {
                return;
            }
            // Set under the lock so that onDraw stops feeding the encoder before the encoder is
            // ended.
            recording = false;
            thread = audioThread;
        }
        // The audio thread ends its track before it stops.
        try {
            if (thread != null) {
                // The join happens outside the lock because the audio thread takes the lock in
                // drain; holding the lock here would wait forever.
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            try {
                // Ends the surface input, after which drain waits for the encoder's end-of-stream
                // buffer.
                videoEncoder.signalEndOfInputStream();
                drain(videoEncoder, true, true);
                // MediaMuxer throws on stop if it never started, as happens when the audio format
                // never arrived.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not finish recording", e);
            }
            release();
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        synchronized (lock) {
            // videoEncoder is null after release or after a failed start.
            if (!recording || videoEncoder == null) {
                return;
            }
            try {
                // The frame is drawn again in a context shared with GPUImage's, so its texture and
                // program serve, and the screen's surface is made current again afterwards.
                EGLDisplay display = EGL14.eglGetCurrentDisplay();
                EGLContext context = EGL14.eglGetCurrentContext();
                EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                // Built on the first recorded frame because it needs GPUImage's context, which is
                // current only on the GL thread. release clears it so the next recording builds it
                // again.
                if (eglSurface == null) {
                    int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
                    EGLConfig[] configs = new EGLConfig[1];
                    EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
                    eglDisplay = display;
                    eglContext = EGL14.eglCreateContext(display, configs[0], context,
                            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                    eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
                }
                // The frame must be complete before the other context reads its texture.
                GLES20.glFinish();
                EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                super.onDraw(textureId, cubeBuffer, textureBuffer);
                // The timestamp is in nanoseconds, on the same clock as startMicros.
                EGLExt.eglPresentationTimeANDROID(display, eglSurface, System.nanoTime());
                EGL14.eglSwapBuffers(display, eglSurface);
                EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
                // A non-blocking drain moves encoded frames into the muxer as they arrive. Calling
                // it while holding the lock is fine, because drain's own synchronized blocks
                // re-enter a monitor this thread already holds.
                drain(videoEncoder, true, false);
            } catch (Exception e) {
                Log.e(TAG, "Could not record a frame", e);
            }
        }
    }

    /**
     * Reads the microphone into the AAC encoder until recording stops, then ends the audio track.
     */
    private void recordAudio() {
        byte[] buffer = new byte[4096];
        long samples = 0;
        boolean end = false;
        try {
            while (!end) {
                // end is read before the microphone is read, so after recording turns false one
                // last pass queues an empty buffer flagged end of stream.
                end = !recording;
                // A negative result from read, which is an error code, counts as nothing read.
                int read = end ? 0 : Math.max(0, audioRecord.read(buffer, 0, buffer.length));
                // Waits up to 10 ms for a buffer. If none frees up, the samples just read are
                // dropped and the timestamp does not advance.
                int index = audioEncoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = audioEncoder.getInputBuffer(index);
                    input.clear();
                    read = Math.min(read, input.remaining());
                    input.put(buffer, 0, read);
                    // Timestamps follow the samples queued so far. 16-bit mono uses 2 bytes per
                    // sample, so after 4096 bytes, or 2048 samples, the next buffer falls at
                    // startMicros + 46,439 µs.
                    audioEncoder.queueInputBuffer(index, 0, read, startMicros + samples * 1000000L / SAMPLE_RATE,
                            end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    samples += read / 2;
                }
                drain(audioEncoder, false, end);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not record audio", e);
        }
    }

    /**
     * Moves the encoder's output into the muxer, which starts once both tracks are known. At the
     * end of the stream it waits (half a second at most) for the encoder's last buffer.
     */
    private void drain(MediaCodec encoder, boolean video, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        // Outside the end of stream, a single empty poll ends the loop, so only output that is
        // already ready is taken and nothing blocks. At the end, each empty poll waits 10 ms and
        // counts towards the limit.
        while (waits < (end ? 50 : 1)) {
            int index = encoder.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (lock) {
                    if (video) {
                        videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    } else {
                        audioTrack = muxer.addTrack(encoder.getOutputFormat());
                    }
                    // A MediaMuxer cannot take new tracks after it starts, so it waits until both
                    // tracks are added.
                    if (videoTrack >= 0 && audioTrack >= 0) {
                        muxer.start();
                        muxerStarted = true;
                        // Video written so far was dropped, so the file starts at a new key frame.
                        Bundle parameters = new Bundle();
                        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        videoEncoder.setParameters(parameters);
                    }
                }
            } else if (index >= 0) {
                synchronized (lock) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec config data is skipped because it already travels in the output format
                    // passed to addTrack.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (video && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && muxerStarted) {
                        keyFrameWritten = true;
                    }
                    // Output that arrives before the muxer starts is released unwritten. Video
                    // also waits for its first key frame, so the file opens on a frame that can be
                    // decoded on its own.
                    if (muxerStarted && !config && info.size > 0 && (!video || keyFrameWritten)) {
                        muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else {
                waits++;
            }
        }
    }

    private void release() {
        // Cleared first so that onDraw's second pass and the audio loop both stop.
        recording = false;
        if (eglSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglSurface = null;
            eglContext = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        for (MediaCodec encoder : new MediaCodec[]{videoEncoder, audioEncoder}) {
            if (encoder != null) {
                try {
                    // stop throws on an encoder that never started, as after a failed
                    // startRecording; the release that follows runs either way.
                    encoder.stop();
                } catch (Exception e) {
                    Log.w(TAG, "Encoder was not running", e);
                }
                encoder.release();
            }
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (muxer != null) {
            muxer.release();
        }
        // Clearing the fields makes a null muxer mean no recording again, so a new startRecording
        // is accepted.
        muxer = null;
        videoEncoder = null;
        audioEncoder = null;
        inputSurface = null;
        audioRecord = null;
        audioThread = null;
    }
}
