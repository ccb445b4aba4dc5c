/*
 * Hint pointing at the output button in the row widget of the first job in the JobsView list, with
 * a left-center arrow and the tut_jwb_out text. The widget is looked up in the model-to-widget map
 * passed in, so the hint follows whichever job is currently first.
 */
package np.app.fixflick.hints;

import java.util.HashMap;

import javafx.scene.Node;

import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintWidgetBasicOutput extends FxAppHint
{
    private final JobsView         jobsView;
    private final HashMap<JobModel, ListWidgetJobsViewBasic> modelCells;

    public HintWidgetBasicOutput( final JobsView jv,
                                  final HashMap<JobModel, ListWidgetJobsViewBasic> modelCells )
    {
        this.jobsView = jv;
        this.modelCells = modelCells;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        try {
            // Any failure gives null instead of a node: an empty list makes get(0) throw, a model
            // with no widget makes the map return null and the field access throw, and the null
            // arguments of FxAppHint's model list land here too.
            final JobModel model = jobsView.fxListJobs.getItems().get( 0 );
            return modelCells.get( model ).fxBtnOutput;
        } catch( final Exception err ) {
            // no job in the list or no cell for it yet
            return null;
        }
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_jwb_out" );
    }

}
