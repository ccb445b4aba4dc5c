/*
 * Hint pointing a right-center PopOver arrow at the given titled pane with the localized
 * tut_pane_advcolor text; a null pane, as in FxAppHint's model list, gives a null hinted node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintFiltersPaneAdvanced extends FxAppHint
{
    private final TitledPane titledPane;

    public HintFiltersPaneAdvanced( final TitledPane tp )
    {
        this.titledPane = tp;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.RIGHT_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        return titledPane;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_pane_advcolor" );
    }

}
