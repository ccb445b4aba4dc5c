/*
 * Swaps the selected filter button like the plain variant, but leaves a disabled, faded copy (the
 * shadow) in the flow-pane slot the selected button came from. When another button is chosen, the
 * shadow is replaced by the returning button. The working flag is set before the first fade and
 * cleared only in the final fade-in callback, so calls made while a swap runs return at once.
 */
package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.fx.FxAnimations;

public class FiltersPanelWrapAnimationsDuplicateButton {

  /**
   * Slot of the current selection in the flow pane, where the shadow sits; -1 if the button was
   * not found there.
   */
  int index = 0;
  /**
   * A single instance reused for every selection. Its text, style classes, id and layout are
   * overwritten from each newly selected button.
   */
  Button shadow = new Button();
  /**
   * Volatile, so isWorking, which is not synchronized, reads the latest value set by the animation
   * callbacks.
   */
  volatile boolean working = false;

  /**
   * @return the shadow
   */
  public Button getShadow() {
    return shadow;
  }

  public boolean isWorking() {
    return working;
  }

  public synchronized void setSelectedButton(final VBox pSelected, final Button btnSelected, final FlowPane pUnselected) {
    if (working) {
      return;
    }
    // Prevent overlapping events

    if (!pSelected.getChildren().contains(btnSelected)) {
      working = true;

      Button pCurrent = null;
      if (pSelected.getChildren().size() > 0) {
        pCurrent = (Button) pSelected.getChildren().get(0);
      }
      final Button finalCurrent = pCurrent;
      final Node[] nodes = { btnSelected, finalCurrent };

      // The new button dims only to 0.66 while the old selection fades to 0.
      FxAnimations.animateOpacity(nodes, new double[] { 0.66, 0.0 }, new Runnable() {
        @Override
        public final void run() {
          if (finalCurrent != null) {
            finalCurrent.setPrefWidth(56);
            finalCurrent.setPrefHeight(35);

            // Current selected item
            pSelected.getChildren().clear();

            if (!pUnselected.getChildren().contains(finalCurrent)) {
              if (index >= 0) {
                // About to show the previous selected button back:
                // remove the shadow and append the button from the previous selection in its place
                pUnselected.getChildren().remove(shadow);
                finalCurrent.setOpacity(0.66);
                pUnselected.getChildren().add(index, finalCurrent);
              }
            }

          }
          shadow.setText(btnSelected.getText());
          shadow.setPrefWidth(56);
          shadow.setPrefHeight(35);
          shadow.getStyleClass().clear();
          shadow.getStyleClass().addAll(btnSelected.getStyleClass());
          shadow.setId(btnSelected.getId());
          shadow.setOpacity(0.66);
          shadow.setDisable(true);

          shadow.setAlignment(btnSelected.getAlignment());
          shadow.setTextAlignment(btnSelected.getTextAlignment());
          shadow.setWrapText(btnSelected.isWrapText());

          // Found before removal, so the shadow is put in the same position the button leaves.
          index = pUnselected.getChildren().indexOf(btnSelected);

          pUnselected.getChildren().remove(btnSelected);
          pUnselected.getChildren().remove(shadow);
          // Put the shadow where the selected button was
          if (index >= 0) {
            pUnselected.getChildren().add(index, shadow);
          }

          if (!pSelected.getChildren().contains(btnSelected)) {
            pSelected.getChildren().add(btnSelected);
          }

          btnSelected.setPrefWidth(80);
          btnSelected.setPrefHeight(50);
          // working is cleared only here, after both buttons are back at full opacity.
          FxAnimations.animateOpacity(new Node[] { finalCurrent, btnSelected }, new double[] { 1.0, 1.0 }, new Runnable() {
            @Override
            public final void run() {
              working = false;
            }
          });

        }
      });

    }
  }
}
