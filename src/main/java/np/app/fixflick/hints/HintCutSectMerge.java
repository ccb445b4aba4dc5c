/*
 * Hint pointing a bottom-right PopOver arrow at the given toggle button with the localized
 * tut_cs_merge text; a null toggle, as in FxAppHint's model list, gives a null hinted node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintCutSectMerge extends FxAppHint
{
    private final ToggleButton toggleButton;

    public HintCutSectMerge( final ToggleButton tb )
    {
        this.toggleButton = tb;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        return toggleButton;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_cs_merge" );
    }

}
