/*
 * Exercises three JavaFX helpers on the FX thread through fx(...). The first is a modal dialog
 * whose showModal blocks until the dialog closes. The second is a popover whose close button keeps
 * its own handler and then closes in a fixed order. The third is ValueRestore, which stores a
 * stage's position and size in the UI options table and puts them back on a later bind. The last
 * test points DbTools at a fresh temporary database and creates that table by hand.
 */
package org.op.tools.fx;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.controlsfx.control.PopOver;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.dialogs.ModalDialog;

public class FxLibraryTest {
    @BeforeClass
    public static void init() {
        startFx();
        // Without this, closing the last stage in one test could shut the toolkit down for the
        // tests that follow.
        Platform.setImplicitExit(false);
    }

    @Test
    public void showModalBlocksUntilClosed() throws Exception {
        boolean[] returned = {false}, openWhileBlocked = {false};
        Stage[] stage = new Stage[1];
        ModalDialog d = new ModalDialog() {
            @Override
            protected void doWhenDialogOpen() {
                stage[0] = dialogStage;
                openWhileBlocked[0] = dialogStage.isShowing() && !returned[0];
                Platform.runLater(this::close);
            }
        };
        // showModal is called on the FX thread and only returns after the queued close, so by the
        // time returned is set the stage is no longer showing.
        boolean showingAfter = fx(() -> {
            d.showModal(new FxRootControl<>(new StackPane(), null), null, "t", StageStyle.UTILITY, false,
                    new String[] {"", null});
            returned[0] = true;
            return stage[0].isShowing();
        });
        assertTrue(openWhileBlocked[0]);
        assertFalse(showingAfter);
    }

    @Test
    public void popOverCloseKeepsOwnOkHandlerThenClosesInOrder() throws Exception {
        List<String> calls = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Button ok = new Button("ok");
        // This handler must still run once the popover creator has taken the button as its close
        // button.
        ok.setOnAction(e -> calls.add("ok"));
        IPopOverCloseable ctrl = new IPopOverCloseable() {
            public void closePopOver() { calls.add("closePopOver"); }
            public PopOver.ArrowLocation getArrowLocation() { return PopOver.ArrowLocation.TOP_CENTER; }
            public Button getCancelButton() { return null; }
            public Button getCloseButton() { return ok; }
            public boolean isNoArrow() { return false; }
        };
        fx(() -> {
            Button owner = new Button("owner");
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(owner), 300, 200));
            s.show();
            // The callback counts the latch down as its last step, so the test thread can wait for
            // the whole close sequence.
            new PopOverCreator().createPopOver(owner, new StackPane(ok), ctrl, () -> {
                calls.add("afterClose");
                done.countDown();
            }, null);
            // Firing the button inside the same FX task starts the close right after the popover
            // is shown.
            ok.fire();
            return null;
        });
        // The close can finish after the FX task returns, so the test waits up to 10 s before
        // checking the order.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("ok", "closePopOver", "afterClose"), calls);
    }

    @Test
    public void valueRestoreBringsStageGeometryBack() throws Exception {
        File db = Files.createTempFile("vr", ".db3").toFile();
        db.deleteOnExit();
        DbTools.setDbFilePath(db.getPath());
        // The options table is made by hand in the empty temporary file, with an integer id and a
        // text value column.
        try (Statement st = DbTools.getConnection().createStatement()) {
            st.execute("CREATE TABLE " + OptDbC.T_UIOPTIONS_UO + " (" + OptDbC.C_UO_ID + " INTEGER PRIMARY KEY, "
                    + OptDbC.C_UO_VALUE + " VARCHAR(255))");
        }
        fx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane()));
            s.show();
            // Binding comes before the changes, so each new x, y, width and height is recorded
            // under the key teststage.
            ValueRestore.bind(s, "teststage");
            s.setX(40);
            s.setY(50);
            s.setWidth(333);
            s.setHeight(222);
            s.close();
            return null;
        });
        // Blocks until the options store has finished its pending work, so the values are written
        // before they are read again.
        UiOptionsStore.getInstance().waitForFinish();
        // The path is switched away and back between saving and restoring; the geometry is
        // expected to come back through the file at this path.
        DbTools.setDbFilePath(db.getPath() + "x");
        DbTools.setDbFilePath(db.getPath());
        double[] g = fx(() -> {
            Stage s = new Stage();
            // The second stage starts at 100 by 100; after bind it should take the saved 40, 50,
            // 333 and 222 within half a pixel.
            s.setScene(new Scene(new StackPane(), 100, 100));
            s.show();
            ValueRestore.bind(s, "teststage");
            double[] r = {s.getX(), s.getY(), s.getWidth(), s.getHeight()};
            s.close();
            return r;
        });
        assertArrayEquals(new double[] {40, 50, 333, 222}, g, 0.5);
    }
}
