/*
 * Hosts the strip of filter buttons and the area showing the selected filter, and ties each button
 * to one section of a FiltersPanelBase. bindPanel pairs each button with the panel's enable
 * checkbox and anchor pane through a FiltersPanelWrapMap, all sharing one animation object.
 * selectFilter runs the button animation and stores the chosen map's id in AppOptionsStore.
 * restoreSelection reads that id back when the panel is bound and each time a job is set. The
 * option key depends on whether the panel is a cut-section panel.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;

public class FiltersPanelWrap extends AnchorPane {

    public static String FXML = "/np/app/fixflick/view/FiltersPanelWrap.fxml";


    @FXML
    public VBox fxVbFilters;
    
    @FXML
    public VBox fxVbFilterPane;
    
    @FXML
    public VBox fxVbRoot;
    
    @FXML
    public VBox fxVbSelectedFilter;
    
    @FXML
    public ScrollPane fxSpFilterPane;
    
    @FXML
    public FlowPane fxFpButtons;
    
    // Buttons
    
    @FXML
    public Button fxBtnExposure;
    
    @FXML
    public Button fxBtnFisheye;
    
    @FXML
    public Button fxBtnEffect;
    
    @FXML
    public Button fxBtnSharpen;
    
    @FXML
    public Button fxBtnNoise;
    
    @FXML
    public Button fxBtnRot;
    
    @FXML
    public Button fxBtnShake;
    
    @FXML
    public Button fxBtnFlicker;
    
    @FXML
    public Button fxBtnSpeed;
    
    @FXML
    public Button fxBtnText;
    
    @FXML
    public Button fxBtnMeta;
    
    @FXML
    public Button fxBtnOutput;
    
    @FXML
    public Button fxBtnTiltShift;
    
    @FXML
    public Button fxBtnWatermark;
    
    
    /**
     * Compared by identity in selectFilter and restoreSelection; null until the first selection.
     */
    private FiltersPanelWrapMap selectedFilter = null;

    /**
     * The same instance is handed to every map; while it is running, selectFilter ignores clicks.
     */
    private FiltersPanelWrapAnimationsDuplicateButton animDuplicateButton = new FiltersPanelWrapAnimationsDuplicateButton();
    
    
    /**
     * Order matters: index 0, the exposure map, is the fallback when no stored choice can be
     * shown.
     */
    private final List<FiltersPanelWrapMap> filterMaps = new ArrayList<>();
    private FiltersPanelBase basePanel = null;

    
    // Option key under which the last selected filter is stored
    private int getFilterOptionKey() {
        
        // Cut-section panels and other panels remember their last filter under separate option
        // keys.
        if ((basePanel != null) && (basePanel instanceof FiltersPanelCutSection)) {
            return 75;
            
        } else {
            return 74;
        
        }
        
    }
    
    /**
     * Ignored while the animation is running. filterMap must not be null, because its button is
     * read before any null check. The button is animated into fxVbSelectedFilter from the button
     * strip.
     */
    final void selectFilter(FiltersPanelWrapMap filterMap) {
        
        if (animDuplicateButton.isWorking()) {
            return;
        }
        
        final Button replacement = filterMap.getButton();
        
        animDuplicateButton.setSelectedButton(fxVbSelectedFilter, replacement, fxFpButtons);
        
        // Choosing the filter that is already selected turns that filter on through its map.
        if ((selectedFilter == filterMap) && (selectedFilter != null)) {
            selectedFilter.enableFilter();
        }
        
        selectedFilter = filterMap;
        
        if (selectedFilter != null) {
            // Stores the id so restoreSelection can choose the same filter again.
            AppOptionsStore.getInstance().setOption(getFilterOptionKey(), selectedFilter.getId());
        }
        
    }


    /**
     * Each call adds another observer and another fourteen maps, one per button, with fxBtnOutput
     * last.
     */
    final void bindPanel(FiltersPanelBase panel, boolean narrowSpace) {
        
        basePanel = panel;
        
        // Restore the selected filter when a job is set
        panel.obsJobSet.add(new Delegs.VoidObserver() {
            @Override
            public final void invoke() {
                // Runs on each job set, so the visible buttons and the selection follow the new
                // job.
                restoreSelection(panel);
            }
        });
        
        filterMaps.add(new FiltersPanelWrapMap(fxBtnExposure, "toggleExposure", "toggleExposureSelected", this, panel.fxColorChkFix, panel.fxApColor, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnFisheye, "toggleFisheye", "toggleFisheyeSelected", this, panel.fxFisheyeChkFix, panel.fxApFisheye, animDuplicateButton));
    	filterMaps.add(new FiltersPanelWrapMap(fxBtnEffect, "toggleEffect", "toggleEffectSelected", this, panel.fxEffectChkFix, panel.fxApEffects, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnTiltShift, "toggleTiltShift", "toggleTiltShiftSelected", this, panel.fxTiltShiftChkFix, panel.fxApTiltShift, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnSharpen, "toggleSharp", "toggleSharpSelected", this, panel.fxSharpChkFix, panel.fxApSharp, animDuplicateButton));
        
        filterMaps.add(new FiltersPanelWrapMap(fxBtnNoise, "toggleNoise", "toggleNoiseSelected", this, panel.fxNoiseChkFix, panel.fxApNoise, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnRot, "toggleRotate", "toggleRotateSelected", this, panel.fxRotChkFix, panel.fxApRotCrop, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnShake, "toggleShake", "toggleShakeSelected", this, panel.fxShakeChkFix, panel.fxApShake, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnFlicker, "toggleFlicker", "toggleFlickerSelected", this, panel.fxFlickerChkFix, panel.fxApFlicker, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnSpeed, "toggleSpeed", "toggleSpeedSelected", this, panel.fxSpeedChkFix, panel.fxApSpeed, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnText, "toggleText", "toggleTextSelected", this, panel.fxChkText, panel.fxApText, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnMeta, "toggleMeta", "toggleMetaSelected", this, panel.fxMetaChk, panel.fxApMeta, animDuplicateButton));
        filterMaps.add(new FiltersPanelWrapMap(fxBtnWatermark, "toggleWatermark", "toggleWatermarkSelected", this, panel.fxWatermarkChk, panel.fxApWatermark, animDuplicateButton));

        // The output map has empty style names and no checkbox, so this entry has no enable
        // toggle.
        filterMaps.add(new FiltersPanelWrapMap(fxBtnOutput, "", "", this, null, panel.fxApOutput, animDuplicateButton));
                
        // Narrow layouts show the copy/paste box at the top and drop five buttons. A dropped
        // button can no longer be restored as the selection, so the selection is restored after.
        if (narrowSpace) {
            
            fxVbRoot.getChildren().add(0, basePanel.fxHbCopyPaste);
            fxVbRoot.getChildren().add(1, new Separator());
            
            fxFpButtons.getChildren().remove(fxBtnMeta);
            fxFpButtons.getChildren().remove(fxBtnText);
            fxFpButtons.getChildren().remove(fxBtnOutput);
            fxFpButtons.getChildren().remove(fxBtnFlicker);
            fxFpButtons.getChildren().remove(fxBtnNoise);
            
        }

        // Returns early if no job is bound yet; the observer added above repeats this once a job
        // arrives.
        restoreSelection(panel);

        
    }

    
    /**
     * Does nothing when there is no job. For images, the shake, flicker and speed buttons are
     * hidden, and a video shows them again.
     */
    private void restoreSelection(FiltersPanelBase base) {
        
        if (base.getJob() == null) {
            return;
        }
        
        // Hide filters not available for images
        for (Button b : new Button[] { fxBtnShake, fxBtnFlicker, fxBtnSpeed }) {
            // The managed flag follows visibility, so hidden buttons take no space in the FlowPane
            // and fail the isManaged check below.
            b.setVisible(!base.getJob().getJob().isImage());
            b.setManaged(b.isVisible());
        }

        
        Object lastSelection = AppOptionsStore.getInstance().getOption(getFilterOptionKey());
        // A missing option becomes the text "null" through String.valueOf.
        String selectedId = String.valueOf(lastSelection);
        FiltersPanelWrapMap show = filterMaps.get(0);
        
        // A stored id counts only if its button is still shown, among the buttons or as the
        // selected one. Otherwise the first map stays selected.
        for (FiltersPanelWrapMap map : filterMaps) {
            
            Button b = map.getButton();
            // For images, a stored shake, flicker or speed choice is unmanaged, so it falls back
            // to the exposure map.
            if ((map.getId().equals(selectedId)) && b.isManaged() && (fxFpButtons.getChildren().contains(b) || fxVbSelectedFilter.getChildren().contains(b))) {
                show = map;
                break;
            }
            
        }
        
        // The map's button action runs only when the choice differs from the current one.
        if (show != selectedFilter) {
            show.handleButtonAction();
        }
        
    }

    
}
