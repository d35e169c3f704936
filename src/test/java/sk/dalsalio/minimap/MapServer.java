package sk.dalsalio.minimap;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

import sk.dalsalio.TestServer;

/** Starts the server with the HUD pack hosted on a free port of 127.0.0.1; players join and load the pack, which shows their minimap. */
final class MapServer {
    private MapServer() {
    }

    /** Starts the server (other plug-ins by name) and lets the players, "op" suffixed for operators, load the pack. */
    static CraftServer start(Path folder, String[] plugins, String... players) throws IOException {
        CraftServer server = TestServer.startWithPackHost(folder, "", plugins);
        for (String player : players) server.console("join " + player);
        for (String player : players) {
            TestServer.loadPack(server, player.split(" ")[0]);
            server.console("tick 3");
        }
        return server;
    }

    /** The rows of a query on the minimap database, columns joined by '|'. */
    static List<String> query(Path folder, String sql) throws SQLException {
        String url = "jdbc:sqlite:" + folder.resolve("plugins/DalsalioHUD/minimap/minimap.db");
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url); ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    row.append(column > 1 ? "|" : "").append(result.getString(column));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
