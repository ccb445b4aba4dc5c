/*
 * Moves a chosen filter button from a flow pane of unselected buttons into a VBox that holds the
 * selection. It fades both buttons out, swaps them in the animation callback, then fades them back
 * in. The old selection returns, at 56x35, to the slot recorded when it was chosen, and the new
 * one grows to 80x50.
 */
package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.fx.FxAnimations;

public class FiltersPanelWrapAnimations {

  /**
   * Flow-pane slot the current selection was taken from. It is -1 when that button was not in the
   * flow pane, and then it is not put back on the next swap.
   */
  int selectedIndex = 0;

  public void setSelectedButton(final VBox pSelected, final Button btnSelected, final FlowPane pUnselected) {
    if (!pSelected.getChildren().contains(btnSelected)) {

      Button pCurrent = null;
      if (pSelected.getChildren().size() > 0) {
        pCurrent = (Button) pSelected.getChildren().get(0);
      }
      final Button finalCurrent = pCurrent;
      final Node[] nodes = { btnSelected, finalCurrent };
      FxAnimations.animateOpacity(nodes, new double[] { 0, 0 }, new Runnable() {
        @Override
        public final void run() {
          if (finalCurrent != null) {
            finalCurrent.setPrefWidth(56);
            finalCurrent.setPrefHeight(35);

            pSelected.getChildren().remove(finalCurrent);

            if (!pUnselected.getChildren().contains(finalCurrent)) {
              if (selectedIndex >= 0) {
                pUnselected.getChildren().add(selectedIndex, finalCurrent);
              }
            }

          }
          // This is read after the old button has been re-inserted. With flow [A,C] and B taken
          // from slot 1, choosing C restores [A,B,C], so 2 is stored.
          selectedIndex = pUnselected.getChildren().indexOf(btnSelected);

          pUnselected.getChildren().remove(btnSelected);

          if (!pSelected.getChildren().contains(btnSelected)) {
            pSelected.getChildren().add(btnSelected);
          }

          btnSelected.setPrefWidth(80);
          btnSelected.setPrefHeight(50);
          FxAnimations.animateOpacity(nodes, new double[] { 1, 1 }, null);
        }
      });

    }
  }
}
