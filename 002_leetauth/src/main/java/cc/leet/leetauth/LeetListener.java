/*
 * Enforces the plugin's login gate on in-game events. Joining records the player as
 * unauthenticated if unknown, applies effect 15 and starts an async user lookup. The handlers for
 * movement, interaction, item, block, crafting, damage, chat and command events each consult
 * LeetAuth.isAuthenticated and cancel the event while the player is not authenticated. Quitting
 * flips the player back to unauthenticated, and pre-login rejects a connection whose name is
 * already authenticated.
 */
package cc.leet.leetauth;

import cc.leet.leetauth.task.UserLookupTask;
import cc.leet.leetauth.util.Message;

import cn.nukkit.Player;
import cn.nukkit.potion.Effect;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.EventPriority;
import cn.nukkit.event.Listener;
import cn.nukkit.event.block.BlockBreakEvent;
import cn.nukkit.event.block.BlockPlaceEvent;
import cn.nukkit.event.entity.EntityDamageEvent;
import cn.nukkit.event.inventory.CraftItemEvent;
import cn.nukkit.event.inventory.InventoryPickupItemEvent;
import cn.nukkit.event.player.PlayerChatEvent;
import cn.nukkit.event.player.PlayerCommandPreprocessEvent;
import cn.nukkit.event.player.PlayerDropItemEvent;
import cn.nukkit.event.player.PlayerInteractEvent;
import cn.nukkit.event.player.PlayerItemConsumeEvent;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.event.player.PlayerMoveEvent;
import cn.nukkit.event.player.PlayerPreLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;
import cn.nukkit.event.player.PlayerRespawnEvent;

public class LeetListener implements Listener {

    private LeetAuth plugin;

    public LeetListener(LeetAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority, so the player is registered in the map before other handlers for this event
     * run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {

        // Only inserts when absent, so an existing entry keeps its current value.
        if(!this.plugin.players.containsKey(event.getPlayer().getName()))
            this.plugin.players.put(event.getPlayer().getName(), false);

        Effect effect = Effect.getEffect(15);
        // The effect lasts 36000 and is removed when authenticate is called.
        effect.setDuration(36000);

        event.getPlayer().addEffect(effect);

        // The lookup runs off the main thread with snapshot copies of the player's identity, the
        // server address and the API settings taken at join time.
        this.plugin.getServer().getScheduler().scheduleAsyncTask(
                new UserLookupTask(  this.plugin,
                                    this.plugin.getDescription().getVersion(),
                                    event.getPlayer().getName(),
                                    event.getPlayer().getUniqueId().toString(),
                                    event.getPlayer().getAddress(),
                                    this.plugin.getServer().getIp(),
                                    this.plugin.getServer().getPort(),
                                    this.plugin.APIKEY,
                                    this.plugin.APIURL,
                                    this.plugin.APIPORT));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Authenticated players are left alone. Everyone else gets the authenticate prompt after
        // respawning.
        if(this.plugin.isAuthenticated(event.getPlayer().getName())) {
            return;
        }

        event.getPlayer().sendMessage(Message.authenticate());

    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerMove(PlayerMoveEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDropItem(PlayerDropItemEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The map entry stays, set to false, so a rejoining player must log in again.
        this.plugin.deauthenticate(event.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamage(EntityDamageEvent event) {

        // Only damage taken by players is considered, and damage to an unauthenticated player is
        // cancelled.
        if(!(event.getEntity() instanceof Player)) {
            return;
        }

        if(!this.plugin.isAuthenticated(((Player) event.getEntity()).getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreak(BlockBreakEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockPlace(BlockPlaceEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCraftItem(CraftItemEvent event) {

        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPickupItem(InventoryPickupItemEvent event) {

        // Pickups are only checked when the receiving inventory belongs to a player.
        if(!(event.getInventory().getHolder() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getInventory().getHolder();

        if(!this.plugin.isAuthenticated(player.getName())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {

        if(this.plugin.isAuthenticated(event.getPlayer().getName())) {
            return;
        }

        // Allows only /login and /register, case-insensitively. For example, "/Login secret" gives
        // "Login" as the first word and passes, "/spawn" is blocked with a prompt, and plain text
        // without a slash is blocked regardless of its first word.
        boolean isCmd = event.getMessage().startsWith("/");
        String cmd = event.getMessage().substring(1, event.getMessage().length()).split(" ")[0];

        if (!isCmd || !(cmd.equalsIgnoreCase("login") || cmd.equalsIgnoreCase("register"))) {
            event.getPlayer().sendMessage(Message.authenticate());
            event.setCancelled(true);
        }

    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChat(PlayerChatEvent event) {

        // Chat from unauthenticated players is dropped, and they are sent the authenticate prompt
        // instead.
        if(!this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.getPlayer().sendMessage(Message.authenticate());
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerPreLogin(PlayerPreLoginEvent event) {

        // Looks up an online player by the connecting name. If there is none, the connection
        // proceeds unchecked.
        Player player = this.plugin.getServer().getPlayer(event.getPlayer().getName());

        if(player == null) {
            return;
        }

        // When that name is already authenticated, the connecting player is kicked with the
        // already-authenticated message and the event is cancelled.
        if(this.plugin.isAuthenticated(event.getPlayer().getName())) {
            event.getPlayer().kick(Message.userAuthenticated());
            event.setCancelled(true);
            return;
        }
    }

}
