/*
 * Hint on the basic tab of the wrapped ViewTabs, with a top-left arrow and the tut_tab_basic text.
 * It points at the tab's graphic because a JavaFX Tab is not itself a Node.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintTabBasic extends FxAppHint
{
    private final ViewTabs viewTabs;

    public HintTabBasic( final ViewTabs vt )
    {
        this.viewTabs = vt;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.TOP_LEFT;
    }

    @Override
    public Node getHintedNode()
    {
        return viewTabs.fxTabBasic.getGraphic();
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_tab_basic" );
    }

}
