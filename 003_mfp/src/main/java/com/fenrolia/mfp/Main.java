/*
 * Logs plugin load, enable and disable; on enable it starts a repeating Task, which calls
 * getCurrentTime for each popup's subtitle.
 */
package com.fenrolia.mfp;

import cn.nukkit.event.Listener;
import cn.nukkit.plugin.PluginBase;

import java.util.Date;

public class Main extends PluginBase implements Listener {
    @Override
    public void onLoad() {
        this.getLogger().info("[BottomShow]插件启动 by-jdoe");
    }

    @Override
    public void onEnable() {
        this.getLogger().info("[BottomShow]插件启动成功");
        // The period 20/2 is 10 ticks, half a second at the server's 20 ticks per second.
        this.getServer().getScheduler().scheduleRepeatingTask(new Task(this),20/2);
    }

    @Override
    public void onDisable() {
        this.getLogger().info("[BottomShow]插件关闭");
    }

    public String getCurrentTime() {
        Date date = new Date();
        int hour = date.getHours();
        int minute = date.getMinutes();
        // Values are not zero-padded, so 9:05 renders as "时间:9时5分".
        return "时间:"+hour+"时"+minute+"分";
    }
}
