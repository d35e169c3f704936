/*
 * Keeps an in-memory map from each player to the set of their friends and persists it either to a
 * YAML file or to SQLite, depending on FriendConfig. The constructor loads the map straight away,
 * and every read or write first checks FriendConfig.enabled, so a disabled feature reads as "no
 * friends". addFriend and removeFriend update both directions under a lock on the map, then hand
 * this service to FriendSaveScheduler.queue. save takes the same lock while copying the map, so a
 * write never sees only half of a friendship. name resolves a UUID to a display name through
 * several fallbacks.
 */
package sk.dalsalio.partyhud.friends;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.module.PartyConfig;

public class FriendService {

    private final Plugin plugin;

    private final File file;

    private FileConfiguration cfg;

    /**
     * Adjacency map from owner to friends; addFriend and removeFriend keep it symmetric, but load
     * stores whatever the backing store lists without checking symmetry.
     */
    private final Map<UUID, Set<UUID>> friends = new ConcurrentHashMap<>();

    public FriendService(Plugin plugin){
        this.plugin = plugin;
        this.file = new File(PartyConfig.folder(plugin),"friends.yml");
        this.load();
    }

    public Set<UUID> getFriends(UUID player){
        // When disabled, this returns an empty set even if data was loaded earlier.
        if(!FriendConfig.enabled(this.plugin)) return Collections.emptySet();
        // Returns the map's own concurrent set when one exists, not a copy.
        return this.friends.getOrDefault(player,Collections.emptySet());
    }

    public boolean areFriends(UUID first,UUID second){
        if(!FriendConfig.enabled(this.plugin)) return false;
        // Only the first player's set is checked; because add and remove touch both sides, the
        // order of arguments normally gives the same answer.
        return this.friends.getOrDefault(first,Collections.emptySet()).contains(second);
    }

    public boolean addFriend(UUID player,UUID friend){
        if(!FriendConfig.enabled(this.plugin)) return false;
        if(player.equals(friend)) return false;
        // Both inserts happen under the same lock that save uses, so a snapshot holds either both
        // directions of the link or neither.
        synchronized(this.friends){
            this.friends.computeIfAbsent(player,key -> ConcurrentHashMap.newKeySet()).add(friend);
            this.friends.computeIfAbsent(friend,key -> ConcurrentHashMap.newKeySet()).add(player);
        }
        FriendSaveScheduler.queue(this);
        // Returns true even when the two were already friends, because the result of Set.add is
        // ignored.
        return true;
    }

    public boolean removeFriend(UUID player,UUID friend){
        if(!FriendConfig.enabled(this.plugin)) return false;
        // True if either side held the link; for example, if only B's set still lists A, removing
        // A–B still reports a change and triggers a save.
        boolean changed = false;
        synchronized(this.friends){
            Set<UUID> playerSet = this.friends.get(player);
            if(playerSet != null){
                changed |= playerSet.remove(friend);
            }
            Set<UUID> friendSet = this.friends.get(friend);
            if(friendSet != null){
                changed |= friendSet.remove(player);
            }
        }
        if(changed){
            FriendSaveScheduler.queue(this);
        }
        return changed;
    }

    /**
     * Tries sources in order: an online player from the HUD API (or Bukkit when no HUD is
     * available), then the server's cached offline player, then Bukkit.getOfflinePlayer, and
     * finally the UUID text; a null UUID gives an empty string.
     */
    public String name(UUID uuid){
        if(uuid == null) return "";
        DalsalioHUD hud = DalsalioHUD.getInstance();
        Player online = null;
        if(hud != null && hud.api() != null){
            online = hud.api().resolveMember(uuid);
        }else{
            online = Bukkit.getPlayer(uuid);
        }
        if(online != null && online.getName() != null) return online.getName();
        // Looked up reflectively since not every server build provides this method
        try{
            Method method = Bukkit.class.getMethod("getOfflinePlayerIfCached",UUID.class);
            Object result = method.invoke(null,uuid);
            if(result instanceof OfflinePlayer){
                OfflinePlayer offlinePlayer = (OfflinePlayer) result;
                String name = offlinePlayer.getName();
                if(name != null) return name;
            }
        }catch(Throwable ignored){
        }
        // Last resort when no cached name exists; if that player also has no name, the UUID string
        // is shown.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        return offlinePlayer.getName() != null ? offlinePlayer.getName() : uuid.toString();
    }

