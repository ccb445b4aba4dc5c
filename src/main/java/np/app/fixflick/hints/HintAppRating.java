/*
 * Hint pointing a top-right PopOver arrow at the given button with the localized tut_app_rate
 * text; a null button, as in FxAppHint's model list, gives a null hinted node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintAppRating extends FxAppHint
{
    private final Button button;

    public HintAppRating( final Button tb )
    {
        this.button = tb;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.TOP_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        return button;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_app_rate" );
    }

}
