/*
 * Copies every row returned by a SQL query on one JDBC database into a table on another, by
 * turning each value into SQL literal text and sending the rows as multi-row INSERT statements.
 * main parses the command-line flags, loads the AS400 JDBC driver, opens both connections, runs
 * the query and caches each column's type name. It then converts each value by type and appends
 * each row tuple to a VALUES list, which is sent every 250 rows with a final send for the
 * remainder. toSqlLiteral handles the types the switch does not finish. Any failure before the
 * connections are closed prints the error and exits with status 1.
 */
package zalreria;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class zalreria_2 {
    /*
     * copies the rows of the source query into the destination table,
     * sent off as multi-row INSERT statements of 250 rows each
     */
    public static void main(String[] args)
    {
        // Every setting starts as an empty string and is filled only by its matching flag, so a
        // flag that is left out leaves its value empty.
        String sourceUrl = "";
        String sourceUser = "";
        String sourcePassword = "";
        String destUrl = "";
        String destUser = "";
        String destPassword = "";
        String queryText = "";
        String destTable = "";
        Boolean trimText = false;
        // rowsInBatch counts the rows in the INSERT being built and returns to 0 after each send,
        // while totalRows keeps counting across batches for the progress display.
        Integer rowsInBatch = 0;
        Integer totalRows = 0;
        // insertValues holds the comma-joined row tuples of the current batch, and rowValues holds
        // the comma-joined literals of one row.
        String insertValues = "";
        String rowValues = "";
        String colValue = "";
        String newline = "\n";
        String usage = "";

        Connection sourceConn = null;
        Connection destConn = null;
        Statement sourceStmt = null;
        Statement destStmt = null;
        ResultSet resultSet = null;
        Integer columnCount = null;
        String[] columnTypes = null;


        usage = "zalreria version 0.30";
        usage += newline + "-scu       source jdbc url";
        usage += newline + "-scn       source username";
        usage += newline + "-scp       source passowrd";
        usage += newline + "-dcu       destination jdbc url";
        usage += newline + "-dcn       destination username";
        usage += newline + "-dcp       destination passowrd";
        usage += newline + "-sq        path to source query";
        usage += newline + "-dt        fully qualified name of destination table";
        usage += newline + "-t         trim text";
        usage += newline + "--help     info";

        // Each flag that takes a value reads the next argument. That value is visited as args[i]
        // too, but it matches no case unless it spells a flag, so flags may come in any order and
        // unknown arguments are ignored.
        for(int i = 0; i < args.length; i++)
        {
            switch(args[i]) {
                case "-scu":
                    sourceUrl = args[i + 1];
                    break;
                case "-scn":
                    sourceUser = args[i + 1];
                    break;
                case "-scp":
                    sourcePassword = args[i + 1];
                    break;
                case "-dcu":
                    destUrl = args[i + 1];
                    break;
                case "-dcn":
                    destUser = args[i + 1];
                    break;
                case "-dcp":
                    destPassword = args[i + 1];
                    break;
                case "-sq":
                    try {
                        // The query is read whole from the file, so it may span several lines; an
                        // unreadable path exits with status 1.
                        queryText = Files.readString(Paths.get(args[i + 1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                        return;
                    }
                    break;
                case "-dt":
                    destTable = args[i + 1];
                    break;
                case "-t":
                    trimText = true;
                    break;
                // Each of the help and version spellings prints the usage text and ends main
                // before anything connects; the "\\?" case matches a backslash followed by a
                // question mark.
                case "-v":
                    System.out.println(usage);
                    return;
                case "--version":
                    System.out.println(usage);
                    return;
                case "--help":
                    System.out.println(usage);
                    return;
                case "-help":
                    System.out.println(usage);
                    return;
                case "-h":
                    System.out.println(usage);
                    return;
                case "\\?":
                    System.out.println(usage);
                    return;
            }
        }

        // The settings are echoed before connecting, with both passwords left out.
        System.out.println(sourceUrl);
        System.out.println(sourceUser);
        System.out.println(destUrl);
        System.out.println(destUser);
        System.out.println(queryText);
        System.out.println(destTable);

        try
        {
            // Loading the class by name registers the driver with DriverManager; if it is missing
            // the program exits with status 1 before any connection is tried.
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");
        }
        catch(ClassNotFoundException cnfe)
        {
            System.out.println("The AS400 JDBC driver did not load");
            System.exit(1);
        }

        try
        {
            // Each setup step has its own try so the message names the step that failed. Every one
            // of them exits, so later steps never see a null connection or result set.
            sourceConn = DriverManager.getConnection(sourceUrl, sourceUser, sourcePassword);
        }
        catch (SQLException e)
        {
            System.out.println("issue connecting to source:");
            e.printStackTrace();
            System.exit(1);
        }
        try
        {
            destConn = DriverManager.getConnection(destUrl, destUser, destPassword);
        }
        catch (SQLException e)
        {
            System.out.println("issue connecting to desctination:");
            e.printStackTrace();
            System.exit(1);
        }
        try
        {
            sourceStmt = sourceConn.createStatement();
            resultSet = sourceStmt.executeQuery(queryText);
        }
        catch (SQLException e)
        {
            System.out.println("issue retrieving rows from source:");
            e.printStackTrace();
            System.exit(1);
        }
        try
        {
            columnCount = resultSet.getMetaData().getColumnCount();
            System.out.println("number of cols: " + columnCount);
            // The array is one longer than the column count so that indexes match JDBC's 1-based
            // column numbers: with 3 columns it has length 4 and slot 0 stays unused.
            columnTypes = new String[columnCount + 1];
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        try
        {
            for(int i = 1; i <= columnCount; i++)
            {
                // Type names are fetched once here, so the row loop switches on cached strings
                // instead of asking the metadata for every value.
                columnTypes[i] = resultSet.getMetaData().getColumnTypeName(i);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        // only acting on SELECTs - will have to modify to handle other queries
        try
        {
            while(resultSet.next())
            {
                rowsInBatch++;
                totalRows++;
                rowValues = "";
                for(int i = 1; i <= columnCount; i++)
                {
                    colValue = resultSet.getString(i);
                    // text, date and time values leave the block already quoted
                    convert:
                    {
                        // wasNull refers to the getString call just above, so a SQL NULL becomes
                        // the unquoted keyword NULL before any type handling.
                        if(resultSet.wasNull())
                        {
                            colValue = "NULL";
                        }
                        else
                        {
                            switch(columnTypes[i])
                            {
                                case "CHAR":
                                    // Single quotes are doubled, so O'Neil becomes 'O''Neil'.
                                    // Trimming happens after escaping, only with -t, and only for
                                    // the three text types.
                                    colValue = resultSet.getString(i).replace("'", "''");
                                    if(trimText)
                                    {
                                        colValue = colValue.trim();
                                    }
                                    colValue = "'" + colValue + "'";
                                    break convert;
                                case "VARCHAR":
                                    colValue = resultSet.getString(i).replace("'", "''");
                                    if(trimText)
                                    {
                                        colValue = colValue.trim();
                                    }
                                    colValue = "'" + colValue + "'";
                                    break convert;
                                case "CLOB":
                                    colValue = resultSet.getString(i).replace("'", "''");
                                    if(trimText)
                                    {
                                        colValue = colValue.trim();
                                    }
                                    colValue = "'" + colValue + "'";
                                    break convert;
                                case "DATE":
                                    colValue = "'" + resultSet.getString(i).replace("'", "''") + "'";
                                    // The comparison is made on the quoted form, so the
                                    // placeholder text must include its surrounding quotes.
                                    if(colValue.equals("'1/1/0001 12:00:00 AM'")) // placeholder date saved as NULL
                                    {
                                        colValue = "NULL";
                                    }
                                    break convert;
                                case "TIME":
                                    colValue = "'" + resultSet.getString(i).replace("'", "''") + "'";
                                    break convert;
                                case "BIGINT":
                                    // This plain break leaves only the switch and not the labelled
                                    // block, so a BIGINT value goes on to the generic code below,
                                    // where toSqlLiteral returns a digit string unchanged.
                                    colValue = resultSet.getString(i);
                                    break;
                            }

                            // fallthrough - possible issue bigints
                            if(!resultSet.getString(i).isEmpty()) // for now everything else saved string
                            {
                                colValue = toSqlLiteral(resultSet.getString(i));
                            }
                            else
                            {
                                colValue = "NULL";
                            }
                        }
                    }
                    // A comma goes before every column except the first, giving for example
                    // 1,'A',NULL.
                    if(i != 1)
                    {
                        rowValues += ",";
                    }
                    rowValues += colValue;
                }
                if(insertValues != "")
                {
                    insertValues += ",";
                }
                insertValues += "(" + rowValues + ")";
                // With 600 rows, two 250-row statements are sent inside the loop and the remaining
                // 100 rows are sent after it.
                if(rowsInBatch == 250)
                {
                    rowsInBatch = 0;
                    insertValues = "INSERT INTO " + destTable + " VALUES \n" + insertValues;
                    try
                    {
                        // Each batch gets a fresh statement that is closed afterwards. On failure
                        // the exception and the full statement text are printed before exiting,
                        // and batches already sent stay in the destination.
                        destStmt = destConn.createStatement();
                        destStmt.executeUpdate(insertValues);
                        destStmt.close();
                        // The carriage return moves back to the start of the line, so the running
                        // total overwrites itself on one console line.
                        System.out.print("\r" + totalRows);
                    }
                    catch(SQLException e)
                    {
                        e.printStackTrace();
                        System.out.println(insertValues);
                        System.exit(1);
                    }
                    // Clearing the text makes the next row start a new tuple list with no leading
                    // comma.
                    insertValues = "";
                }
            }
            // catch any rows left over
            if(insertValues != "")
            {
                // This runs only when rows are left after the last full batch of 250, such as the
                // 100 rows in a 600-row copy.
                insertValues = "INSERT INTO " + destTable + " VALUES \n" + insertValues;
                try
                {
                    destStmt = destConn.createStatement();
                    destStmt.executeUpdate(insertValues);
                    destStmt.close();
                    System.out.print("\r" + totalRows);
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                    System.out.println(insertValues);
                    System.exit(1);
                }
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            System.exit(1);
        }



        try
        {
            // A failure while closing is only reported and does not change the exit status.
            sourceConn.close();
            destConn.close();
        }
        catch (SQLException e)
        {
            System.out.println("issue closing connections");
            e.printStackTrace();
        }

    }

    // numbers stay as they are, anything else becomes a quoted string literal
    private static String toSqlLiteral(String value)
    {
        try
        {
            // The parsed value is discarded and the constructor serves only as a test. "12.5" and
            // "1e3" pass through unquoted, while "A1" becomes 'A1' and "it's" becomes 'it''s'.
            new BigDecimal(value);
            return value;
        }
        catch(NumberFormatException e)
        {
            return "'" + value.replace("'", "''") + "'";
        }
    }

}
