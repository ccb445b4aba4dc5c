/*
 * Hint anchored to the drag-here label of the wrapped ViewTabs, with a bottom-center arrow and the
 * tut_tab_draghere text. getHintedNode reads the field on each call, so it needs a non-null
 * ViewTabs.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintDragHere extends FxAppHint
{
    private final ViewTabs viewTabs;

    public HintDragHere( final ViewTabs vt )
    {
        this.viewTabs = vt;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        return viewTabs.fxLblDragHere;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_tab_draghere" );
    }

}
