/*
 * Hint pointing a left-center PopOver arrow at the given Control, named fxChkPreview, with the
 * localized tut_preview text; a null control, as in FxAppHint's model list, gives a null node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintPreview extends FxAppHint
{
    private final Control control;

    public HintPreview( final Control fxChkPreview )
    {
        this.control = fxChkPreview;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        return control;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_preview" );
    }

}
