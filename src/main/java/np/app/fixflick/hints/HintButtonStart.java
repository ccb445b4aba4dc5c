/*
 * Hint anchored to the start button of the wrapped ExportPane, with a bottom-center arrow and the
 * tut_btn_start text. getHintedNode reads the pane field on each call, so it needs a non-null
 * pane.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ExportPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintButtonStart extends FxAppHint
{
    private final ExportPane exportPane;

    public HintButtonStart( final ExportPane ep )
    {
        this.exportPane = ep;
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        return exportPane.fxBtnStart;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel( "tut_btn_start" );
    }

}
