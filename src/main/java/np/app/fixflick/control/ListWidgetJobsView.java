package np.app.fixflick.control;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * Row of the job lists, shown for one job at a time. While a job is shown, every change of a
 * property that affects the thumbnail updates it.
 */
public abstract class ListWidgetJobsView extends AnchorPane {
    @FXML public HBox fxRoot;
    protected JobModel job;
    protected JobsView jobsView;
    private final ChangeListener<Object> tnListener = (o, a, b) -> updateThumbnail();

    public void setJobsView(JobsView jobsView) {
        this.jobsView = jobsView;
    }

    public void showDetails(JobModel jm) {
        unbind();
        job = jm;
        bind();
        show();
    }

    @SuppressWarnings("unchecked")
    protected void bind() {
        if (job != null) {
            for (Property<Object> p : job.getAllPropsAffectingTn()) {
                p.addListener(tnListener);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void unbind() {
        if (job != null) {
            for (Property<Object> p : job.getAllPropsAffectingTn()) {
                p.removeListener(tnListener);
            }
        }
    }

    protected abstract void show();

    public abstract void updateThumbnail();

    /**
     * The job's thumbnail with its fixes, fitted into 200x200; null when it has none.
     */
    protected Image getImage() {
        return getImage(job.getJob());
    }

    static Image getImage(Job j) {
        Mat tn = j.getThumbnail().getMat();
        if (tn == null) {
            return null;
        }
        try {
            return FxCvTools.getImage(new Preview().getPreview(j, new Image2Process(-1, j.getPlayerCurrentFrame(), CvTools.clone(tn), j), 200, 200));
        } catch (Exception e) {
            JavaApplication.log(e);
            return j.getThumbnail().getImage();
        }
    }
}
