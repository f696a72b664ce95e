/*
 * Tests the Worlds_2 plugin without a running server. A deep-stubbed Server mock is put in
 * Server's static instance, and the plugin is initialised from the test plugin.yml. Two world
 * folders are created, of which only "loaded" is reported as loaded. Each test sends commands
 * through run and uses Mockito to check the messages sent and the load, unload and teleport calls
 * made on the mocks.
 */
package Worlds;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.level.Level;
import cn.nukkit.level.Position;
import cn.nukkit.plugin.PluginDescription;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.*;

class Worlds_2Test {
    private final Server server = mock(Server.class, RETURNS_DEEP_STUBS);
    private final CommandSender console = mock(CommandSender.class);
    private final Worlds_2 plugin = new Worlds_2();
    private PluginDescription description;

    @BeforeEach
    void setUp() throws Exception {
        // Level's timings read their settings from Server.getInstance() when the class is first used.
        when(server.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
        // Setting the private static field by reflection makes Server.getInstance() return this
        // test's mock; setUp runs before every test, so each test gets its own.
        Field instance = Server.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        description = new PluginDescription(new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes()));
        plugin.init(null, server, description, new File("data"), null);
        // mkdirs returns false when the folders already exist from an earlier run; that result is
        // ignored, so the same two folders serve every test.
        new File("worlds/loaded").mkdirs();
        new File("worlds/unloaded").mkdirs();
        // Any other name gets Mockito's default false, so "unloaded" counts as not loaded.
        when(server.isLevelLoaded("loaded")).thenReturn(true);
    }

    /**
     * Mocks a Command whose getName gives name, and passes name again as the label, with args as
     * given.
     */
    private void run(CommandSender sender, String name, String... args) {
        Command command = mock(Command.class);
        when(command.getName()).thenReturn(name);
        plugin.onCommand(sender, command, name, args);
    }

    @Test
    void pluginYmlDeclaresTheCommands() {
        // Set equality fails on any extra or missing command.
        assertEquals(Set.of("w", "lw", "load", "unload"), description.getCommands().keySet());
    }

    @Test
    void enableLoadsEachLevelFolderNotYetLoaded() {
        plugin.onEnable();
        verify(server).loadLevel("unloaded");
        verify(server, never()).loadLevel("loaded");
    }

    @Test
    void listShowsLoadedFolders() {
        run(console, "lw");
        verify(console).sendMessage("§2 - loaded");
        verify(console, never()).sendMessage("§2 - unloaded");
    }

    @Test
    void loadRefusesMissingAndLoadedNames() {
        run(console, "load");
        run(console, "load", "loaded");
        verify(console).sendMessage("§4请先输入要加载地图名");
        verify(console).sendMessage("§4地图[ loaded ]已被加载 , 无法再次加载");
        run(console, "load", "unloaded");
        verify(server).loadLevel("unloaded");
    }

    @Test
    void unloadRefusesMissingAndUnloadedNames() {
        Level level = mock(Level.class);
        // Names other than "loaded" still get a deep-stub Level, not null, from getLevelByName.
        when(server.getLevelByName("loaded")).thenReturn(level);
        run(console, "unload");
        run(console, "unload", "unloaded");
        verify(console).sendMessage("§4请先输入要卸载的地图名");
        verify(console).sendMessage("§4地图[ unloaded ]未被加载，无法卸载");
        // Checked before the last call: neither refusal may unload anything.
        verify(server, never()).unloadLevel(any());
        run(console, "unload", "loaded");
        verify(server).unloadLevel(level);
    }

    @Test
    void teleportGoesToSafeSpawnAndRefusesBadCalls() {
        Player player = mock(Player.class);
        Position spawn = new Position(1, 2, 3);
        Level level = mock(Level.class);
        when(level.getSafeSpawn()).thenReturn(spawn);
        when(server.getLevelByName("loaded")).thenReturn(level);
        run(player, "w");
        run(player, "w", "unknown");
        run(console, "w", "loaded");
        verify(player).sendMessage("§4请先输入地图名");
        verify(player).sendMessage("§2地图[ unknown ]不存在");
        verify(console).sendMessage("§2后台就别作死了= =");
        // None of the three refused calls may teleport the player.
        verify(player, never()).teleport(any(Position.class));
        run(player, "w", "loaded");
        verify(player).teleport(spawn);
    }
}
