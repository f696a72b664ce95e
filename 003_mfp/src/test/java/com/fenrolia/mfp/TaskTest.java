/*
 * Runs one tick of Task for two deep-stubbed online players at the same fractional position, an
 * operator and a plain player, and checks the popup each receives.
 */
package com.fenrolia.mfp;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.plugin.PluginDescription;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

class TaskTest {
    private final Server server = mock(Server.class, RETURNS_DEEP_STUBS);

    private Player player(String name, boolean op) {
        Player player = mock(Player.class, RETURNS_DEEP_STUBS);
        when(player.getName()).thenReturn(name);
        when(player.isOp()).thenReturn(op);
        when(player.getX()).thenReturn(-0.7);
        when(player.getY()).thenReturn(64.5);
        when(player.getZ()).thenReturn(12.9);
        when(player.getLevel().getName()).thenReturn("world");
        when(server.getPlayer(name)).thenReturn(player);
        return player;
    }

    @Test
    void everyOnlinePlayerGetsRolePositionLevelAndTime() throws Exception {
        // Level's timings read their settings from Server.getInstance() when the class is first used.
        when(server.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
        Field instance = Server.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        Player op = player("op", true);
        Player plain = player("plain", false);
        // Two entries, matching the online count of 2 in both popups.
        when(server.getOnlinePlayers()).thenReturn(Map.of(UUID.randomUUID(), op, UUID.randomUUID(), plain));
        Main main = new Main();
        main.init(null, server, new PluginDescription(new String(
                getClass().getResourceAsStream("/plugin.yml").readAllBytes())), new File("data"), null);

        new Task(main).onRun(0);

        // X -0.7 shows as 0, Y 64.5 as 64 and Z 12.9 as 12, so values are cut toward zero, as an
        // int cast does; flooring would give -1. The two roles get differently laid out texts.
        verify(op).sendPopup(eq("§1权限:管理员§c 在线玩家:2§9 玩家坐标: X:0 Y:64 Z:12 §a所在地图:§bworld"), startsWith("时间:"));
        // Only the start of the second text is matched, so its remainder may differ between runs.
        verify(plain).sendPopup(eq("§1权限:玩家§c 在线玩家数量:2§9 玩家坐标:X0Y64Z12 §a所在地图:§bworld"), startsWith("时间:"));
        // Exactly one popup to the operator per run.
        verify(op, times(1)).sendPopup(anyString(), anyString());
    }
}
