/*
 * Wraps one MIDP Player for MIDI tracks read from resources named "/<id>.mid". play closes the
 * current player and prepares a new one, realized and prefetched but not started; start begins
 * playback. stop, rewind, seek and setVolume act on the current player, and close releases it.
 * trackId holds the loaded id (-1 for none), so a repeated play of the same id does nothing. Most
 * methods catch and ignore exceptions.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player;

    private InputStream stream;

    // volume control
    private VolumeControl volumeControl;

    private String extension;
    private String mimeSubtype;

    private final int FORMAT_AMR = 0;
    private final int FORMAT_MIDI = 1;
    private final int FORMAT_WAV = 2;
    public int loopCount;

    public int trackId;

    public MidiPlayer() {
        this.trackId = -1;
    }

    public boolean play(int loopCount, int id) {
        // The same id returns false without reloading, even when that track is stopped.
        if (id == this.trackId) {
            return false;
        }

        try {
            if (this.player != null) {
                // A player that is not started is released by close alone.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                    this.player.deallocate();
                }
                this.player.close();
            }
            stream = (getClass().getResourceAsStream("/" + id + ".mid"));
            player = Manager.createPlayer(stream, "audio/midi");
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            // The control may be null; setVolume checks for it.
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            trackId = id;
            this.loopCount = loopCount;
            // The player now owns the stream, so the field is cleared.
            stream = null;
            System.gc();
            return true;
        } catch (Exception exception) {
        }
        return false;
    }

    public void start(int loopTimes) {
        if (player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            // 0 leaves the player's loop count as it is; in this API, -1 loops forever.
            if (loopTimes != 0) {
                player.setLoopCount(loopTimes);
            }
            player.start();
        } catch (Exception exception) {
        }
    }

    public void stop() {
        try {
            if (player == null) {
                return;
            }
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception exception) {
        }
    }

    public void rewind() {
        try {
            if (player == null) {
                return;
            }

            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // Media time is in microseconds, and 0 is the start.
            player.setMediaTime(0L);
        } catch (Exception exception) {
        }
    }

    public void setVolume(int volume) {
        try {
            if (volumeControl != null) {
                // VolumeControl takes 0 to 100; scaling by 9 maps input 0 to 11 onto 0 to 99, so
                // 11 gives 99.
                volumeControl.setLevel(9 * volume);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Must follow a successful play, since player is used without a null check.
     */
    public void close() {
        if (player.getState() == Player.PREFETCHED) {
            player.deallocate();
        }
        if (player.getState() == Player.UNREALIZED) {
            player.deallocate();
        }
        player.close();

        player = null;
        trackId = -1;
        stream = null;
        System.gc();
    }

    public void seek(long timeMicroSeconds) {
        try {
            player.setMediaTime(timeMicroSeconds);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * -1 means no player; otherwise this is the Player state constant.
     */
    public int getState() {
        if (player == null) {
            return -1;
        }
        return player.getState();
    }

    /** 设置音频格式 amr, midi, wav */
    private void setFormat(int audioFormat) {
        // For WAV, the file extension and the MIME subtype differ.
        switch (audioFormat) {
            case FORMAT_AMR:
                extension = "amr";
                mimeSubtype = "amr";
                break;
            case FORMAT_MIDI:
                extension = "mid";
                mimeSubtype = "midi";
                break;
            case FORMAT_WAV:
                extension = "wav";
                mimeSubtype = "x-wav";
                break;
        }
    }
}
