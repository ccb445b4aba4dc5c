/*
 * Opens a non-modal window with e-mail and message fields and a send button. A press URL-encodes
 * both fields into a form body and posts it on a worker thread, then shows the reply or a failure
 * text below.
 */
package org.op.tools.fx.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.web.HttpRequestHelper;

/**
 * A contact form whose message is posted to the app string urlcontactus; the server's answer, or
 * that the message could not be sent, is shown below it.
 */
public class ContactUs {
    public void contact(Stage owner) {
        TextField email = new TextField();
        email.setId("fxTxtEmail");
        TextArea message = new TextArea();
        message.setId("fxTxtMessage");
        message.setWrapText(true);
        Label answer = new Label();
        answer.setId("fxLabelAnswer");
        answer.setWrapText(true);
        Button send = new Button(JavaApplication.getLabel("send"));
        send.setId("fxBtnSend");
        send.setOnAction(e -> {
            // The button stays disabled until the reply arrives, so a second press cannot post
            // again while one is pending.
            send.setDisable(true);
            String form = "email=" + URLEncoder.encode(email.getText(), StandardCharsets.UTF_8) + "&message="
                    + URLEncoder.encode(message.getText(), StandardCharsets.UTF_8);
            // A one-element array lets the worker lambda hand its result to the completion lambda,
            // since captured locals must be effectively final.
            String[] reply = new String[1];
            FxTools.runInWorker(() -> reply[0] = new HttpRequestHelper().executePostRequest(
                    JavaApplication.getApp().getString("urlcontactus"), form, "application/x-www-form-urlencoded"),
                    () -> {
                        // A null reply shows the sendfailed label instead; the button is enabled
                        // again either way.
                        answer.setText(reply[0] != null ? reply[0] : JavaApplication.getLabel("sendfailed"));
                        send.setDisable(false);
                    });
        });
        VBox box = new VBox(6, new Label(JavaApplication.getLabel("email")), email,
                new Label(JavaApplication.getLabel("message")), message, send, answer);
        box.setPadding(new Insets(10));
        box.setPrefWidth(420);
        // No modality is set, so the owner window stays usable while the form is open.
        Stage stage = new Stage();
        stage.setTitle(JavaApplication.getLabel("ttmail"));
        if (owner != null) {
            stage.initOwner(owner);
        }
        Scene scene = new Scene(box);
        FxDialogs.addCss(scene.getStylesheets(), FxDialogs.cssSheets);
        stage.setScene(scene);
        stage.show();
    }
}
