/*
 * Hint pointing a bottom-right PopOver arrow at any given Control with the localized
 * tut_cs_startend text; a null control, as in FxAppHint's model list, gives a null hinted node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintCutSectStartEnd extends FxAppHint
{
    private final Control control;

    public HintCutSectStartEnd( final Control c )
    {
        this.control = c;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        return control;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_cs_startend" );
    }

}
