/*
 * Plays background music from MIDI files under /music, one Player at a time. play stops the
 * previous player before building a new one, so only one track sounds. With enabled at 0, play
 * only records track.
 */
package com.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    private String[] musicFiles = {
        "bg1.mid", "bg2.mid", "bg3.mid", "sound1.mid"
    };
    private Player player;
    public static int enabled;
    public int track;//当前bgm编号
    private int volume = 80;

    public void play(int id) {
        track = id;
        if (enabled == 0) {
            return;
        }
        stop(); // 播放下一首前停止当前音乐
        InputStream is = "".getClass().getResourceAsStream("/music/" + musicFiles[id]); // 从jar文件读取音乐
        try {
            player = Manager.createPlayer(is, "audio/midi"); // 创建音乐流
            player.realize(); // 实现播放器
            player.prefetch(); // 准备播放器
            // Index 3 plays once; the others loop until stopped.
            if (id == 3) {
                player.setLoopCount(1);
            } else {
                player.setLoopCount(-1); // -1表示循环播放音乐
            }
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl"); //设定音量（0-100）
            volumeControl.setLevel(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            player.start(); // 开始播放
        } catch (MediaException e) {
        } catch (Exception e) {
        }

    }

    public void stop() {
        // Any exception is ignored, including the one thrown when no player has been created yet.
        try {
            player.stop(); // 停止播放
            player.deallocate(); // 解除播放器
            player.close(); // 关闭播放器
        } catch (Exception e) {
        }
    }
}
