/*
 * Sends every online player a popup each run with their role, the online count, their block
 * coordinates and world name, using the owner's current time as the subtitle.
 */
package com.fenrolia.mfp;

import cn.nukkit.Player;
import cn.nukkit.scheduler.PluginTask;

import java.util.Set;
import java.util.UUID;

public class Task extends PluginTask<Main> {

    public Task(Main owner) {
        super(owner);
    }

    @Override
    public void onRun(int currentTick) {
        Set<UUID> uuids = this.getOwner().getServer().getOnlinePlayers().keySet();
        for (UUID uuid : uuids) {
            Player online = this.getOwner().getServer().getOnlinePlayers().get(uuid);
            Player player = this.getOwner().getServer().getPlayer(online.getName());
            // The int cast truncates toward zero, so -3.7 becomes -3 rather than -4.
            int x = (int) player.getX();
            int y = (int) player.getY();
            int z = (int) player.getZ();
            String worldname = player.getLevel().getName();
            if (player.isOp()) {
                player.sendPopup("§1权限:管理员§c 在线玩家:" + this.getOwner().getServer().getOnlinePlayers().size() + "§9" + " " + "玩家坐标:" + " X:" + x + " Y:" + y + " Z:" + z + " " + "§a" + "所在地图:" + "§b" + worldname, this.getOwner().getCurrentTime());
                // Skips the plain-player popup so operators get only one message per run.
                continue;
            }
            player.sendPopup("§1权限:玩家§c 在线玩家数量:" + this.getOwner().getServer().getOnlinePlayers().size() + "§9" + " " + "玩家坐标:" + "X" + x + "Y" + y + "Z" + z + " " + "§a" + "所在地图:" + "§b" + worldname, this.getOwner().getCurrentTime());
        }
    }
}
