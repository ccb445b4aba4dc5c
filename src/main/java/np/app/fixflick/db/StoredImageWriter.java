/*
 * Saves a stored image as a new row of the images table and reports the row id the database
 * assigned. save encodes the matrix as PNG, binds the bytes as a statement parameter and inserts
 * under the shared semaphore. It then reads SQLite's last_insert_rowid on the same connection.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.op.opencv.CvTools;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.storedimages.IStoredImageWriter;
import org.op.video.storedimages.StoredImage;

public class StoredImageWriter implements IStoredImageWriter {
    /**
     * SQLite tracks last_insert_rowid per connection, so this must run on the connection that did
     * the insert, before any other insert on it.
     */
    private static int queryLastInsertId(final Connection conn) throws SQLException{
        PreparedStatement prepStmt = null;
        try {
            prepStmt = conn.prepareStatement("select last_insert_rowid();");
            final ResultSet rs = prepStmt.executeQuery();
            return rs.getInt(1);
        } finally {
            DbTools.close(prepStmt);
        }
    }

    /**
     * Returns the new id, or 0 when there is no connection, the semaphore is not acquired or any
     * step throws. The format column is always written as png to match the encoding below.
     */
    public int save(StoredImage image) {
        int res = 0;

        final Connection conn = DbTools.getConnection();
        if(conn == null) return 0;

        PreparedStatement prepStmt = null;
        try {
            if (DbTools.semaAcquire()) {
                prepStmt = conn.prepareStatement(
                    "INSERT INTO "+DbC.T_IMAGES_I+" ("+
                    DbC.C_I_NAME+", "+DbC.C_I_FORMAT+", "+DbC.C_I_TYPE+", "+DbC.C_I_DATA+
                    ") VALUES ('"+image.getName().replace("'","''")+"', 'png', "+image.getType()+", ?);");
                prepStmt.setBytes(1, CvTools.getBytes(image.getImg(), ".png"));
                prepStmt.executeUpdate();

                res = queryLastInsertId(conn);
            }
        } catch (Exception e) {
            Logger.getLogger().log(e);
        } finally {
            DbTools.close(prepStmt);
            DbTools.semaRelease();
        }

        return res;
    }
}
