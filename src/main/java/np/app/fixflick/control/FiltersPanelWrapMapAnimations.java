/*
 * Replaces whatever is shown in the parent's filter VBox with one filter's settings pane. It fades
 * the current children out, clears the box, adds the enabled checkbox and then the pane, and fades
 * both in. Nothing happens if the pane is already a child of the box.
 */
package np.app.fixflick.control;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;

import org.op.tools.fx.FxAnimations;
import org.op.tools.misc.ArrayTools;

public class FiltersPanelWrapMapAnimations {

  public void showPane(final FiltersPanelWrap parent, final AnchorPane childFilterPane, final CheckBox chkEnabled) {
    ObservableList<Node> filterPanels = parent.fxVbFilterPane.getChildren();

    Node[] nodes = filterPanels.toArray(new Node[parent.fxVbFilterPane.getChildren().size()]);

    // Nothing to do if the pane is already shown
    if (ArrayTools.contains(nodes, childFilterPane)) {
      return;
    }

    // Fades every current child to 0. The box is cleared in the callback even when the new pane is
    // null.
    FxAnimations.animateOpacity(nodes, new double[] { 0 }, new Runnable() {
      @Override
      public final void run() {
        parent.fxVbFilterPane.getChildren().clear();
        if (childFilterPane != null) {
          // Starts invisible so the pane does not show at full opacity before its fade-in.
          childFilterPane.setOpacity(0);
          if (chkEnabled != null) {
            if (!parent.fxVbFilterPane.getChildren().contains(chkEnabled)) {
              parent.fxVbFilterPane.getChildren().add(chkEnabled);
              chkEnabled.setVisible(true);
            }
          }
          if (!parent.fxVbFilterPane.getChildren().contains(childFilterPane)) {
            parent.fxVbFilterPane.getChildren().add(childFilterPane);
          }
          // The checkbox may be null here when the filter has none.
          FxAnimations.animateOpacity(new Node[] { childFilterPane, chkEnabled }, new double[] { 1.0 }, null);
        }
      }
    });

  }
}