    private void load(){
        if(!FriendConfig.enabled(this.plugin)){
            this.friends.clear();
            return;
        }
        // The SQLite loader clears and refills this same map, so the YAML parsing below is skipped
        // entirely.
        if(FriendConfig.useSqlite(this.plugin)){
            FriendSqlite.load(this.plugin,this.friends);
        }else{
            FriendConfig.ensureYaml(this.plugin);
            try{
                // Creates an empty file on first run so loadConfiguration has something to read; a
                // creation failure is only logged, and loading continues.
                if(!this.file.exists()){
                    this.file.getParentFile().mkdirs();
                    this.file.createNewFile();
                }
            }catch(IOException ex){
                this.plugin.getLogger().warning("Failed to create friends.yml: " + ex.getMessage());
            }
            this.cfg = YamlConfiguration.loadConfiguration(this.file);
            this.friends.clear();
            // Each top-level key is an owner UUID mapped to a list of UUID strings; a bad owner
            // key drops that entry, and a bad friend value drops only that value. An owner such as
            // "abc" is skipped, and an owner whose only friend is "xyz" ends up with an empty set
            // and is not stored.
            for(String ownerKey : this.cfg.getKeys(false)){
                try{
                    UUID owner = UUID.fromString(ownerKey);
                    List<String> listed = this.cfg.getStringList(ownerKey);
                    Set<UUID> set = ConcurrentHashMap.newKeySet();
                    for(String value : listed){
                        try{
                            set.add(UUID.fromString(value));
                        }catch(IllegalArgumentException ignored){
                        }
                    }
                    if(!set.isEmpty()){
                        this.friends.put(owner,set);
                    }
                }catch(IllegalArgumentException ignored){
                }
            }
        }
    }

    public synchronized void save(){
        if(!FriendConfig.enabled(this.plugin)) return;
        if(FriendConfig.useSqlite(this.plugin)){
            // Copies each set while the lock is held, so the slower SQLite write runs on a stable
            // copy outside the lock.
            Map<UUID, Set<UUID>> snapshot = new ConcurrentHashMap<>();
            synchronized(this.friends){
                for(Map.Entry<UUID, Set<UUID>> entry : this.friends.entrySet()){
                    snapshot.put(entry.getKey(),new HashSet<>(entry.getValue()));
                }
            }
            FriendSqlite.saveAll(this.plugin,snapshot);
            return;
        }
        // Builds a fresh document from the map; owners whose sets were emptied by removeFriend are
        // written as empty lists, which load later skips.
        YamlConfiguration yaml = new YamlConfiguration();
        synchronized(this.friends){
            for(Map.Entry<UUID, Set<UUID>> entry : this.friends.entrySet()){
                List<String> list = new ArrayList<>();
                for(UUID uuid : entry.getValue()){
                    list.add(uuid.toString());
                }
                yaml.set(entry.getKey().toString(),list);
            }
        }
        try{
            yaml.save(this.file);
        }catch(IOException ex){
            this.plugin.getLogger().warning("Failed to save friends.yml: " + ex.getMessage());
        }
        // The new document replaces cfg even when writing the file failed.
        this.cfg = yaml;
    }

    public void close(){
        this.save();
    }

    /**
     * Saves before clearing so nothing in memory is lost; after this, lookups see no friends until
     * the map is loaded again.
     */
    public void shutdown(){
        save();
        this.friends.clear();
    }

}
