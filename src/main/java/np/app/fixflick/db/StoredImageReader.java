/*
 * Reads stored images from the images table and decodes each row's blob into an OpenCV matrix.
 * read builds the query, optionally filtered by type, and runs it under the shared DbTools
 * semaphore. It hands each row to readImage, which returns null for rows it cannot use so that
 * read can skip them.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.video.storedimages.IStoredImageReader;
import org.op.video.storedimages.StoredImage;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class StoredImageReader implements IStoredImageReader {
    /**
     * A type of zero or below returns images of every type; a positive type, say 2, adds a WHERE
     * clause requiring the type column to equal 2. On semaphore or query failure the returned list
     * is empty, or holds only the rows read before the error.
     */
    public List<StoredImage> read(int type) {
        List<StoredImage> images = new ArrayList<StoredImage>();
        Connection conn = DbTools.getConnection();
        try {
            if (DbTools.semaAcquire()) {
                Statement stat = conn.createStatement();
                ResultSet rs = null;
                try {
                    String query = "SELECT * FROM " + DbC.T_IMAGES_I;
                    if (type>0) {
                        query += " WHERE "+DbC.C_I_TYPE+" = "+type;
                    }
                    query += ";";
                    rs = stat.executeQuery(query);
                    while (rs.next())
                    {
                        StoredImage image = readImage(rs);
                        if (image != null) {
                            images.add(image);
                        }
                    }
                } catch (Exception ex) {
                    JavaApplication.log(ex);
                } finally {
                    DbTools.close(rs);
                    DbTools.close(stat);
                }
            }
        } catch (Exception ex) {
            JavaApplication.log(ex);
        } finally {
            DbTools.semaRelease();
        }
        return images;
    }

    private static StoredImage readImage(ResultSet rs) {
        try {
            StoredImage image = new StoredImage();
            image.setName(rs.getString(DbC.C_I_NAME));
            image.setId(rs.getInt(DbC.C_I_ID));
            image.setType(rs.getInt(DbC.C_I_TYPE));
            // IMREAD_UNCHANGED keeps the stored channel count and depth, so an alpha channel in
            // the PNG survives decoding.
            Mat m = CvTools.fromBytes(rs.getBytes(DbC.C_I_DATA), Imgcodecs.IMREAD_UNCHANGED);
            if (m==null) {
            	throw new Exception("StoredImage.readImage() mat==null");
            }
            // A zero-size matrix is treated like a failed decode: both throw, are logged below,
            // and give a null result.
            if (m.width()==0 || m.height()==0) {
            	throw new Exception("StoredImage.readImage() mat.w==0 || mat.h==0");
            }
            image.setImg(m);
            image.setSaved(true); //no need to save anything in this case
            return image;
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
        return null;
    }
}
