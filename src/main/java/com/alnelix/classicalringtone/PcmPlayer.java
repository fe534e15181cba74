/*
 * Plays 16-bit PCM samples from a ShortBuffer through a streaming AudioTrack, from a start frame
 * up to an end frame. play() starts a writer thread that copies the buffer into the track one
 * chunk at a time. stop() clears the shared playing flag, halts the track and joins that thread.
 * Positions are kept in frames: basePosition holds where playback last restarted, and the track's
 * head position counts from there.
 */
package com.alnelix.classicalringtone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.alnelix.classicalringtone.audio.AudioCapture;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * 簡単なWAVEフォーマットのプレイヤーです。音声の範囲選択に対応します。
 */

class PcmPlayer {
    // 音声データ
    private ShortBuffer buffer;
    // チャンネル数
    private int channelCount;
    // サンプリング周波数
    private int sampleRate;
    // テンプバッファ
    private short[] chunk;
    // 終了箇所
    private int endFrame;

    // 再生用オーディオトラック
    private AudioTrack track;
    private Thread playThread;
    private boolean playing;

    // 再生位置（フレーム単位）
    private int basePosition;

    /**
     * PcmPlayerを作成します。
     *
     * @param buffer 再生するサンプル
     * @param sampleRate サンプリング周波数
     * @param channelCount チャンネル数
     * @param endFrame 再生終了箇所（フレーム単位。1フレーム＝全チャンネルのサンプル1個ずつ）
     */
    public PcmPlayer(ShortBuffer buffer, int sampleRate, int channelCount, int endFrame) {
        this.buffer = buffer;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.endFrame = endFrame;
        this.basePosition = 0;

        // バッファーサイズを決めます。
        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                ((channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO),
                AudioFormat.ENCODING_PCM_16BIT);
        // Makes the track buffer hold at least one second of audio in bytes, at 2 bytes per
        // sample. At 44100 Hz stereo that is 176400 bytes, which gives a chunk of 88200 shorts.
        if(minBufferSize < 2 * channelCount * sampleRate) {
            minBufferSize = 2 * channelCount * sampleRate;
        }
        // テンプバッファのサイズは、バッファサイズの半分のサンプル数です。
        chunk = new short[minBufferSize / 2];

        // オーディオトラックを作成します。
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate,
                ((channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO),
                AudioFormat.ENCODING_PCM_16BIT,
                chunk.length * 2, AudioTrack.MODE_STREAM);

        // 終了位置に達した時のコールバックを呼び出すようにします。たぶん。
        track.setNotificationMarkerPosition(endFrame - 1);
        // The marker sits on the last frame to play, one before endFrame. When it is reached, the
        // player stops first and only then calls the optional listener.
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack audioTrack) {
                stop();
                if(listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack audioTrack) {
            }

        });

        playThread = null;
        playing = true;
        listener = null;
    }

    /**
     * 再生終了を通知するためのコールバック用インタフェースです。
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    private OnFinishedListener listener;

    /**
     * PcmPlayerを作成します。
     * @param capture 再生する音声データ
     */
    public PcmPlayer(AudioCapture capture) {
        this(capture.getSamples(),
                capture.getSampleRate(),
                capture.getChannels(),
                capture.getFrameCount());
    }

    /**
     * 現在の再生位置を返します。
     *
     * @return 現在の再生位置（ミリ秒）
     */
    public int getPositionMs() {
        // Adds the frames played since the last restart to the frame it restarted from, then
        // converts to ms. With a base of 22050 and a head of 22050 at 44100 Hz, the result is
        // 1000.
        return (int) ((basePosition + track.getPlaybackHeadPosition())
                * (1000.0 / sampleRate));
    }

    /**
     * 音声を一時停止したかどうかを返します。
     *
     * @return　音声を一時停止した場合はtrue。そうでなければfalse。
     */
    public boolean isPaused() {
        return (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
    }

    /**
     * 音声を再生中かどうかを返します。
     *
     * @return　音声を再生中の場合はtrue。そうでなければfalse。
     */
    public boolean isPlaying() {
        return (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    /**
     * 音声を一時停止します。
     */
    public void pause() {
        if (isPlaying()) {
            track.pause();
        }
    }

    /**
     * 音声の再生中に使用されるリソースを解放します。
     */
    public void release() {
        // Stops first so the writer thread has ended before the track is released.
        stop();
        if(track != null) {
            track.release();
        }
    }

    /**
     * 現在の再生位置を変更します。
     *
     * @param positionMs 変更後の位置（ミリ秒）
     */
    public void seekTo(int positionMs) {
        // Captures whether audio was playing before stop() changes the state, so playback can be
        // resumed afterwards.
        boolean playing = isPlaying();
        stop();

        // Converts ms to frames and clamps the result to endFrame; for example, 1500 ms at 44100
        // Hz gives frame 66150. The marker is then set relative to this new start, because the
        // head position counts from the restart.
        this.basePosition = (int) (positionMs * (sampleRate / 1000.0));
        if(this.basePosition > this.endFrame) {
            this.basePosition = this.endFrame;
        }

        // マーカーを更新します。
        track.setNotificationMarkerPosition(endFrame - 1 - basePosition);

        // 再生中だったのなら、再開します。
        if(playing) {
            play();
        }
    }

    /**
     * 終了リスナーを設定します。
     * リスナーが複数必要な場合には対応しておらず、単に上書きされてしまいます。
     *
     * @param listener 終了リスナー
     */
    public void setListener(PcmPlayer.OnFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * 音声を再生します。
     */
    public void play() {
        // A call made while already playing only logs and returns, so no second writer thread is
        // started in that case.
        if(isPlaying()) {
            Log.i("recorder", "simple player is playing");
            return;
        }
        this.playing = true;

        // 万が一の対策。
        track.flush();
        // 再生開始します。
        track.play();

        // Places the buffer at basePosition times channelCount samples and writes until the end
        // sample is reached or stop() clears playing. Each write() waits while the track buffer is
        // full, which paces the loop.
        playThread = new Thread() {
            public void run() {
                // 開始位置を指定します。
                ((Buffer) buffer).position(basePosition * channelCount);
                int frameEnd = endFrame * channelCount;
                while (buffer.position() < frameEnd && playing) {
                    int rest = frameEnd - buffer.position();
                    if (rest >= chunk.length) {
                        buffer.get(chunk);
                    } else {
                        // The last partial chunk is padded with zeros so every write has the full
                        // chunk length. With 1000 samples left and an 88200-sample chunk, 1000 are
                        // copied and the rest is silence.
                        for (int i = rest; i < chunk.length; i++) {
                            chunk[i] = 0;
                        }
                        buffer.get(chunk, 0, rest);
                    }
                    // バッファーに記録します。このバッファーの中身が空にならないと、処理がブロックされるので、
                    // 通常時には処理が待たされます。
                    track.write(chunk, 0, chunk.length);
                }
            }
        };
        playThread.start();
    }

    /**
     * 音声の再生を停止します。
     */
    public void stop() {
        // Clearing playing lets the writer loop end after its current write. The thread is joined
        // before flush(), so no write lands after the flush.
        if (isPlaying() || isPaused()) {
            // 再生停止します。
            playing = false;

            // 再生を終了します。
            track.pause();
            track.stop();

            if (playThread != null) {
                try {
                    playThread.join();
                } catch (InterruptedException e) {
                    // 今は無視
                }
                playThread = null;
            }

            track.flush();
        }
    }
}
