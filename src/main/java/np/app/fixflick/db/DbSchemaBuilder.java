package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;

final class DbSchemaBuilder
{
    /**
     * Per instance, not static, so it only keeps rebuilds made through the same builder from
     * interleaving their delete and create steps.
     */
    private final Object lock = new Object();

    /**
     * This will delete all tables without asking.
     */
    public final void rebuildDatabase( final String reason )
    {
        synchronized( lock ) {
            try {
                // A failed delete is only logged; the rebuild still goes on with whatever file the
                // connection then opens.
                DbTools.deleteDbFile();
            } catch( final Exception err ) {
                JavaApplication.log( err );
            }

            try {
                DbSync.acquireWriter();
                final Connection connection;
                if( (connection = DbTools.getConnection()) != null ) {
                    setPragmaOptions( connection );
                    createAppOptionsTable( connection );
                    createUiOptionsTable( connection );
                    createMiscDataTable( connection );
                } else {
                    // With no connection no table is created, yet the option write below still
                    // runs.
                    JavaApplication.log( "createTables() -> connection==NULL" );
                }
            } catch( final Exception err ) {
                JavaApplication.log( err );
            } finally {
                DbSync.releaseWriter();
            }

            // Runs after the writer is released and outside the try, so an exception from
            // setOption reaches the caller; it also runs when the connection was null or a create
            // step failed.
            AppOptionsStore.getInstance().setOption( 1, "1" );
        }
    }

    /**
     * Id is an integer primary key and the value holds up to 255 characters; any error, such as
     * the table already existing, is logged and swallowed.
     */
    private static void createAppOptionsTable( final Connection connection )
    {
        JavaApplication.log( "createTableAppOptions" );
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute( "CREATE TABLE " + OptDbC.T_APPOPTIONS_AO
                               + " ( "
                               + OptDbC.C_AO_ID
                               + " integer not null primary key, " 
                               + OptDbC.C_AO_VALUE
                               + " varchar(255)" 
                               + ")" ); 
        } catch( final Exception e ) {
            JavaApplication.log( e );
        } finally {
            DbTools.close( statement );
        }
    }
    
    /**
     * Same pattern as the other tables, but with a wider value column of up to 2000 characters.
     */
    private static void createMiscDataTable( final Connection connection )
    {
        JavaApplication.log( "createTableUiOptions" );
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute( "CREATE TABLE " + OptDbC.T_MISCDATA_MD 
                               + " ( " 
                               + OptDbC.C_MD_ID 
                               + " integer not null primary key, " 
                               + OptDbC.C_MD_VALUE 
                               + " varchar(2000)" 
                               + ")" );
        } catch( final Exception e ) {
            JavaApplication.log( e );
        } finally {
            DbTools.close( statement );
        }
    }

    /**
     * Same shape as the app options table: integer primary key and a 255-character value.
     */
    private static void createUiOptionsTable( final Connection connection )
    {
        JavaApplication.log( "createTableUiOptions" );
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute( "CREATE TABLE " + OptDbC.T_UIOPTIONS_UO 
                               + " ( " 
                               + OptDbC.C_UO_ID 
                               + " integer not null primary key, " 
                               + OptDbC.C_UO_VALUE 
                               + " varchar(255)" 
                               + ")" );
        } catch( final Exception err ) {
            JavaApplication.log( err );
        } finally {
            DbTools.close( statement );
        }
    }

    private static void setPragmaOptions( final Connection connection )
    {
        JavaApplication.log( "setPragmaOptions" );
        Statement statement = null;
        try {
            // 2 = memory for temp tables & indices
            statement = connection.createStatement();
            statement.execute( "PRAGMA temp_store = 2;" );
            statement.close();

            statement = connection.createStatement();
            statement.execute( "PRAGMA page_size = 2048;" );
        } catch( final Exception err ) {
            JavaApplication.log( err );
        } finally {
            DbTools.close( statement );
        }
    }

}
