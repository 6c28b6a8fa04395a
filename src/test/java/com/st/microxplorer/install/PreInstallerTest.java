/*
 * Opens the install-mode dialog through PreInstaller.start, clicks its "Install for all users"
 * button from a second thread, then checks the status that start leaves. It needs a display to
 * show the dialog.
 */
package com.st.microxplorer.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Windows install-mode dialog, as InstallChecker starts it; needs a display. Off Windows every
 * user is an administrator, so "Install for all users" carries on in place.
 */
class PreInstallerTest {

    /**
     * A depth-first search of the component tree for a button whose text matches exactly. It
     * returns null when no descendant matches.
     */
    private static AbstractButton find(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return (AbstractButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void allUsersChoiceIsSetWhenStartReturns() throws Exception {
        // Polls every frame every 50 ms until one is showing and holds the button. The click goes
        // through invokeAndWait so that it runs on the event dispatch thread.
        Thread user = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        for (Frame frame : Frame.getFrames()) {
                            AbstractButton button = find(frame, "Install for all users");
                            if (frame.isShowing() && button != null) {
                                SwingUtilities.invokeAndWait(button::doClick);
                                return;
                            }
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // A daemon thread, so a dialog that never appears cannot keep the JVM alive after the
        // test.
        user.setDaemon(true);
        user.start();

        PreInstaller preInstaller = new PreInstaller();
        preInstaller.start();

        // The status is read right after start returns, so the choice must already be recorded by
        // then.
        assertEquals(PreInstaller.PreInstallerStatus.PREINSTALLER_CONTINUE, preInstaller.getStatus());
    }
}
