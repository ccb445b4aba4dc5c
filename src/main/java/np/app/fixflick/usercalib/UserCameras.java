/*
 * Stores user camera calibrations in a database table, one XML document per named row, and keeps
 * CameraLibrary's user-camera list in step with that table. Saving turns CalibData into XML with
 * getXml and inserts a row, and deleting removes rows by name. Both writes run under the DbSync
 * writer lock and then reload every row into CameraLibrary through loadCameras. loadCameras turns
 * each row's XML back into a Camera using CameraLibrary's calibration-node parser and skips rows
 * that fail.
 */
package np.app.fixflick.usercalib;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.db.DbC;
import np.app.fixflick.db.DbSync;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UserCameras
{
	public void deleteCameras(List<String> list)
	{
		for (String cam : list)
		{
			try
			{
				// The writer lock is taken and released for each name, with the release in finally
				// so a failed delete does not leave it held; a failure is logged and the remaining
				// names are still tried.
				DbSync.acquireWriter();
				Connection con = DbTools.getConnection();
				PreparedStatement st = con.prepareStatement("DELETE FROM " + DbC.T_CALIBS_C + " WHERE " + DbC.C_C_NAME + "=?;");
				try
				{
					st.setString(1, cam);
					st.execute();
				}
				finally
				{
					DbTools.close(st);
				}
			}
			catch (Exception e)
			{
				JavaApplication.log(e);
			}
			finally
			{
				DbSync.releaseWriter();
			}
		}
		// The library is reloaded once, after all the deletes.
		reloadCameras();
	}

	public String getXml(String name, CalibData cd)
	{
		// The calibration size is rounded to whole pixels, so a width of 1919.6 becomes 1920.
		int w = (int)Math.round(cd.calibSize.width);
		int h = (int)Math.round(cd.calibSize.height);

		double fx = cd.camera.get(0, 0)[0];// Fx
		double fy = cd.camera.get(1, 1)[0];// Fy
		double cx = cd.camera.get(0, 2)[0];// Cx
		double cy = cd.camera.get(1, 2)[0];// Cy
		// k1 and k2 are always read, so the distortion vector needs at least two rows. p1, p2 and
		// k3 fall back to 0 when it is shorter; a four-row vector, for example, gives k3 = 0.
		double k1 = cd.distortionCoeffs.get(0, 0)[0];
		double k2 = cd.distortionCoeffs.get(1, 0)[0];
		double p1 = cd.distortionCoeffs.rows() < 3 ? 0 : cd.distortionCoeffs.get(2, 0)[0];
		double p2 = cd.distortionCoeffs.rows() < 4 ? 0 : cd.distortionCoeffs.get(3, 0)[0];
		double k3 = cd.distortionCoeffs.rows() < 5 ? 0 : cd.distortionCoeffs.get(4, 0)[0];

		StringBuilder sb = new StringBuilder();
		sb.append("<root>");
		// The name goes into an attribute, so double quotes are escaped as well as & and <.
		sb.append("<calibration id=\"" + name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\">");
		sb.append("<w>" + w + "</w>");
		sb.append("<h>" + h + "</h>");
		sb.append("<fx>" + fx + "</fx>");
		sb.append("<fy>" + fy + "</fy>");
		sb.append("<cx>" + cx + "</cx>");
		sb.append("<cy>" + cy + "</cy>");
		sb.append("<k1>" + k1 + "</k1>");
		sb.append("<k2>" + k2 + "</k2>");
		sb.append("<p1>" + p1 + "</p1>");
		sb.append("<p2>" + p2 + "</p2>");
		sb.append("<k3>" + k3 + "</k3>");
		sb.append("</calibration>");
		sb.append("</root>");
		return sb.toString();
	}

	public List<String> loadCameraNames()
	{
		List<String> result = new ArrayList<>();
		for (Camera f : loadCameras())
			result.add(f.getCamera());

		return result;
	}

	public List<Camera> loadCameras()
	{
		List<Camera> result = new ArrayList<>();
		Connection con = DbTools.getConnection();
		// With no connection an empty list is returned, and a reload would then pass an empty user
		// list to the library.
		if (con == null)
		{
			Logger.getLogger().log("loadCameras() -> connection==NULL");
			return result;
		}

		Statement st = null;
		try
		{
			st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM " + DbC.T_CALIBS_C);
			try
			{
				while (rs.next())
					try
					{
						// The name and XML are read by column position, 2 and 3, so this depends
						// on the table's column order.
						String name = rs.getString(2);
						String xml = rs.getString(3);

						InputSource is = new InputSource(new StringReader(xml));
						Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
						// Only the first calibration element in the stored XML is used.
						Node node = doc.getDocumentElement().getElementsByTagName("calibration").item(0);
						Map<String, Object> map = new HashMap<>();
						CameraLibrary.getInstance().parseCalibrationNode(node, map);
						CalibData cd = new CalibData(map);
						// The size comes from the w and h entries the parser put in the map, cast
						// to Double; any exception here skips only this row.
						Camera f = new Camera(name, "", new Size(((Double)map.get("w")).doubleValue(), ((Double)map.get("h")).doubleValue()), 1.0, name, "", cd);
						result.add(f);
					}
					catch (Exception e)
					{
						JavaApplication.log(e);
					}
			}
			finally
			{
				DbTools.close(rs);
			}
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
			// If the query or the row loop itself fails, whatever cameras were read before the
			// failure are returned.
			return result;
		}
		finally
		{
			DbTools.close(st);
		}
		return result;
	}

	public void saveCamera(String name, CalibData cd)
	{
		try
		{
			String xml = getXml(name, cd);

			try
			{
				DbSync.acquireWriter();
				Connection con = DbTools.getConnection();
				// This always inserts a new row; existing rows with the same name are left in the
				// table.
				PreparedStatement st = con.prepareStatement("INSERT INTO " + DbC.T_CALIBS_C + " ( " + DbC.C_C_NAME + ", " + DbC.C_C_XML + " ) VALUES (?,?)");
				try
				{
					st.setString(1, name);
					st.setString(2, xml);
					st.execute();
				}
				finally
				{
					DbTools.close(st);
				}
			}
			catch (Exception e)
			{
				JavaApplication.log(e);
			}
			finally
			{
				DbSync.releaseWriter();
			}

			// The reload runs after the writer lock is released, even when the insert failed,
			// because that failure is caught inside.
			reloadCameras();
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}
	}

	private void reloadCameras()
	{
		// The library's user cameras are replaced with a fresh read of the whole table.
		CameraLibrary.getInstance().setCamsUser(loadCameras());
	}
}
