/*
 * Binds one filter button to its settings pane and its optional enabled checkbox. Clicking the
 * button shows the pane through FiltersPanelWrapMapAnimations and reports the selection to the
 * parent wrap. Toggling the checkbox switches the button between the enabled and disabled style
 * classes, and also restyles the duplicate-button shadow when the shadow's text matches this
 * button.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;

import org.op.tools.app.JavaApplication;

/*
 * This class provides additional functional to the button on the Filters Panel
 */
public class FiltersPanelWrapMap {

  private final Button selectedButton;
  private final String enabledStyle;
  private final String disabledStyle;
  private final FiltersPanelWrap wrap;
  private final CheckBox enabledCheckBox;
  private final AnchorPane filterPane;
  private final String id;
  private final FiltersPanelWrapAnimationsDuplicateButton duplicateButton;

  private FiltersPanelWrapMapAnimations animations = new FiltersPanelWrapMapAnimations();

  public FiltersPanelWrapMap(final Button selButton, final String cssBtnDisabled, final String cssBtnEnabled, final FiltersPanelWrap parent, final CheckBox cChkEnabled,
      final AnchorPane cFiltPane, FiltersPanelWrapAnimationsDuplicateButton fpwa) {
    // The id is the disabled style class name, so getId returns that string.
    this.id = cssBtnDisabled;
    this.selectedButton = selButton;
    this.enabledStyle = cssBtnEnabled;
    this.disabledStyle = cssBtnDisabled;
    this.wrap = parent;
    this.enabledCheckBox = cChkEnabled;
    this.filterPane = cFiltPane;
    this.duplicateButton = fpwa;
    // The checkbox is optional; without it there is no label and no style switching.
    if (enabledCheckBox != null) {
      enabledCheckBox.setText(JavaApplication.getLabel("enabled"));
    }
    if (enabledCheckBox != null) {
      enabledCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
        @Override
        public final void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean enabled) {
          applyStyle(enabled, selectedButton);
          final Button shadow = duplicateButton.getShadow();
          if (shadow != null) {
            // The shadow is matched by text, so it is restyled only while it stands in for this
            // button.
            if (shadow.getText().equals(selectedButton.getText())) {
              applyStyle(enabled, shadow);
            }
          }
        }
      });
    }

    selectedButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public final void handle(final ActionEvent e) {
        handleButtonAction();
      }
    });
  }

  /**
   * Flips rather than sets the checkbox. The selection listener then restyles the button.
   */
  public void enableFilter() {
    if (enabledCheckBox != null) {
      enabledCheckBox.setSelected(!enabledCheckBox.isSelected());
    }
  }

  public Button getButton() {
    return selectedButton;
  }

  public String getId() {
    return this.id;
  }

  /**
   * Clicks are ignored while a duplicate-button swap is running, so the shown pane and the
   * selected button change together.
   */
  public void handleButtonAction() {
    if (this.duplicateButton.isWorking()) {
      return;
    }
    animations.showPane(wrap, filterPane, enabledCheckBox);
    wrap.selectFilter(this);
  }

  /**
   * Removes the opposite class and adds the wanted one only if absent, so repeated calls never
   * stack duplicate entries.
   */
  private void applyStyle(final boolean enabled, final Button button) {
    if (enabled) {
      button.getStyleClass().remove(disabledStyle);
      if (!button.getStyleClass().contains(enabledStyle)) {
        button.getStyleClass().add(enabledStyle);
      }
    } else {
      button.getStyleClass().remove(enabledStyle);
      if (!button.getStyleClass().contains(disabledStyle)) {
        button.getStyleClass().add(disabledStyle);
      }
    }
  }
}
