/*
 * Static helpers that read and write the friend map in a SQLite database, friends.db, in the party
 * config folder. Each call opens its own connection, creates the table if it is absent, and closes
 * the connection when done. The table holds one row per directed (user, friend) pair. SQL failures
 * are logged as warnings rather than passed to the caller.
 */
package sk.dalsalio.partyhud.friends;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.module.PartyConfig;

public final class FriendSqlite {

    private FriendSqlite(){
    }

    /**
     * Clears output only after the connection opens and the schema exists, so a failed open leaves
     * the caller's map unchanged; each owner's set is a plain HashSet.
     */
    public static void load(Plugin plugin,Map<UUID, Set<UUID>> output){
        if(plugin == null || output == null) return;
        File file = new File(PartyConfig.folder(plugin),"friends.db");
        ensureFolder(plugin);
        try(Connection connection = open(file)){
            ensureSchema(connection);
            output.clear();
            try(PreparedStatement statement = connection.prepareStatement("SELECT user_uuid, friend_uuid FROM friends");
                    ResultSet result = statement.executeQuery()){
                while(result.next()){
                    String ownerRaw = result.getString(1);
                    String friendRaw = result.getString(2);
                    UUID owner = parseUuid(ownerRaw);
                    UUID friend = parseUuid(friendRaw);
                    // Rows whose UUID columns are null or malformed are skipped rather than
                    // stopping the load.
                    if(owner == null || friend == null) continue;
                    output.computeIfAbsent(owner,key -> new HashSet<>()).add(friend);
                }
            }
        }catch(SQLException ex){
            plugin.getLogger().log(Level.WARNING,"Failed to load friends from SQLite.",ex);
        }
    }

    /**
     * Replaces the whole table: it deletes every row and inserts every pair from input in one
     * transaction, so a failure rolls back to the previous contents.
     */
    public static void saveAll(Plugin plugin,Map<UUID, Set<UUID>> input){
        if(plugin == null || input == null) return;
        File file = new File(PartyConfig.folder(plugin),"friends.db");
        ensureFolder(plugin);
        try(Connection connection = open(file)){
            ensureSchema(connection);
            connection.setAutoCommit(false);
            try(Statement statement = connection.createStatement()){
                statement.executeUpdate("DELETE FROM friends");
            }
            PreparedStatement insert = connection.prepareStatement(
                    "INSERT OR IGNORE INTO friends(user_uuid, friend_uuid) VALUES(?, ?)");
            try{
                for(Map.Entry<UUID, Set<UUID>> entry : input.entrySet()){
                    UUID owner = entry.getKey();
                    if(owner == null) continue;
                    for(UUID friend : entry.getValue()){
                        if(friend == null) continue;
                        insert.setString(1,owner.toString());
                        insert.setString(2,friend.toString());
                        insert.addBatch();
                    }
                }
                insert.executeBatch();
                connection.commit();
            }catch(SQLException ex){
                try{
                    connection.rollback();
                }catch(SQLException rollbackEx){
                    plugin.getLogger().log(Level.WARNING,"Failed to rollback friends SQLite save.",rollbackEx);
                }
                // Rethrown after the rollback so the outer catch logs the save failure.
                throw ex;
            }finally{
                // Closes the statement and restores auto-commit before try-with-resources closes
                // the connection.
                insert.close();
                try{
                    connection.setAutoCommit(true);
                }catch(SQLException ignored){
                }
            }
        }catch(SQLException ex){
            plugin.getLogger().log(Level.WARNING,"Failed to save friends to SQLite.",ex);
        }
    }

    private static void ensureFolder(Plugin plugin){
        File folder = PartyConfig.folder(plugin);
        if(!folder.exists()){
            folder.mkdirs();
        }
    }

    private static Connection open(File file) throws SQLException{
        // Converts Windows backslashes to forward slashes so the path forms a valid JDBC URL.
        String url = "jdbc:sqlite:" + file.getAbsolutePath().replace('\\','/');
        return DriverManager.getConnection(url);
    }

    private static void ensureSchema(Connection connection) throws SQLException{
        try(Statement statement = connection.createStatement()){
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS friends (user_uuid TEXT NOT NULL, friend_uuid TEXT NOT NULL, PRIMARY KEY(user_uuid, friend_uuid))");
        }
    }

    /**
     * Returns null for a null or malformed string, which lets callers skip the row.
     */
    private static UUID parseUuid(String raw){
        if(raw == null) return null;
        try{
            return UUID.fromString(raw);
        }catch(IllegalArgumentException ignored){
            return null;
        }
    }

}
