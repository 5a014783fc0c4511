/*
 * Opens real PostgreSQL connections through Config. With a null name it is expected to use the
 * db.connect setting. With a name it uses the settings under that prefix, here with a password the
 * server rejects.
 */
package de.cm.osm2po;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/** Needs the local PostgreSQL that .ci/run starts. */
class DbTest {

    @Test
    void openDbConnection(@TempDir File dir) throws Exception {
        String url = "jdbc:postgresql://localhost:5432/postgres";
        // bad.property.password is expected to reach the driver as the password, so the server
        // refuses the login.
        Config config = TestConfig.create(dir, "db.connect=" + url, "bad.connect=" + url, "bad.property.password=wrong");
        try (Connection connection = config.openDbConnection(null);
             ResultSet rs = connection.createStatement().executeQuery("SELECT 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
        SQLException e = assertThrows(SQLException.class, () -> config.openDbConnection("bad"));
        assertEquals("org.postgresql.util.PSQLException", e.getClass().getName());
        assertEquals("28P01", e.getSQLState()); // invalid password
        config.close();
    }
}
