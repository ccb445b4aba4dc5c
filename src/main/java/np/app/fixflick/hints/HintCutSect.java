/*
 * Hint pointing a bottom-right PopOver arrow at the given button with the localized tut_cs text; a
 * null button, as in FxAppHint's model list, gives a null hinted node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintCutSect extends FxAppHint
{
    private final Button button;

    public HintCutSect( final Button tb )
    {
        this.button = tb;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        return button;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_cs" );
    }

}
