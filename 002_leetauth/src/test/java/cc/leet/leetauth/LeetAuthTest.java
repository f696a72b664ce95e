/*
 * Drives LeetAuth end to end against the local AuthService, started once for the class. Before
 * each test a deep-stubbed Server becomes Server's static instance, a player named Steve is
 * stubbed, and the plugin is enabled into a fresh data folder. The enrolment task that enabling
 * schedules is then captured and run, so each test starts with a new api key. Tests call commands,
 * listener handlers and tasks directly and check the messages, effects and authentication state
 * they leave.
 */
package cc.leet.leetauth;

import authservice.AuthService;
import cc.leet.leetauth.command.LoginCommand;
import cc.leet.leetauth.command.LogoutCommand;
import cc.leet.leetauth.command.RegisterCommand;
import cc.leet.leetauth.util.Message;
import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.event.Cancellable;
import cn.nukkit.event.Event;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.event.player.PlayerPreLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;
import cn.nukkit.event.player.PlayerRespawnEvent;
import cn.nukkit.inventory.Inventory;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.potion.Effect;
import cn.nukkit.scheduler.AsyncTask;
import cn.nukkit.scheduler.Task;
import cn.nukkit.utils.Config;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class LeetAuthTest {
    private static final String NAME = "Steve";
    private static HttpsServer service;

    private final Server server = mock(Server.class, RETURNS_DEEP_STUBS);
    private final Player player = mock(Player.class);
    /**
     * A new folder for each test instance, so config.yml and messages.yml start from the shipped
     * files every time.
     */
    private final File data = new File("leetauth-" + UUID.randomUUID());
    private final LeetAuth plugin = new LeetAuth();

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system pick a free port, read back before enrolment. The service files
        // names under their api key, so Steve is unregistered at the start of each test even
        // though the data file outlives runs.
        service = AuthService.start(0, new File("auth.p12"), new File("auth-service.properties"));
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    /** Enables the plugin with the shipped config.yml (empty api-key) and runs the enrolment it schedules. */
    @BeforeEach
    void enable() throws Exception {
        // Player's and Level's timings read their settings from Server.getInstance() when first used.
        when(server.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
        Field instance = Server.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        when(player.getName()).thenReturn(NAME);
        when(player.getUniqueId()).thenReturn(UUID.randomUUID());
        when(player.getAddress()).thenReturn("127.0.0.1");
        when(server.getPlayer(NAME)).thenReturn(player);
        // Fills Nukkit's static effect table, so effects looked up by id during the tests exist.
        Effect.init();

        plugin.init(null, server, new PluginDescription(new String(
                getClass().getResourceAsStream("/plugin.yml").readAllBytes())), data, null);
        plugin.onEnable();
        ArgumentCaptor<Task> enroll = ArgumentCaptor.forClass(Task.class);
        // Plain verify requires exactly one scheduleTask call so far, and the captor keeps that
        // task.
        verify(server.getScheduler()).scheduleTask(enroll.capture());
        // Set after onEnable but before the task runs; this works because EnrollTask reads APIURL
        // and APIPORT only when it runs, so enrolment reaches the local service.
        plugin.APIURL = "localhost";
        plugin.APIPORT = service.getAddress().getPort();
        // Runs the enrolment on the test thread; on success APIKEY is set and written to
        // config.yml as api-key.
        enroll.getValue().onRun(0);
    }

    @Test
    void enableMakesFilesRegistersAndKeepsTheEnrolledKey() {
        assertTrue(new File(data, "messages.yml").exists());
        verify(server.getCommandMap()).register(eq("login"), any(LoginCommand.class));
        verify(server.getCommandMap()).register(eq("register"), any(RegisterCommand.class));
        verify(server.getCommandMap()).register(eq("logout"), any(LogoutCommand.class));
        verify(server.getPluginManager()).registerEvents(any(LeetListener.class), eq(plugin));
        String key = plugin.APIKEY;
        assertFalse(key.isEmpty());
        assertEquals(key, new Config(new File(data, "config.yml"), Config.YAML).getString("api-key"));

        // A second enable, now with the saved key, must keep that key. By the times(1) count
        // across both enables, it must also schedule no new enrolment.
        plugin.onEnable();
        assertEquals(key, plugin.APIKEY);
        verify(server.getScheduler(), times(1)).scheduleTask(any(Task.class));
    }

    @Test
    void hashIsSha512OfPasswordAndSaltXorWhirlpoolOfSaltAndPassword() throws Exception {
        // The expected value is built independently: SHA-512 over password then lower-case name,
        // and Whirlpool over name then password.
        byte[] sha = MessageDigest.getInstance("SHA-512").digest("secretsteve".getBytes(StandardCharsets.UTF_8));
        WhirlpoolDigest whirlpool = new WhirlpoolDigest();
        byte[] hash = new byte[64];
        // 11 is the byte length of "stevesecret": 5 for the name plus 6 for the password.
        whirlpool.update("stevesecret".getBytes(StandardCharsets.UTF_8), 0, 11);
        whirlpool.doFinal(hash, 0);
        for (int i = 0; i < hash.length; i++) {
            // Both digests are 64 bytes, so the XOR covers each byte once; HexFormat.of() writes
            // lower-case hex, 128 characters.
            hash[i] ^= sha[i];
        }
        assertEquals(HexFormat.of().formatHex(hash), plugin.hash("steve", "secret"));
    }

    @Test
    void joinBlindsAndTheLookupSaysRegisterThenLogin() {
        joinAndLookUp();
        verify(player).sendMessage(Message.register());
        assertFalse(plugin.isAuthenticated(NAME));
        ArgumentCaptor<Effect> effect = ArgumentCaptor.forClass(Effect.class);
        // Plain verify: exactly one effect has been added after the first join.
        verify(player).addEffect(effect.capture());
        assertEquals(15, effect.getValue().getId());
        assertEquals(36000, effect.getValue().getDuration());

        // After registering under the same key, the second join's lookup answers "registered".
        new RegisterCommand(plugin).execute(player, "register", new String[] {"secret"});
        joinAndLookUp();
        verify(player).sendMessage(Message.login());
    }

    private void joinAndLookUp() {
        PlayerJoinEvent join = mock(PlayerJoinEvent.class);
        when(join.getPlayer()).thenReturn(player);
        new LeetListener(plugin).onPlayerJoin(join);
        ArgumentCaptor<AsyncTask> lookup = ArgumentCaptor.forClass(AsyncTask.class);
        // atLeastOnce because the second join schedules a second lookup; getValue gives the last
        // captured task, the one from this join.
        verify(server.getScheduler(), atLeastOnce()).scheduleAsyncTask(lookup.capture());
        // run does the lookup's network call here on the test thread, and onCompletion is called
        // by hand because the mocked scheduler never calls it.
        lookup.getValue().run();
        lookup.getValue().onCompletion(server);
    }

    @Test
    void registerLoginAndLogoutAgainstTheService() {
        RegisterCommand register = new RegisterCommand(plugin);
        LoginCommand login = new LoginCommand(plugin);
        String[] secret = {"secret"};
        CommandSender console = mock(CommandSender.class);
        register.execute(console, "register", secret);
        verify(console).sendMessage(Message.playersOnly());
        register.execute(player, "register", new String[0]);
        verify(player).sendMessage(Message.missingPassword());

        // Logging in before registering gives the service's "unknown", shown as not-registered.
        login.execute(player, "login", secret);
        verify(player).sendMessage(Message.notRegistered());
        register.execute(player, "register", secret);
        verify(player).sendMessage(Message.registered());
        // A successful register must lift effect 15, the one added on join, as well as
        // authenticate.
        verify(player).removeEffect(15);
        assertTrue(plugin.isAuthenticated(NAME));
        register.execute(player, "register", new String[] {"other"});
        verify(player).sendMessage(Message.alreadyRegistered());

        new LogoutCommand(plugin).execute(player, "logout", new String[0]);
        assertFalse(plugin.isAuthenticated(NAME));
        login.execute(player, "login", new String[] {"wrong"});
        verify(player).sendMessage(Message.wrongPassword());
        assertFalse(plugin.isAuthenticated(NAME));
        login.execute(player, "login", secret);
        verify(player).sendMessage(Message.loggedIn());
        assertTrue(plugin.isAuthenticated(NAME));
    }

    /** Answers every getter of an event with the player, its inventory's holder included. */
    private final Answer<Object> fromPlayer = new Answer<>() {
        @Override
        public Object answer(InvocationOnMock call) throws Throwable {
            Class<?> type = call.getMethod().getReturnType();
            // isAssignableFrom holds for Player and for every supertype and interface it has, so
            // any such getter gets the player; Object is excluded so general getters keep their
            // defaults.
            if (type != Object.class && type.isAssignableFrom(Player.class)) {
                return player;
            }
            if (type == String.class) {
                return "/help";
            }
            // The Inventory mock uses this same answer, so its holder getter also gives the
            // player.
            return type == Inventory.class ? mock(Inventory.class, this) : RETURNS_DEFAULTS.answer(call);
        }
    };

    @Test
    void guardCancelsEveryActionUntilLoggedIn() throws Exception {
        LeetListener listener = new LeetListener(plugin);
        int guarded = 0;
        for (Method handler : LeetListener.class.getDeclaredMethods()) {
            // Assumes every declared method of LeetListener takes at least one parameter, the
            // event.
            Class<?> type = handler.getParameterTypes()[0];
            // Pre-login is left out because it cancels by another rule, checked in its own test.
            if (!Cancellable.class.isAssignableFrom(type) || type == PlayerPreLoginEvent.class) {
                continue;
            }
            for (boolean loggedIn : new boolean[] {false, true}) {
                // Writes the authentication state straight into the plugin's players map.
                plugin.players.put(NAME, loggedIn);
                Event event = (Event) mock(type, fromPlayer);
                handler.invoke(listener, event);
                // Each handler must cancel exactly once when logged out and never when logged in.
                verify(event, times(loggedIn ? 0 : 1)).setCancelled(true);
            }
            guarded++;
        }
        // Exactly 11 handlers must be guarded, so adding or removing one means updating this
        // number.
        assertEquals(11, guarded);
        plugin.deauthenticate(NAME);
        listener.onPlayerRespawn(new PlayerRespawnEvent(player, null));
        // chat, the command and the respawn ask the player to log in
        verify(player, times(3)).sendMessage(Message.authenticate());
    }

    @Test
    void secondConnectionOfLoggedInNameIsKickedAndQuitLogsOut() {
        LeetListener listener = new LeetListener(plugin);
        Player second = mock(Player.class);
        when(second.getName()).thenReturn(NAME);
        PlayerPreLoginEvent preLogin = mock(PlayerPreLoginEvent.class);
        when(preLogin.getPlayer()).thenReturn(second);

        // While the name is not authenticated, a second connection passes.
        listener.onPlayerPreLogin(preLogin);
        verify(preLogin, never()).setCancelled(true);
        plugin.authenticate(NAME);
        listener.onPlayerPreLogin(preLogin);
        verify(second).kick(Message.userAuthenticated());
        verify(preLogin).setCancelled(true);
        // The kick hits only the new connection; the logged-in player stays.
        verify(player, never()).kick(anyString());

        listener.onPlayerQuit(new PlayerQuitEvent(player, "quit"));
        assertFalse(plugin.isAuthenticated(NAME));
    }

    @Test
    void disableSavesMessagesAndClearsState() {
        plugin.players.put(NAME, true);
        // Deleting messages.yml shows that onDisable writes it again from the loaded messages.
        new File(data, "messages.yml").delete();
        plugin.onDisable();
        assertTrue(new File(data, "messages.yml").exists());
        assertTrue(plugin.players.isEmpty());
    }
}
