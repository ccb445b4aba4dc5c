/*
 * Moves presets between the application and XML. Export builds a presets document with one preset
 * element per entry (name, job XML and copy-choice XML) and writes it to a file the user chooses.
 * Import from a file and download from a configured URL both go through parsePresets, which
 * rebuilds each Preset from its name, group, choice and job children. File imports are renamed
 * where their names collide. Failures are logged rather than thrown, so callers get an empty or
 * partial list.
 */
package np.app.fixflick.tools;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.BaseXml;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetExportImport extends BaseXml
{
	public void exportPreset(Preset preset)
	{
		List<Preset> lst = new ArrayList<>();
		lst.add(preset);
		exportPresets(lst);
	}

	public void exportPresets(List<Preset> presets)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<presets>");
			for (Preset p : presets)
			{
				sb.append("<preset>");
				// Escaping & before < keeps the &lt; from being escaped again; for example, A&B<C
				// becomes A&amp;B&lt;C.
				sb.append("<name>" + p.getName().replace("&", "&amp;").replace("<", "&lt;") + "</name>");
				sb.append(p.getJobXml());
				sb.append(p.getCopyChoiceXml());
				sb.append("</preset>");
			}
			sb.append("</presets>");
			// The document is built before the dialog opens, so an exception from a preset's
			// getters ends the export before the user is asked for a file.
			String preset = sb.toString();
			FileChooser fch = FileChooserManager.createFileChooser("xml");
			File file = fch.showSaveDialog(FxApp.getApp().getMainStage());

			if (file != null)
			{
				// Any existing file at the chosen path is deleted first, so the save starts from a
				// fresh file.
				file.delete();
				FileChooserManager.saveOpenedDir(file, 76);
				FileTools.saveStringToFile(file, preset);
			}
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}
	}

	private List<Preset> parsePresets(String content)
	{
		List<Preset> result = new ArrayList<>();

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// imported and downloaded content is untrusted: no DTDs or external entities
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputStream inputStream = StringTools.getInputStream(content);
			Document doc = dBuilder.parse(inputStream);
			Element root = doc.getDocumentElement();
			NodeList nodeList = root.getChildNodes();

			// Text nodes between the elements are named #text and fall through the name check, so
			// only preset elements become presets.
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				Preset r = null;

				String nodeName = node.getNodeName();//preset
				if (nodeName.equals("preset"))
				{
					String name = getChildNodeValueString(node, "name");
					String group = getChildNodeValueString(node, "group");

					Node xmlChoiceNode = getChildNode(node, "choice");
					// Any exception while reading one preset reaches the outer catch and ends the
					// loop, so earlier presets are returned and later ones are dropped.
					SettingsCopyChoice choice = new SettingsCopyChoiceXml().parse(xmlChoiceNode.getChildNodes());

					Node xmlJobNode = getChildNode(node, "job");
					// The job starts as a dummy from JobFactory, marked as not an image, before
					// the stored job settings are parsed onto it.
					Job job = JobFactory.getJobDummy();
					job.setIsImage(false);
					new JobXml().parseXml(job, xmlJobNode.getChildNodes(), false);

					r = new Preset(name, group, job, choice);
					result.add(r);
				}
			}
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}
		return result;
	}

	public List<Preset> importPresetsFromFile(List<Preset> presets)
	{
		List<Preset> result = new ArrayList<>();

		try
		{
			FileChooser fch = FileChooserManager.createFileChooser("xml");
			File file = fch.showOpenDialog(FxApp.getApp().getMainStage());
			if (file != null)
			{
				FileChooserManager.saveOpenedDir(file, 76);
				String content = FileTools.readFileAsString(file.getAbsolutePath());
				result.addAll(parsePresets(content));
			}
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}

		// This also runs when the dialog is cancelled or reading fails, and with an empty result
		// it changes nothing; the passed presets are only compared against, never renamed.
		mergeDuplicateNames(presets, result);
		return result;
	}

	public List<Preset> downloadPresetsFromLpl()
	{
		List<Preset> result = new ArrayList<>();
		try
		{
			// The address comes from the application string urllpl, and downloaded presets are not
			// checked for duplicate names.
			String url = FxApp.getApp().getString("urllpl");
			HttpRequestHelper httpr = new HttpRequestHelper();
			String content = httpr.executeGetRequest(url);
			result = parsePresets(content);
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}
		return result;
	}

	/**
	 * Only entries of list2 are renamed, by appending a space and their identity hash code
	 * whenever any other preset in either list has the same name. For example, with list1 empty
	 * and two imported presets named Soft, the first becomes Soft followed by its hash and no
	 * longer matches, so the second keeps the name Soft.
	 */
	private static void mergeDuplicateNames(List<Preset> list1, List<Preset> list2)
	{
		List<Preset> l = new ArrayList<>();
		l.addAll(list1);
		l.addAll(list2);

		for (Preset r2 : list2)
		{
			for (Preset r1 : l)
				if (r2 != r1 && r2.getName().equals(r1.getName()))
					r2.setName(r2.getName() + " " + System.identityHashCode(r2));
		}
	}
}
