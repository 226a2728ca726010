/*
 * Exercises the zalreria_2 command-line copier end to end against an in-memory Derby database.
 * Each test writes a source query to a temporary file, builds the copy switches with copyArgs,
 * runs main, then reads the destination table back through JDBC. Tests that expect success run
 * main in this JVM and share one named database, so each one uses its own table names. Tests that
 * expect failure run main in a child JVM through runInChild and check its exit status and merged
 * output.
 */
package zalreria;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZalreriaTest {
    /**
     * create=true makes the first connection build the database; being named and in memory, it
     * lasts for the rest of the JVM, so tables from one test stay visible to later ones.
     */
    static final String DB = "jdbc:derby:memory:zalreria;create=true";
    /**
     * Source and destination tables share this column list, so every selected column lines up with
     * the same position and type in the destination.
     */
    static final String COLUMNS = "(c CHAR(5), v VARCHAR(20), l CLOB, d DATE, tm TIME, b BIGINT, n DECIMAL(8,2), o LONG VARCHAR)";

    @TempDir
    Path dir;

    private String queryFile(String query) throws Exception {
        // Every call overwrites the same file, so a query must be handed to main before the next
        // call replaces it.
        Path file = dir.resolve("query.sql");
        Files.writeString(file, query);
        return file.toString();
    }

    private String[] copyArgs(String query, String table, String... extra) throws Exception {
        // One URL serves as both source and destination, so each copy moves rows between two
        // tables of the same database.
        List<String> args = new ArrayList<>(List.of("-scu", DB, "-dcu", DB, "-sq", queryFile(query), "-dt", table));
        args.addAll(Arrays.asList(extra));
        return args.toArray(new String[0]);
    }

    @Test
    void helpPrintsUsageAndCopiesNothing() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            zalreria_2.main(new String[] {"--help"});
        } finally {
            // Restored in finally, so a main that throws cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("zalreria version 0.30"));
        // Checks that the run stops after the usage text, before any copy output that mentions the
        // column count.
        assertFalse(printed.toString().contains("number of cols"));
    }

    @Test
    void copiesEveryRowWithConvertedValues() throws Exception {
        try (Connection conn = DriverManager.getConnection(DB); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE copy_src " + COLUMNS);
            stmt.execute("CREATE TABLE copy_dest " + COLUMNS);
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO copy_src VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                Object[][] rows = {
                    {"ab", "it's", "clob'x", java.sql.Date.valueOf("2024-01-31"), java.sql.Time.valueOf("12:34:56"), 9000000000L, new java.math.BigDecimal("12.50"), "x'y"},
                    {null, null, null, null, null, null, null, ""},
                };
                int[] types = {Types.CHAR, Types.VARCHAR, Types.CLOB, Types.DATE, Types.TIME, Types.BIGINT, Types.DECIMAL, Types.LONGVARCHAR};
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        // The last argument is the scale for the DECIMAL column, which keeps
                        // 12.50; the second row passes null with a type for each column except the
                        // empty text.
                        insert.setObject(i + 1, row[i], types[i], 2);
                    }
                    insert.executeUpdate();
                }
            }
            // The cross join of two 0..15 lists yields a.b + 16*b.b covering 0 to 255 once each
            // (a=15, b=15 gives 255), adding 256 rows where only b is set.
            stmt.execute("INSERT INTO copy_src (b) SELECT a.b + b.b * 16 FROM (VALUES 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15) a(b), (VALUES 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15) b(b)");

            zalreria_2.main(copyArgs("SELECT * FROM copy_src", "copy_dest"));

            ResultSet count = stmt.executeQuery("SELECT COUNT(*), SUM(b) FROM copy_dest WHERE c IS NULL AND v IS NULL AND l IS NULL AND d IS NULL AND tm IS NULL AND n IS NULL AND o IS NULL");
            count.next();
            // 256 generated rows plus the second inserted row; that row's empty LONG VARCHAR must
            // arrive as null to be counted here.
            assertEquals(257, count.getInt(1));
            // SUM skips the null b of the second inserted row, leaving 0+1+...+255 = 32640.
            assertEquals(255 * 256 / 2, count.getLong(2));
            ResultSet row = stmt.executeQuery("SELECT * FROM copy_dest WHERE c IS NOT NULL");
            assertTrue(row.next());
            // CHAR(5) pads ab to five characters, and the values with apostrophes check that
            // quotes survive the copy.
            assertEquals(List.of("ab   ", "it's", "clob'x", "2024-01-31", "12:34:56", "9000000000", "12.50", "x'y"),
                List.of(row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getString(5), row.getString(6), row.getString(7), row.getString(8)));
            assertFalse(row.next());
        }
    }

    @Test
    void trimsTextOnlyWithTheTrimSwitch() throws Exception {
        try (Connection conn = DriverManager.getConnection(DB); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE trim_src (v VARCHAR(20))");
            stmt.execute("CREATE TABLE kept (v VARCHAR(20))");
            stmt.execute("CREATE TABLE trimmed (v VARCHAR(20))");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO trim_src VALUES (?)")) {
                insert.setString(1, "  it's  ");
                insert.executeUpdate();
            }

            zalreria_2.main(copyArgs("SELECT v FROM trim_src", "kept"));
            // The same source is copied twice, differing only by -t, so the two destinations can
            // be compared side by side.
            zalreria_2.main(copyArgs("SELECT v FROM trim_src", "trimmed", "-t"));

            // Each destination holds one row, so the cross join returns exactly one row that pairs
            // both results.
            ResultSet rows = stmt.executeQuery("SELECT kept.v, trimmed.v FROM kept, trimmed");
            assertTrue(rows.next());
            assertEquals("  it's  ", rows.getString(1));
            assertEquals("it's", rows.getString(2));
        }
    }

    // main calls System.exit on errors, so these run it in a child JVM
    record Run(int status, String output) {}

    private Run runInChild(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "zalreria.zalreria_2"));
        command.addAll(Arrays.asList(args));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe;
        // stderr is already merged into it.
        String output = new String(child.getInputStream().readAllBytes());
        return new Run(child.waitFor(), output);
    }

    @Test
    void reportsErrorsAndExitsWithFailure() throws Exception {
        Run missingQuery = runInChild("-sq", dir.resolve("absent.sql").toString());
        assertEquals(1, missingQuery.status(), missingQuery.output());

        // Without create=true, the memory database named nowhere does not exist in the fresh child
        // JVM, so connecting to the source fails.
        Run unreachable = runInChild("-scu", "jdbc:derby:memory:nowhere", "-sq", queryFile("VALUES 1"), "-dt", "t");
        assertTrue(unreachable.output().contains("issue connecting to source:"), unreachable.output());
        assertEquals(1, unreachable.status());

        Run failed = runInChild(copyArgs("VALUES ('a''b', 7)", "missing_table"));
        // The expected text shows the failing INSERT with the quote in a'b written doubled.
        assertTrue(failed.output().contains("INSERT INTO missing_table VALUES \n('a''b',7)"), failed.output());
        assertEquals(1, failed.status());
    }
}
