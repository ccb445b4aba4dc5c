/*
 * Sorts a list of job models in place by the lowercase file-name part of each job's input file
 * path.
 */
package np.app.fixflick.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.tools.files.FileTools;

public class JobModelTools {

	public static void sortByFileNameJm(final List<JobModel> jobsList) {
		Collections.sort(jobsList, new Comparator<JobModel>() {
			// Any exception while reading or comparing the names makes the pair compare as equal
			// (0), so the sort goes on instead of failing.
			private int compareByFileName(final JobModel jm1, final JobModel jm2) {
				try {
					final String n1 = FileTools.getFileName(jm1.getJob().getFileName(false)).toLowerCase();
					final String n2 = FileTools.getFileName(jm2.getJob().getFileName(false)).toLowerCase();
					return (n1.compareTo(n2));
				} catch (final Exception e) {
				}
				return 0;
			}

			@Override
			public int compare(final JobModel o1, final JobModel o2) {
				return compareByFileName(o1, o2);
			}
		});
	}

}
